/*
 * Gson model of one node of the category tree.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A listing category, with its subcategories. */
public class Category {

    @SerializedName("id")                public int id;
    @SerializedName("name")              public String name;
    @SerializedName("image_url")         public String imageUrl;
    /**
     * The same type is nested here, so the tree can go to any depth. It is null when the reply has
     * no subcategories key.
     */
    @SerializedName("subcategories")     public List<Category> subcategories;
}
