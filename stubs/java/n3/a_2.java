// Stand-in for the Play review API's manager type (obfuscated names as the code calls them): a() requests review info, b() launches the flow.
package n3;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

import q3.d;

public interface a_2 {
    d<ReviewInfo> a();

    d<Void> b(Activity activity, ReviewInfo reviewInfo);
}
