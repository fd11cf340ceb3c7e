// Stand-in for the Play review API's ReviewInfo (obfuscated names as the code calls them): the token that a review request gives.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
