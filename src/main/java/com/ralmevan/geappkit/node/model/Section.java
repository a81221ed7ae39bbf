/*
 * Gson fills the section's id, title and nodes list from the JSON keys named on each field.
 */
package com.ralmevan.geappkit.node.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A forum section: a titled group of nodes. */
public class Section {

    @SerializedName("id")                public int id;
    @SerializedName("title")             public String title;
    @SerializedName("nodes")             public List<Node> nodes;
}
