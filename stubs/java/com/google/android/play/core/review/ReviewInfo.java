// Stand-in for Play's ReviewInfo: the token of a granted in-app review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
