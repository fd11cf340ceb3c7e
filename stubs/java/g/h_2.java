// Stand-in for Play billing (obfuscated names as the code calls them): hears the purchases of a billing flow or a purchase query.
package g;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d;

import java.util.List;

public interface h_2 {
    void a(d result, List<Purchase> purchases);
}
