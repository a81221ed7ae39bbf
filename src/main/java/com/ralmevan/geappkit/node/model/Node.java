/*
 * Gson fills id and name from the matching JSON keys of a forum node.
 */
package com.ralmevan.geappkit.node.model;

import com.google.gson.annotations.SerializedName;

/** A forum node, the board that holds topics. */
public class Node {

    @SerializedName("id")                public int id;
    @SerializedName("name")              public String name;
}
