/*
 * Connects a native game layer to the Android billing client for one-time "inapp" products.
 * initialize builds the client and registers named functions on NativeBridge. Native code then
 * uses them to load product details, start purchases, consume tokens and ask about leftover
 * transactions. All state is static and shared: one purchase at a time is tracked through
 * currentProductId and pendingPurchaseCallback. onPurchasesUpdated is handed to the client builder
 * and to every purchase query, and it answers that pending callback, records purchases in
 * unhandledTransactions or passes them to the deferred callback. initialize must run first,
 * because the other entry points use billingClient without a null check.
 */
package purchases;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;

import g.h_2;
import g.j;

import gms.nativeBridge.NativeBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.DebugLogger;
import util.JsonUtils;

public class PurchasesService {

    @FunctionalInterface
    public interface TransactionCallback {
        void onTransaction(PurchaseState purchaseState);
    }

    @FunctionalInterface
    public interface ResultCallback {
        /**
         * On success the callers in this class pass an empty message; on failure the message
         * carries the reason for logging or forwarding.
         */
        void onResult(boolean success, String errorMessage);
    }

    /**
     * A mutable result record passed to callbacks and serialized by purchaseToJson. Every producer
     * in this class replaces the initial "Unknown" with Completed, Deferred, Failed or Canceled.
     */
    public static class PurchaseState {
        String state = "Unknown";
        String productId;
        String transactionId;
        String token;
        String originalJson;
        String signature;
        double price;
        String currencyCode;
        String errorMessage;

        /**
         * Maps purchase.d() onto the state string: 1 becomes Completed and takes the token, JSON
         * and signature, 2 becomes Deferred, and any other value becomes Failed. Only Completed
         * states get a price, read from whichever detail map holds the id, with product details
         * checked first.
         */
        void fromPurchase(Purchase purchase, String productId) {
            this.productId = productId;
            this.transactionId = purchase.a();
            if (purchase.d() == 1) {
                this.state = "Completed";
                this.token = purchase.e();
                this.originalJson = purchase.b();
                this.signature = purchase.f();

                if (productDetailsMap.containsKey(productId)) {
                    e_2.a_2 offerDetails = productDetailsMap.get(productId).a();
                    // Amounts are in micros, as getProductData's priceAmountMicros field shows, so
                    // 1990000 becomes 1.99 here.
                    this.price = offerDetails.b() / 1e6;
                    this.currencyCode = offerDetails.c();
                } else if (skuDetailsMap.containsKey(productId)) {
                    SkuDetails skuDetails = skuDetailsMap.get(productId);
                    this.price = skuDetails.b() / 1e6;
                    this.currencyCode = skuDetails.c();
                } else {
                    // With no loaded details the price stays 0, which purchaseToJson then omits,
                    // and the currency falls back to USD.
                    this.price = 0;
                    this.currencyCode = "USD";
                }
            } else if (purchase.d() == 2) {
                this.state = "Deferred";
            } else {
                this.state = "Failed";
            }
        }
    }



    /**
     * Built in initialize; every other method assumes it is set.
     */
    private static a_2 billingClient;
    /**
     * Set by activateLog and never cleared; it decides where log sends messages.
     */
    private static boolean loggingEnabled;
    /**
     * Only the class is stored; launchBillingFlow calls its static getContext method reflectively
     * to get the activity at purchase time.
     */
    private static Class<?> activityClass;
    /**
     * The prefix stripped by getShortProductId; when it is null or empty, ids pass through
     * unchanged.
     */
    private static String skuPrefix;
    /**
     * Lets onResume re-query purchases. buy turns it off so the next onResume skips its query;
     * onResume and a background onPurchasesUpdated turn it back on.
     */
    private static boolean resumeQueryEnabled = true;

    /**
     * Filled by fetchProducts and keyed by product id. One load fills only the map of the query
     * path it took, and lookups check productDetailsMap first.
     */
    private static final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private static final HashMap<String, e_2> productDetailsMap = new HashMap<>();
    /**
     * Maps a product id to its order id, or "no-order-id", for purchases not claimed by the
     * current buy or still deferred. There is one entry per product, so a later purchase of the
     * same id overwrites the order id.
     */
    private static final HashMap<String, String> unhandledTransactions = new HashMap<>();
    private static final List<String> productIds = new ArrayList<>();

    /**
     * The single in-flight request: registerPendingCallback sets this and currentProductId
     * together, and both are cleared when the result is dispatched or the purchase fails.
     */
    private static TransactionCallback pendingPurchaseCallback = null;
    /**
     * Set by the native pendingTransactionCallback; it receives results only while no purchase is
     * in flight.
     */
    private static TransactionCallback deferredCallback = null;
    private static String currentProductId = null;
    /**
     * True between onPause and onResume; onPurchasesUpdated drops results while it is set.
     */
    private static boolean inBackground = false;
    /**
     * Holds the code of a result dropped in the background, so a cancel seen there (code 1) still
     * reports Canceled on the next result. It is reset to 0 at the end of each handled update.
     */
    private static int lastResponseCode = 0;
    /**
     * Counts re-queries made by onPurchasesUpdated while a buy waits for its product; after 2 the
     * buy is failed.
     */
    private static int retryCount = 0;

    /**
     * Stored once, so every purchase query passes the same listener instance.
     */
    private static final h_2 purchasesUpdatedListener = PurchasesService::onPurchasesUpdated;

    // --- Initialize ---

    public static void initialize(Activity activity) {
        activityClass = activity.getClass();
        billingClient = a_2.e(activity).b().c(PurchasesService::onPurchasesUpdated).a();

        // Native code calls these names. Async entries reply later through the
        // NativeFunctionCallback they receive; sync entries return their JSONObject directly.
        NativeBridge.registerFunction("PurchasesService.activateLog", PurchasesService::activateLog);
        NativeBridge.registerAsyncFunction("PurchasesService.initProducts", PurchasesService::initProductsFromJson);
        NativeBridge.registerFunction("PurchasesService.getProductData", PurchasesService::getProductData);
        NativeBridge.registerFunction("PurchasesService.isProductsReady", PurchasesService::isProductsReady);
        NativeBridge.registerAsyncFunction("PurchasesService.buy", PurchasesService::buy);
        NativeBridge.registerAsyncFunction("PurchasesService.pendingTransactionCallback", PurchasesService::pendingTransactionCallback);
        NativeBridge.registerFunction("PurchasesService.getUnhandledTransactions", PurchasesService::getUnhandledTransactions);
        NativeBridge.registerAsyncFunction("PurchasesService.consumePurchase", PurchasesService::consumePurchase);
        NativeBridge.registerAsyncFunction("PurchasesService.processUnhandledTransaction", PurchasesService::processUnhandledTransaction);

        NativeBridge.registerFunction("PurchasesService.getShortProductId", PurchasesService::getShortProductIdResult);

        // Query existing purchases on startup
        connectBillingClient((success, error) -> {
            // The startup query replays purchases left from earlier sessions into
            // onPurchasesUpdated. With no buy pending, they land in unhandledTransactions and go
            // to the deferred callback if one is set.
            if (success) queryPurchases();
        });
    }

    // --- Connect ---

    private static void connectBillingClient(ResultCallback callback) {
        // When billingClient.c() is true, the callback runs at once with success and no new
        // connection attempt starts.
        if (billingClient.c()) {
            callback.onResult(true, "");
            return;
        }

        billingClient.i(new g.b_2() {
            @Override
            public void a(@NonNull com.android.billingclient.api.d result) {
                log("Billing client setup finished. Response code: " + result.b() + " message: " + result.a());
                // Only code 0 counts as connected; any other code reaches the callback as a
                // failure carrying the code and message text.
                if (result.b() == 0) {
                    log("Billing client connected");
                    callback.onResult(true, "");
                } else {
                    callback.onResult(false, "Code: " + result.b() + ". message: " + result.a());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("Billing client disconnected");
                // A disconnect reports failure to the callback passed for this connection attempt.
                callback.onResult(false, "onBillingServiceDisconnected");
            }
        });
    }

    // --- Products ---

    private static void initProducts(ResultCallback resultCallback) {
        // Connects first, so fetchProducts always learns whether the client is usable.
        connectBillingClient((connected, error) -> fetchProducts(resultCallback, connected, error));
    }

    private static void fetchProducts(ResultCallback resultCallback, boolean connected, String error) {
        if (!connected) {
            resultCallback.onResult(false, error);
            return;
        }

        // There are two query paths. If the result of billingClient.b has code 0, the ids are sent
        // as e_2 product queries of type inapp and fill productDetailsMap. Otherwise a SkuDetails
        // query fills skuDetailsMap.
        if (billingClient.b("fff").b() == 0) {
            List<f_2.b_2> queryProducts = new ArrayList<>();

            f_2.b_2.a_2 buildBase = f_2.b_2.a();
            // Adds one query entry per id in productIds, so an empty list produces an empty query.
            for (String productId : productIds) {
                queryProducts.add(buildBase.b(productId).c("inapp").a());
            }

            f_2 productParams = f_2.a().b(queryProducts).a();

            billingClient.f(productParams, (result, list) -> onProductDetailsLoaded(resultCallback, result, list));
        } else {
            g_2 skuDetailsParams = g_2.c().b(productIds).c("inapp").a();
            billingClient.h(skuDetailsParams, (result, skuDetailsList) -> onSkuDetailsLoaded(resultCallback, result, skuDetailsList));
        }
    }

    private static void onProductDetailsLoaded(ResultCallback resultCallback, com.android.billingclient.api.d result, List productList) {
        log("initProducts response: " + result.b());
        // Details are stored whatever the response code, and success is reported either way.
        // Callers such as onProductsReadyForBuy check hasProductDetails to learn whether an id
        // arrived.
        for (e_2 product : (List<e_2>) productList) {
            productDetailsMap.put(product.b(), product);
        }
        resultCallback.onResult(true, "");
    }

    private static void onSkuDetailsLoaded(ResultCallback resultCallback, com.android.billingclient.api.d result, List productList) {
        log("initProducts response: " + result.b());
        // A null list is tolerated here and still reported as success.
        if (productList != null) {
            for (SkuDetails product : (List<SkuDetails>) productList) {
                skuDetailsMap.put(product.d(), product);
            }
        }
        resultCallback.onResult(true, "");
    }

    private static boolean hasProductDetails(String productId) {
        return skuDetailsMap.containsKey(productId) || productDetailsMap.containsKey(productId);
    }

    // --- Buy ---

    private static void buy(JSONObject args, NativeBridge.NativeFunctionCallback callback) {
        String productId = null;
        try {
            productId = args.getString("productId");
            log("Buy product: " + productId);
            // When another purchase holds the slot, registerPendingCallback has already answered
            // this callback with Failed, so returning is enough.
            if(!registerPendingCallback(productId, (purchaseState) -> {
                callback.call(PurchasesService.purchaseToJson(purchaseState));
            })) return;

            // Keeps the onResume that follows this purchase from running its own query.
            resumeQueryEnabled = false;
            ensureProductAndBuy();
        } catch (Exception e) {
            e.printStackTrace();
            failPendingPurchase("PurchasesService.buy exception:" + e.getMessage());
        }
    }

    private static void ensureProductAndBuy() {
        // Buys at once when details are cached; otherwise it loads products and comes back here
        // through onProductsReadyForBuy. That method fails the purchase if the id is still
        // missing, so there is at most one reload.
        if (hasProductDetails(currentProductId)) {
            connectBillingClient(PurchasesService::launchBillingFlow);
        } else {
            log("Init products on buy. Can't find sku details: " + currentProductId);
            initProducts(PurchasesService::onProductsReadyForBuy);
        }
    }

    private static void onProductsReadyForBuy(boolean success, String error) {
        if (success && hasProductDetails(currentProductId)) {
            ensureProductAndBuy();
        } else if (success) {
            // Loading succeeded, but no details came back for this id.
            failPendingPurchase("Can't find sku details after init products");
        } else {
            failPendingPurchase("Can't init products: " + error);
        }
    }

    private static void launchBillingFlow(boolean success, String error) {
        if (success) {
            c_2.a_2 purchaseParams = c_2.a();
            // Product details win over SkuDetails when both maps hold the id.
            if (productDetailsMap.containsKey(currentProductId)) {
                purchaseParams.b(Arrays.asList(c_2.b_2.a().b(productDetailsMap.get(currentProductId)).a()));
            } else if (skuDetailsMap.containsKey(currentProductId)) {
                purchaseParams.c(skuDetailsMap.get(currentProductId));
            }

            try {
                // invoke(null) calls getContext as a static method of the stored activity class; a
                // missing method or a throwing call fails the purchase.
                Activity activity = (Activity) activityClass.getMethod("getContext").invoke(null);
                com.android.billingclient.api.d res = billingClient.d(activity, purchaseParams.a());
                // A non-zero code fails the purchase now; on 0 the outcome arrives later in
                // onPurchasesUpdated.
                if (res.b() != 0) {
                    failPendingPurchase("BillingClient.launchBillingFlow: ResponseCode: " + res.b());
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                failPendingPurchase("BillingClient.launchBillingFlow. exception" + e.getMessage());
            }
        } else {
            failPendingPurchase("Can't connect to billing.");
        }
    }

    // --- PurchasesUpdated ---

    private static void onPurchasesUpdated(com.android.billingclient.api.d billingResult, List<Purchase> purchases) {
        // While paused, the result is dropped, but its code is kept and resumeQueryEnabled is set,
        // so onResume queries again and the purchases are reprocessed.
        if (inBackground) {
            log("Skip onPurchasesUpdated in background");
            lastResponseCode = billingResult.b();
            resumeQueryEnabled = true;
            return;
        }

        int responseCode = billingResult.b();
        // Codes 0 and 7 are both handled as success, so purchases that arrive with code 7 are
        // still processed.
        boolean isSuccess = responseCode == 0
                || responseCode == 7;
        boolean hasPurchases = (purchases != null && purchases.size() > 0);

        if (hasPurchases) {
            log("onPurchasesUpdated. Code: " + responseCode);
        } else {
            log("onPurchasesUpdated. No new purchases");
        }
        if (!isSuccess) {
            log("onPurchasesUpdated. Debug message: " + billingResult.a());
        }

        if (isSuccess && hasPurchases) {
            // Copied first because dispatchTransaction clears currentProductId once the target is
            // answered, and later purchases in the same list must still compare against it.
            String pendingProductId = currentProductId;
            for (Purchase purchase : purchases) {
                for (String productId : purchase.c()) {
                    PurchaseState state = new PurchaseState();
                    state.fromPurchase(purchase, productId);
                    // Example: with "gems" pending, a Completed "coins" purchase is recorded as
                    // unhandled but not dispatched, while a Deferred "gems" purchase is both
                    // recorded and dispatched. With nothing pending, every purchase is recorded
                    // and also dispatched, which reaches the deferred callback if one is set.
                    boolean isUnhandled = state.state.equals("Deferred") || !productId.equals(pendingProductId);
                    if (isUnhandled) {
                        String orderId = purchase.a() != null ? purchase.a() : "no-order-id";
                        log("Add unhandled transaction: " + productId);
                        unhandledTransactions.put(productId, orderId);
                    }
                    boolean isTargetTransaction = pendingProductId == null || productId.equals(pendingProductId);
                    if (isTargetTransaction) {
                        dispatchTransaction(state);
                    }
                }
            }
        } else if (isSuccess && unhandledTransactions.size() > 0 && currentProductId == null) {
            for (String productId : unhandledTransactions.keySet()) {
                PurchaseState state = new PurchaseState();
                state.productId = productId;
                state.state = "Failed";
                state.errorMessage = "pending transactions was failed";
                dispatchTransaction(state);
            }
            unhandledTransactions.clear();
        }

        // Still set only when the loop above did not answer the pending buy.
        if (currentProductId != null) {
            PurchaseState state = new PurchaseState();
            state.productId = currentProductId;

            // A cancel, either now or saved from the background, ends the buy as Canceled. Trace
            // for success without the product: retryCount goes 0→1 with a re-query, then 1→2 with
            // another, and the third result fails the buy. The early return keeps retryCount from
            // resetting between rounds.
            if (responseCode == 1 || lastResponseCode == 1) {
                state.state = "Canceled";
            } else if (isSuccess && retryCount < 2) {
                retryCount++;
                queryPurchases();
                return;
            } else {
                state.state = "Failed";
                state.errorMessage = "billing response code: " + responseCode;
                // When other purchases came back but not the pending one, the message lists the
                // unhandled ids instead of the code.
                if (isSuccess && hasPurchases) {
                    state.errorMessage = "has another purchases, Unhandled: " + unhandledTransactions.keySet();
                }
            }
            // Removes the pending product so it is not reported again as unhandled.
            unhandledTransactions.remove(currentProductId);
            dispatchTransaction(state);
        }

        // Reached only after a round that was not retried.
        lastResponseCode = 0;
        retryCount = 0;
    }

    public static void onPause() {
        inBackground = true;
    }

    public static void onResume() {
        inBackground = false;
        // Queries only when the client exists, billingClient.c() is true and no buy has turned the
        // query off; the flag is turned back on afterwards either way.
        if (billingClient != null && billingClient.c() && resumeQueryEnabled) {
            log("onResume: queryPurchasesAsync");
            queryPurchases();
        }
        resumeQueryEnabled = true;
    }

    private static void queryPurchases() {
        // Only inapp purchases are queried, and the results go to onPurchasesUpdated just like a
        // launched purchase.
        j queryParams = j.a().b("inapp").a();
        billingClient.g(queryParams, purchasesUpdatedListener);
    }

    // --- Transactions ---

    private static void pendingTransactionCallback(JSONObject args, NativeBridge.NativeFunctionCallback callback) {
        try {
            // Replaces any earlier deferred callback, so only one native listener is held at a
            // time.
            deferredCallback = (purchaseState) -> {
                callback.call(PurchasesService.purchaseToJson(purchaseState));
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject getUnhandledTransactions(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            Map<String, String> tr = new HashMap<>();
            for (String productId : unhandledTransactions.keySet()) {
                // Keys are shortened for native code, so two full ids with the same short form
                // keep only one entry.
                tr.put(getShortProductId(productId), unhandledTransactions.get(productId));
            }
            result.put("transactions", JsonUtils.toJson(tr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void consumePurchase(JSONObject args, NativeBridge.NativeFunctionCallback callback) {
        String productId = null;
        try {
            productId = args.getString("productId");
            // A missing productId or purchaseToken throws into the catch below.
            consumeAfterConnect(productId, args.getString("purchaseToken"),
                    (result) -> callback.call(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void processUnhandledTransaction(JSONObject args, NativeBridge.NativeFunctionCallback callback) {
        String productId = null;
        try {
            productId = args.getString("productId");
            // Uses the same single-slot rule as buy. After registering, the query result flows
            // through onPurchasesUpdated, where a stored purchase for this id now matches the
            // pending product and is dispatched to this callback.
            if(!registerPendingCallback(productId, (purchaseState) -> {
                callback.call(PurchasesService.purchaseToJson(purchaseState));
            })) return;

            j queryParams = j.a().b("inapp").a();
            billingClient.g(queryParams, purchasesUpdatedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Consume ---

    private static void consumeAfterConnect(String productId, String purchaseToken, NativeBridge.NativeFunctionCallback callback) {
        // Removed before connecting, so the id stops being reported as unhandled from this point
        // on.
        if (unhandledTransactions.containsKey(productId)) {
            log("Remove unhandled transaction: " + productId);
            unhandledTransactions.remove(productId);
        }

        connectBillingClient((success, error) -> consumeToken(purchaseToken, callback, success, error));
    }

    private static void consumeToken(String purchaseToken, NativeBridge.NativeFunctionCallback callback, boolean connected, String error) {
        if (connected) {
            // Runs only once connected; the reply carries success true only for response code 0.
            g.c_2 consumeParams = g.c_2.b().b(purchaseToken).a();
            billingClient.a(consumeParams, (result, token) -> respondSuccess(callback, result, token));
        }
    }

    // --- Native functions ---

    private static JSONObject activateLog(JSONObject args) {
        // Sends log output to the native side for the rest of the session.
        loggingEnabled = true;
        return new JSONObject();
    }

    private static void initProductsFromJson(JSONObject args, NativeBridge.NativeFunctionCallback callback) {
        // Clears before parsing, so each call replaces the id list rather than adding to it.
        productIds.clear();
        try {
            skuPrefix = args.getString("skuPrefix");
            JSONArray idsArray = args.getJSONArray("productIds");
            for (int i = 0; i < idsArray.length(); ++i) {
                productIds.add(idsArray.getString(i));
            }
            // The native side gets an empty object once loading finishes, whether or not it
            // succeeded; isProductsReady reports what actually loaded.
            initProducts((success, error) -> respondEmpty(callback, success, error));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject getProductData(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            String productId = args.getString("productId");
            result.put("id", productId);
            // pending is true while the id has an unhandled transaction. price is the display
            // string and priceAmountMicros is the raw micros as a string; an unknown id gets only
            // id and pending.
            result.put("pending", unhandledTransactions.containsKey(productId));
            if (productDetailsMap.containsKey(productId)) {
                e_2.a_2 offerDetails = productDetailsMap.get(productId).a();
                result.put("price", offerDetails.a());
                result.put("currencyCode", offerDetails.c());
                result.put("priceAmountMicros", Long.toString(offerDetails.b()));
            } else if (skuDetailsMap.containsKey(productId)) {
                SkuDetails skuDetails = skuDetailsMap.get(productId);
                result.put("price", skuDetails.a());
                result.put("currencyCode", skuDetails.c());
                result.put("priceAmountMicros", Long.toString(skuDetails.b()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static JSONObject isProductsReady(JSONObject args) {
        JSONObject result = new JSONObject();
        // True as soon as either map holds any product, not once every requested id has loaded.
        boolean productsReady = skuDetailsMap.size() != 0 || productDetailsMap.size() != 0;
        try {
            result.put("isProductsReady", productsReady);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static JSONObject getShortProductIdResult(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            result.put("productId", getShortProductId(args.getString("fullProductId")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // --- Helpers ---

    private static JSONObject purchaseToJson(PurchaseState purchaseState) {
        JSONObject result = new JSONObject();
        try {
            result.put("state", purchaseState.state);
            result.put("productId", purchaseState.productId);
            if (purchaseState.transactionId != null) result.put("transactionId", purchaseState.transactionId);
            if (purchaseState.token != null) result.put("token", purchaseState.token);
            if (purchaseState.originalJson != null) result.put("originalJson", purchaseState.originalJson);
            if (purchaseState.signature != null) result.put("signature", purchaseState.signature);
            // A price of exactly 0 is left out of the JSON, and that includes every state other
            // than Completed.
            if (purchaseState.price != 0) result.put("price", purchaseState.price);
            if (purchaseState.currencyCode != null) result.put("currencyCode", purchaseState.currencyCode);
            if (purchaseState.errorMessage != null) result.put("errorMessage", purchaseState.errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getShortProductId(String productId) {
        // Example: with skuPrefix "com.game.", the id "com.game.gems" becomes "gems", while
        // "other.gems" is logged and returned unchanged.
        if (skuPrefix == null || skuPrefix.isEmpty()) {
            log("getShortProductId empty skuPrefix: " + productId);
            return productId;
        }
        if (productId.startsWith(skuPrefix)) {
            return productId.substring(skuPrefix.length());
        }
        log("getShortProductId productId doen't contain skuPrefix: " + productId);
        return productId;
    }

    private static boolean registerPendingCallback(String productId, TransactionCallback callback) {
        // Each caller passes a fresh lambda, so the identity check matches only when the same
        // instance is registered again. The slot counts as free when no callback or no product is
        // held. A true return means this callback now owns the slot.
        if (pendingPurchaseCallback == callback || pendingPurchaseCallback == null || currentProductId == null) {
            // No chain conflict, proceed with the purchase
            pendingPurchaseCallback = callback;
            currentProductId = productId;
        } else {
            // Another purchase in progress
            PurchaseState err = new PurchaseState();
            err.productId = productId;
            err.state = "Failed";
            err.errorMessage = "Another purchase already handling";
            callback.onTransaction(err);
        }
        return pendingPurchaseCallback == callback;
    }

    private static void dispatchTransaction(PurchaseState purchaseState) {
        // Only a result for the pending product reaches the pending callback, and that clears the
        // slot. While a buy is pending, results for other products are not passed on here; with
        // nothing pending, they go to the deferred callback.
        if (pendingPurchaseCallback != null && purchaseState.productId.equals(currentProductId)) {
            notifyPendingCallback(purchaseState);
            pendingPurchaseCallback = null;
            currentProductId = null;
        } else if (deferredCallback != null && currentProductId == null) {
            deferredCallback.onTransaction(purchaseState);
        }
    }

    private static void notifyPendingCallback(PurchaseState purchaseState) {
        // Falls back to the deferred callback when no purchase callback is held. The pending
        // callback runs at most once because it is cleared after the call.
        if (pendingPurchaseCallback != null) {
            pendingPurchaseCallback.onTransaction(purchaseState);
            pendingPurchaseCallback = null;
        } else if (deferredCallback != null) {
            deferredCallback.onTransaction(purchaseState);
        }
    }

    private static void failPendingPurchase(String message) {
        log(message);
        // The slot is cleared even when there was nothing to notify, so the next buy can register.
        if (pendingPurchaseCallback != null && currentProductId != null) {
            PurchaseState failState = new PurchaseState();
            failState.productId = currentProductId;
            failState.state = "Failed";
            failState.errorMessage = message;
            notifyPendingCallback(failState);
        }
        pendingPurchaseCallback = null;
        currentProductId = null;
    }

    // --- Response helpers ---

    private static void respondSuccess(NativeBridge.NativeFunctionCallback callback, com.android.billingclient.api.d result, String token) {
        try {
            JSONObject res = new JSONObject();
            // Only code 0 is reported as success, and the token is not sent back.
            res.put("success", result.b() == 0);
            callback.call(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void respondEmpty(NativeBridge.NativeFunctionCallback callback, boolean connected, String error) {
        callback.call(new JSONObject());
    }

    // --- Logging ---

    public static void log(String message) {
        // After activateLog, messages become PurchasesService.log events on the native side;
        // before that, they go to DebugLogger with a prefix.
        if (loggingEnabled) {
            JSONObject args = new JSONObject();
            try {
                args.put("logString", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            NativeBridge.dispatchEvent("PurchasesService.log", args);
        } else {
            DebugLogger.log("[PurchasesService] " + message);
        }
    }
}
