/*
 * Checks PurchasesService through the bridge's entry names: call gives synchronous answers wrapped
 * in "result", and callAsync gives replies that land in NativeEngineShadow under a callback id
 * once the main looper is idled. BillingStore decides what the billing client returns: the
 * catalogue, the state the next billing flow ends in, and purchases owned outside a buy. Each test
 * resets BillingStore and builds a MainActivity first, and the helpers at the bottom chain send,
 * idle and callback lookup. Pausing and resuming the activity stands for the app leaving and
 * returning, which makes the module query owned purchases again.
 */
package purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.glera.mobilesdk.MainActivity;

import gms.nativeBridge.NativeBridge;
import host.NativeEngineShadow;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Purchases as the native side calls them, against the billing stand-in. The module's statics live
 * on across the tests of this class, so each test uses its own product ids and callback ids.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesServiceTest {
    /**
     * The sku prefix passed to initProducts; getShortProductId strips it, so "com.game.gems"
     * becomes "gems".
     */
    private static final String PREFIX = "com.game.";

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // The flags, catalogue and owned purchases are static, so this clears what an earlier test
        // left.
        BillingStore.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted during setup has run before the test's first call.
        idle();
    }

    @Test
    public void initProductsLoadsProductDetailsOrSkuDetails() throws JSONException {
        BillingStore.addProduct("com.game.gems", 1990000, "USD");
        // initProducts answers an empty object even though "com.game.coins" is not in the
        // catalogue; the coins check below shows that id is still served, only without details.
        assertEquals("{}", initProducts(PREFIX, "com.game.gems", "com.game.coins").toString());
        assertTrue(call("PurchasesService.isProductsReady", "{}").getBoolean("isProductsReady"));

        JSONObject gems = call("PurchasesService.getProductData", product("com.game.gems"));
        assertEquals("1.99 USD", gems.getString("price"));
        assertEquals("USD", gems.getString("currencyCode"));
        // The amount comes back as a string of micros; 1990000 micros is what the formatted price
        // shows as 1.99.
        assertEquals("1990000", gems.getString("priceAmountMicros"));
        assertFalse(gems.getBoolean("pending"));
        // A product with no details gives only its id and pending flag, with no price fields.
        assertEquals("{\"id\":\"com.game.coins\",\"pending\":false}",
                call("PurchasesService.getProductData", product("com.game.coins")).toString());

        // A client without product details: the SKU details query.
        BillingStore.featureNotSupported = true;
        // featureNotSupported makes isFeatureSupported answer -2, so this second init goes through
        // the SKU details query; 990000 micros formats as "0.99 EUR".
        BillingStore.addProduct("com.game.skuGems", 990000, "EUR");
        initProducts(PREFIX, "com.game.skuGems");
        assertEquals("0.99 EUR", call("PurchasesService.getProductData", product("com.game.skuGems")).getString("price"));
    }

    @Test
    public void buyCompletesThroughTheBillingFlow() throws JSONException {
        BillingStore.addProduct("com.game.crown", 4990000, "EUR");
        // State 1 makes the billing flow end with a purchased item, answered to callback 20 as
        // Completed.
        JSONObject bought = buyInState("com.game.crown", 1, 20);
        assertEquals("Completed", bought.getString("state"));
        assertEquals("com.game.crown", bought.getString("productId"));
        // The price is a number here: 4990000 micros are reported as 4.99.
        assertEquals(4.99, bought.getDouble("price"), 1e-9);
        assertEquals("EUR", bought.getString("currencyCode"));
        assertFalse(bought.getString("signature").isEmpty());
        JSONObject original = new JSONObject(bought.getString("originalJson"));
        // transactionId and token are the purchase's order id and purchase token, which its
        // original JSON also carries.
        assertEquals(original.getString("orderId"), bought.getString("transactionId"));
        assertEquals(original.getString("purchaseToken"), bought.getString("token"));
    }

    @Test
    public void cancelAndFailuresAreToldApart() throws JSONException {
        BillingStore.addProduct("com.game.sword", 990000, "USD");
        initProducts(PREFIX, "com.game.sword", "com.game.missing");

        JSONObject canceled = async("PurchasesService.buy", product("com.game.sword"), 30);
        // With nextPurchaseState left at 0 the flow ends canceled, and the reply holds only state
        // and productId.
        assertEquals("{\"state\":\"Canceled\",\"productId\":\"com.game.sword\"}", canceled.toString());

        // A flow that ends while the app is paused is skipped, and the query on resume tells the cancel.
        send("PurchasesService.buy", product("com.game.sword"), 31);
        // pause() comes before idle(), so the flow result that the billing client posted is
        // delivered while the activity is paused.
        controller.pause();
        idle();
        assertNull(NativeEngineShadow.callback("31"));
        // On resume the module queries owned purchases; none is a sword, so callback 31 is
        // answered Canceled.
        controller.resume();
        idle();
        assertEquals("Canceled", NativeEngineShadow.callback("31").getString("state"));

        // com.game.missing was requested in initProducts but has no catalogue entry, so the buy
        // fails before any billing flow starts.
        JSONObject unknown = async("PurchasesService.buy", product("com.game.missing"), 32);
        assertEquals("Failed", unknown.getString("state"));
        assertEquals("Can't find sku details after init products", unknown.getString("errorMessage"));

        // No owned purchase is a sword, so processing fails even though the purchase query itself
        // answered code 0.
        JSONObject notOwned = async("PurchasesService.processUnhandledTransaction", product("com.game.sword"), 33);
        assertEquals("Failed", notOwned.getString("state"));
        assertEquals("billing response code: 0", notOwned.getString("errorMessage"));
    }

    @Test
    public void callsWhileABuyRunsAreRejectedAndStartNothing() throws JSONException {
        BillingStore.addProduct("com.game.shield", 990000, "USD");
        BillingStore.addProduct("com.game.bow", 990000, "USD");
        initProducts(PREFIX, "com.game.shield", "com.game.bow");
        // Registers callback 40 for purchases reported outside a buy; the test ends by checking
        // that it stayed silent.
        send("PurchasesService.pendingTransactionCallback", "{}", 40);

        // The flow result of this buy is posted but not yet run, so the buy is still in progress
        // for the calls below.
        send("PurchasesService.buy", product("com.game.shield"), 41);
        // Would the user buy in a billing flow that a rejected call opened?
        BillingStore.nextPurchaseState = 1;
        for (int id : new int[] {42, 43}) {
            String name = id == 42 ? "PurchasesService.buy" : "PurchasesService.processUnhandledTransaction";
            send(name, product("com.game.bow"), id);
            // The rejection comes back without idling, since no billing work is started.
            JSONObject rejected = NativeEngineShadow.callback(String.valueOf(id));
            assertEquals(name, "Failed", rejected.getString("state"));
            assertEquals("Another purchase already handling", rejected.getString("errorMessage"));
        }
        // Callback 41 is still empty because its flow result waits on the main looper.
        assertNull(NativeEngineShadow.callback("41"));

        idle();
        assertEquals("Canceled", NativeEngineShadow.callback("41").getString("state"));
        // No bow purchase was ever reported, so neither rejected call opened a flow that took
        // state 1.
        assertNull(NativeEngineShadow.callback("40"));
    }

    @Test
    public void deferredPurchaseIsAnsweredAndListedUnhandled() throws JSONException {
        BillingStore.addProduct("com.game.gift", 990000, "USD");
        // State 2 makes the flow end with a pending purchase.
        JSONObject deferred = buyInState("com.game.gift", 2, 50);
        assertEquals("Deferred", deferred.getString("state"));
        // A deferred reply carries the transaction id but no token.
        assertFalse(deferred.has("token"));
        JSONObject transactions = call("PurchasesService.getUnhandledTransactions", "{}").getJSONObject("transactions");
        // Unhandled transactions are keyed by short product id ("gift" once the prefix is dropped)
        // and map to the transaction id.
        assertEquals("{\"gift\":\"" + deferred.getString("transactionId") + "\"}", transactions.toString());
        assertTrue(call("PurchasesService.getProductData", product("com.game.gift")).getBoolean("pending"));
    }

    @Test
    public void purchaseOutsideABuyIsReportedProcessedAndConsumed() throws JSONException {
        // The product list is empty; only the prefix is set, which turns "com.game.chest" into the
        // short id "chest".
        initProducts(PREFIX);
        // Owned in state 1 before any buy, so only a purchase query can find it.
        Purchase owned = BillingStore.addOwnedPurchase("com.game.chest", 1);
        send("PurchasesService.pendingTransactionCallback", "{}", 60);

        // pause then resume makes the module query purchases, and that query reports the chest to
        // callback 60.
        controller.pause();
        controller.resume();
        idle();
        JSONObject reported = NativeEngineShadow.callback("60");
        assertEquals("Completed", reported.getString("state"));
        // In Purchase, e() returns the purchase token and a() the order id.
        assertEquals(owned.e(), reported.getString("token"));
        assertEquals(owned.a(), call("PurchasesService.getUnhandledTransactions", "{}")
                .getJSONObject("transactions").getString("chest"));

        JSONObject processed = async("PurchasesService.processUnhandledTransaction", product("com.game.chest"), 61);
        assertEquals("Completed", processed.getString("state"));
        assertEquals(owned.e(), processed.getString("token"));

        // Gives {"productId":"com.game.chest","purchaseToken":"<token>"}, the params
        // consumePurchase reads.
        String consume = product("com.game.chest").replace("}", ",\"purchaseToken\":\"" + owned.e() + "\"}");
        // The first consume removes the owned purchase, so the unhandled list empties; a second
        // consume gets code 8 from the client and answers success false.
        assertTrue(async("PurchasesService.consumePurchase", consume, 62).getBoolean("success"));
        assertEquals(0, call("PurchasesService.getUnhandledTransactions", "{}").getJSONObject("transactions").length());
        assertFalse(async("PurchasesService.consumePurchase", consume, 63).getBoolean("success"));
    }

    @Test
    public void shortIdsDropOnlyTheSkuPrefixAndLogGoesToNative() throws JSONException {
        initProducts(PREFIX);
        assertEquals("gems", shortId("com.game.gems"));
        // After activateLog the module sends its log lines as PurchasesService.log events, which
        // NativeEngineShadow keeps in order.
        call("PurchasesService.activateLog", "{}");
        // An id without the prefix comes back unchanged, and the mismatch is logged; the last log
        // event is that line.
        assertEquals("other.gems", shortId("other.gems"));
        List<JSONObject> logs = NativeEngineShadow.events("PurchasesService.log");
        assertEquals("getShortProductId productId doen't contain skuPrefix: other.gems",
                logs.get(logs.size() - 1).getString("logString"));

        // With an empty prefix, ids come back whole.
        initProducts("");
        assertEquals("com.game.gems", shortId("com.game.gems"));
    }

    /**
     * Always uses callback id 1; callback() returns the last entry for an id, so each call still
     * reads its own reply.
     */
    private static JSONObject initProducts(String skuPrefix, String... productIds) throws JSONException {
        String params = new JSONObject().put("skuPrefix", skuPrefix)
                .put("productIds", new JSONArray(Arrays.asList(productIds))).toString();
        return async("PurchasesService.initProducts", params, 1);
    }

    /** Loads the product's details, then buys it; the billing flow ends with it in that state. */
    private static JSONObject buyInState(String productId, int purchaseState, int callbackId) throws JSONException {
        initProducts(PREFIX, productId);
        // Set after initProducts so that only the buy's billing flow reads it; the flow resets it
        // to 0.
        BillingStore.nextPurchaseState = purchaseState;
        return async("PurchasesService.buy", product(productId), callbackId);
    }

    private static String shortId(String fullProductId) throws JSONException {
        return call("PurchasesService.getShortProductId", "{\"fullProductId\":\"" + fullProductId + "\"}").getString("productId");
    }

    private static String product(String productId) {
        return "{\"productId\":\"" + productId + "\"}";
    }

    private static JSONObject call(String name, String params) throws JSONException {
        // Synchronous answers wrap their payload in "result", and this unwraps it.
        return new JSONObject(NativeBridge.call(name, params)).getJSONObject("result");
    }

    private static void send(String name, String params, int callbackId) {
        // An async call answers "{}" at once; the real reply comes later as a callback.
        assertEquals("{}", NativeBridge.callAsync(name, params, callbackId));
    }

    private static JSONObject async(String name, String params, int callbackId) throws JSONException {
        send(name, params, callbackId);
        idle();
        // Null when nothing has answered that id yet.
        return NativeEngineShadow.callback(String.valueOf(callbackId));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
