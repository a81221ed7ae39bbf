package com.ralmevan.geappkit.listingkit.model;

/** A group of a listing's attribute values (name, type and values of AttributeGroup). */
public class AttributeValueGroup extends AttributeGroup {
}
