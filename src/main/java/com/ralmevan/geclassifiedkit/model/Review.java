package com.ralmevan.geclassifiedkit.model;

/** A review in a user's list of reviews. */
public class Review extends UserReview {
}
