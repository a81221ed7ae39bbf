package com.ralmevan.geclassifiedkit.api.response;

/** The answer parsed by ClassifiedItemCallback; no caller reads a member yet. */
public class ClassifiedItemResponse {
}
