// Stand-in for Play billing (obfuscated names as the code calls them): hears a product-details query's result and details.
package g;

import com.android.billingclient.api.d;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface e {
    void a(d result, List<e_2> productDetails);
}
