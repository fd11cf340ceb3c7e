// Stand-in for the Play review API's manager (obfuscated names as the code calls them): both flows complete at once.
package com.google.android.play.core.review;

import android.app.Activity;

import n3.a_2;

import q3.d;

public class b implements a_2 {
    @Override
    public d<ReviewInfo> a() {
        return new d<>(new ReviewInfo(), null);
    }

    @Override
    public d<Void> b(Activity activity, ReviewInfo reviewInfo) {
        return new d<>(null, null);
    }
}
