// Stand-in for Play In-App Review: the token of a review flow, with nothing in it.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
