// Stand-in for Play billing (obfuscated names as the code calls them): hears a SKU-details query's result and details.
package g;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.d;

import java.util.List;

public interface f {
    void a(d result, List<SkuDetails> skuDetails);
}
