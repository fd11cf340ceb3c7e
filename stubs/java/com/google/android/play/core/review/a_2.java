// Stand-in for the Play review API's manager factory (obfuscated names as the code calls them): a(Context) gives the manager.
package com.google.android.play.core.review;

import android.content.Context;

public final class a_2 {
    private a_2() {}

    public static n3.a_2 a(Context context) {
        return new b();
    }
}
