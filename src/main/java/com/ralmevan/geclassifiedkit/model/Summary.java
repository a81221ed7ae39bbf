package com.ralmevan.geclassifiedkit.model;

/** An element of a summary list (SummaryListCallback); no caller reads a member yet. */
public class Summary {
}
