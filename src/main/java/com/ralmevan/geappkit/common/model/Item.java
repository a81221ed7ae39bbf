package com.ralmevan.geappkit.common.model;

/** An element of a generic item list (ItemListCallback); no caller reads a member yet. */
public class Item {
}
