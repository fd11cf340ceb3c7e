// Stand-in for Play billing (obfuscated names as the code calls them): hears the billing client's connection set up or lost.
package g;

import com.android.billingclient.api.d;

public interface b_2 {
    void a(d result);

    void onBillingServiceDisconnected();
}
