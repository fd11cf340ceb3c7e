// Stand-in for Play billing (obfuscated names as the code calls them): hears a consume's result and its purchase token.
package g;

public interface i {
    void a(com.android.billingclient.api.d result, String purchaseToken);
}
