/*
 * Keeps the app's record of owned subscription purchases from Play Billing and sends every billing
 * request through a queue that waits for a connection. Each request is a BillingTask passed to
 * enqueue, which runs it at once on a ready client or queues it and starts connecting.
 * onBillingSetupFinished drains that queue in order, and the connection is ended a minute after
 * the queue empties. Purchases from queries and purchase updates flow into processPurchases, which
 * verifies signatures, fills ownedPurchases by product id, persists them and settles the single
 * purchase flow tracked by dispatcher and skuDetails. Library callbacks hop to the main thread
 * before they touch this shared state.
 */
package ads.interstitial;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.devices.AnalyticsTracker;
import app.devices.PromoConfig;
import app.devices.StringIds;
import app.helpers.BooleanHolder;
import app.helpers.ListHolder;
import app.helpers.SignatureVerifier;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.ui.activities.tutorial.TutorialOfferForReview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Process-wide billing state, reached through getInstance, and the listener for both connection
 * setup and purchase updates.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Created lazily by getInstance under the class lock and never replaced.
     */
    private static BillingManager instance;

    /**
     * The application context when created through getInstance, so no activity is held for the
     * life of the singleton.
     */
    private final Context context;
    /**
     * PrefStore named "iab", holding the cached purchase map and the six-month flag.
     */
    private final PrefStore cache;
    /**
     * FIFO of BillingTask objects waiting for a ready client. While it is non-empty,
     * scheduleDisconnect does nothing and a service disconnect triggers a reconnect.
     */
    private final List pendingTasks = new LinkedList();
    private final Handler mainHandler;
    /**
     * Kept apart from mainHandler so that removeCallbacksAndMessages(null) cancels only the
     * delayed disconnect and never a posted billing callback.
     */
    private final Handler disconnectHandler;
    /**
     * Null until connectClient builds it, and null again once the delayed disconnect ends it.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Set by launchSubscription and cleared after the first result, so each flow reports once;
     * while it is null, notifyPurchaseResult does nothing.
     */
    private ResultDispatcher dispatcher;
    /**
     * Product id to Purchase, holding only signature-verified purchases whose product id has an
     * entry in PromoConfig's subscription names.
     */
    final HashMap ownedPurchases = new HashMap();
    /**
     * Set when setup returns code 3 and reset on a successful setup; while set, launchSubscription
     * and querySkuDetails fail at once.
     */
    private boolean billingUnavailable = false;
    /**
     * Its getSku() is the sku of the purchase in progress. Null between flows.
     */
    SkuDetails skuDetails;

    /**
     * Cached purchases load first, so entitlement checks have an answer before any network reply.
     * The connection and the purchase query follow, and the query waits in pendingTasks until
     * setup finishes.
     */
    private BillingManager(Context context) {
        this.context = context;
        this.cache = new PrefStore(context, "iab");
        this.mainHandler = new Handler(context.getMainLooper());
        this.disconnectHandler = new Handler(context.getMainLooper());
        loadCachedPurchases();
        connectClient();
        queryPurchases();
    }

    /**
     * Null covers both "no client" and "not connected yet"; enqueue treats either as a reason to
     * queue and connect.
     */
    private com.android.billingclient.api.BillingClient getReadyClient() {
        return (billingClient != null && billingClient.isReady()) ? billingClient : null;
    }

    /**
     * Rebuilds ownedPurchases from the stored JSON and signature pairs. processPurchases then
     * re-checks each signature, so an entry that no longer verifies stays out. A cached purchase
     * not marked acknowledged also queues an acknowledge task.
     */
    private void loadCachedPurchases() {
        ownedPurchases.clear();

        // Cached map: purchase signature -> original purchase JSON
        final HashMap cachedPurchases = new HashMap();
        // Keys are signatures, so one purchase that covers several products is stored once.
        cache.loadMap("iabCachedPurchasesData", cachedPurchases);

        final List purchaseObjects = new ArrayList();
        final Set keySet = cachedPurchases.keySet();
        for (final Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
            final String signature = (String) iterator.next();
            final String json = (String) cachedPurchases.get(signature);
            try {
                purchaseObjects.add(new Purchase(json, signature));
            } catch (final JSONException e) {
                // malformed cached entries are skipped
            }
        }

        // persist is false, so startup neither rewrites the cache nor updates the review schedule;
        // skuDetails is still null, so no flow is notified.
        processPurchases(purchaseObjects, false);
    }

    /**
     * Returns the first subscription-name entry whose owned purchase has a non-null getPurchaseTime(). The map's
     * iteration order decides between several.
     */
    private EntitlementState findEntitlement() {
        // With nothing owned, the subscription-name lookup is skipped and only the reward check
        // remains.
        if (!ownedPurchases.isEmpty()) {
            final Map skuNames = PromoConfig.getSubscriptionNames(context);

            for (final Map.Entry entry : (Set<Map.Entry>) skuNames.entrySet()) {
                final Purchase purchase = (Purchase) ownedPurchases.get(entry.getKey());
                final Long expiry = (purchase != null) ? purchase.getPurchaseTime() : null;

                if (expiry != null) {
                    return new EntitlementState(expiry, (String) entry.getValue());
                }
            }
        }

        // A true result from touchIfActive gives the label "video reward" with no time. In that
        // case hasPremium stays false while hasAnyEntitlement becomes true.
        if (PremiumRewardState.touchIfActive(context)) {
            return new EntitlementState(null, "video reward");
        }
        // Both fields null means no subscription and no reward.
        return new EntitlementState(null, null);
    }

    /**
     * expiryTime carries the owned purchase's getPurchaseTime(). sku carries the subscription-name
     * value from PromoConfig or "video reward", not the product id.
     */
    private static class EntitlementState {
        final Long expiryTime;
        final String sku;

        EntitlementState(Long expiryTime, String sku) {
            this.expiryTime = expiryTime;
            this.sku = sku;
        }
    }

    /**
     * Delivers one purchase outcome on the given activity's UI thread; with a null listener,
     * results are dropped.
     */
    private static class ResultDispatcher {
        private final Activity activity;
        private final PurchaseListener listener;

        ResultDispatcher(Activity activity, PurchaseListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        void notifyError(final String error) {
            if (listener == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onError(error);
                }
            });
        }

        void notifySuccess() {
            if (listener == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Called at most once per launchSubscription call, on the launching activity's UI thread,
     * because the dispatcher is cleared after its first result.
     */
    public interface PurchaseListener {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Receives details in the order the skus were requested, or one error message.
     */
    public interface SkuDetailsCallback {
        void onSkuDetails(SkuDetails[] details);
        void onError(String error);
    }

    /**
     * Settles the current flow. A non-null error, even an empty string, is reported as is. A null
     * error counts as success only when the expected sku is already in ownedPurchases and the
     * purchase lists it; otherwise the purchaseFailed string is sent. Example: a purchase for the
     * expected sku whose signature fails verification leaves it unowned, so onError receives
     * purchaseFailed.
     */
    final void notifyPurchaseResult(final Purchase purchase, final String error) {
        if (dispatcher == null) {
            return;
        }

        // When no details were stored (null skuDetails), expectedSku is null, so alreadyOwned is
        // false and a null error becomes purchaseFailed.
        final String expectedSku = (skuDetails == null) ? null : skuDetails.getSku();
        String errorMessage = error;
        if (errorMessage == null) {
            final boolean alreadyOwned = expectedSku != null && ownedPurchases.containsKey(expectedSku);

            if (alreadyOwned
                && purchase != null
                && purchase.getSkus().contains(expectedSku)) {
                errorMessage = null;
            } else {
                errorMessage = context.getString(StringIds.purchaseFailed);
            }
        }

        if (errorMessage == null) {
            // purchase cannot be null here, because the success branch above required it.
            AnalyticsTracker.trackPurchase(purchase.getOriginalJson());
            dispatcher.notifySuccess();
        } else {
            dispatcher.notifyError(errorMessage);
        }

        // Clearing both ends the flow: later updates find no dispatcher and return early, and no
        // longer match an expected sku.
        dispatcher = null;
        skuDetails = null;
    }

    /**
     * Replaces the stored map with the current ownedPurchases keyed by signature. An empty
     * ownedPurchases stores an empty map, which wipes the cache.
     */
    private void saveCachedPurchases() {
        final HashMap cachedPurchases = new HashMap();
        final Collection owned = ownedPurchases.values();
        for (final Iterator iterator = owned.iterator(); iterator.hasNext(); ) {
            final Purchase value = (Purchase) iterator.next();
            cachedPurchases.put(value.getSignature(), value.getOriginalJson());
        }

        cache.putMap("iabCachedPurchasesData", cachedPurchases);
    }

    // Transient connection errors that are worth retrying
    final boolean isRetryable(final BillingResult billingResult) {
        // On true, callers either reconnect (purchase updates) or re-enqueue the same task, at
        // once or after one second. Every other code, 0 included, goes to their normal success or
        // error handling.
        final int code = billingResult.getResponseCode();
        return code == -3 || code == -1 || code == 2 || code == 12;
    }

    // Releases the billing connection a minute after the task queue drains
    private void scheduleDisconnect() {
        // While tasks are queued, the connection must stay up to drain them, so no disconnect is
        // scheduled.
        if (!pendingTasks.isEmpty()) {
            return;
        }

        // Cancelling the earlier post restarts the 60-second window, so only the most recent drain
        // counts.
        disconnectHandler.removeCallbacksAndMessages(null);
        disconnectHandler.postDelayed(new Runnable() {
            public void run() {
                // Nulling the field makes the next connectClient build a fresh client rather than
                // reuse an ended one.
                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }
            }
        }, 60000L);
    }

    /**
     * Walks each purchase. Purchases in state 1 are acknowledged if needed and added per product;
     * purchases in state 2 only settle a matching flow; all other states are skipped. With persist
     * true, the review schedule and the cache are updated at the end.
     */
    final void processPurchases(final List purchases, final boolean persist) {
        final String expectedSku = (skuDetails == null) ? null : skuDetails.getSku();
        // Parsed lazily, at most once per call, and only when a product not yet owned needs
        // verifying.
        PublicKey publicKey = null;

        for (final Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
            final Purchase purchase = (Purchase) iterator.next();
            final int state = purchase.getPurchaseState();

            if (state == 1) {
                if (!purchase.isAcknowledged()) {
                    // Queued through enqueue, so it waits for a connection like any other request.
                    acknowledgePurchase(purchase);
                }

                final Iterator productIds = purchase.getSkus().iterator();
                while (productIds.hasNext()) {
                    final String productId = (String) productIds.next();

                    // An existing entry is kept, so the first purchase seen for a product wins.
                    // MergePurchasesRunnable clears the map first so that a query replaces
                    // everything.
                    if (!ownedPurchases.containsKey(productId)) {
                        if (publicKey == null) {
                            publicKey = SignatureVerifier.parsePublicKey(getPublicKey());
                        }
                        final Map subscriptionNames = PromoConfig.getSubscriptionNames(context);

                        // Product ids without a subscription name are ignored even when the
                        // signature is valid.
                        if (SignatureVerifier.verifySignature(publicKey, purchase.getOriginalJson(), purchase.getSignature())
                            && subscriptionNames.get(productId) != null) {
                            ownedPurchases.put(productId, purchase);
                            // The match is case-insensitive, and the flag is never reset here, so
                            // it survives later clearing of ownedPurchases.
                            if (productId.equalsIgnoreCase("premium_sub_7b_6m")) {
                                cache.putBoolean("iabHadSixMonthsSubscription", true);
                            }
                        }
                    }

                    // This runs even when verification failed; notifyPurchaseResult then finds the
                    // sku unowned and reports purchaseFailed.
                    if (productId.equals(expectedSku)) {
                        notifyPurchaseResult(purchase, null);
                    }
                }
                continue;
            }

            if (state == 2) {
                // Reports with a null error, which notifyPurchaseResult turns into purchaseFailed
                // unless an earlier purchase already owns that sku.
                if (purchase.getSkus().contains(expectedSku)) {
                    notifyPurchaseResult(purchase, null);
                }
            }
        }

        // A query that returns no purchases reaches this point with an empty ownedPurchases, so
        // the cache is wiped.
        if (persist) {
            final Context appContext = context;
            TutorialOfferForReview.updateReviewSchedule(appContext, new PrefStore(appContext));
            saveCachedPurchases();
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {
        enqueue(new AcknowledgeTask(this, purchase));
    }

    /**
     * Builds the client once, with this object as the purchase-update listener. It starts
     * connecting only when the client is not ready, and the setup outcome arrives at
     * onBillingSetupFinished.
     */
    private void connectClient() {
        if (billingClient == null) {
            billingClient = com.android.billingclient.api.BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    /**
     * The pending disconnect is cancelled first, so the client cannot be ended under a task that
     * is about to run. Every task shown returns true from execute, so in practice a task is queued
     * only when no ready client exists.
     */
    final void enqueue(final BillingTask task) {
        disconnectHandler.removeCallbacksAndMessages(null);

        final com.android.billingclient.api.BillingClient client = getReadyClient();
        if (client == null || !task.execute(client)) {
            pendingTasks.add(task);
            connectClient();
        }

        // This schedules a disconnect only if the queue is empty, and resets the timer when it
        // does.
        scheduleDisconnect();
    }

    /**
     * Only the first caller's context is used; contexts passed by later callers are ignored.
     */
    public static synchronized BillingManager getInstance(final Context context) {
        if (instance == null) {
            // The application context is preferred so the singleton does not keep an activity
            // alive; the given context is used when getApplicationContext() returns null.
            final Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
            instance = new BillingManager(appContext);
        }

        return instance;
    }

    /**
     * Key text that SignatureVerifier.parsePublicKey turns into the key used to check purchase
     * signatures.
     */
    private String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm018HWgmkZk7FX9RKbORDcmsIsfv+S0P53qjZSKwFzpQDGiQar6NQ1IIrzajnjXHEWr0eRW++Qoq1w0Tz5jIiWI64HKz2pY2KXDiBPYcnrTCWYtdlK5qRavKKr9zAfVz6gpbT3LM8QbUz0lDIJWYwSseZpu0TicIFl6s3vRdPLKU7Nhj0eGyQpQHf6UAGcP6Sr7wqk7pWgZb+NIr+xGxM1itu5W54G418pYQWJL9z/6BXr7jEp8lMiWorqoEtHyZinDqtTqLNkSD3hmEgq0XOCX96LPrxkL3RxGpQ2YOZtE+AOdVTMFGuwt/4qkTeNrkZqav4rbgFPrgtALP+FhR3QIDAQAB";
    }

    /**
     * True only when a subscription-name entry has an owned purchase; an active video reward alone
     * does not count.
     */
    public final boolean hasPremium() {
        final EntitlementState entitlement = findEntitlement();
        return entitlement.expiryTime != null;
    }

    /**
     * sku holds the entitlement label from findEntitlement; expiryTime holds the purchase time, or
     * 0 when there is none.
     */
    public static class PurchaseStatus {
        public final String sku;
        public final long expiryTime;

        private PurchaseStatus(String sku, long endTime) {
            this.sku = sku;
            this.expiryTime = endTime;
        }
    }

    public final PurchaseStatus getPurchaseStatus() {
        final EntitlementState entitlement = findEntitlement();
        // Zero when nothing is owned or when only the video reward applies.
        final long expiryMillis = (entitlement.expiryTime != null) ? entitlement.expiryTime.longValue() : 0L;
        return new PurchaseStatus(entitlement.sku, expiryMillis);
    }

    public final boolean hasAnyEntitlement() {
        final EntitlementState entitlement = findEntitlement();
        // True for an owned subscription or for an active video reward.
        return entitlement.expiryTime != null || entitlement.sku != null;
    }

    public final boolean hadSixMonthsSubscription() {
        // The sticky flag written by processPurchases for the six-month product.
        return cache.getBoolean("iabHadSixMonthsSubscription", false);
    }

    public final void queryPurchases() {
        // Asynchronous; its results replace ownedPurchases only after both the in-app and
        // subscription lists arrive.
        enqueue(new QueryPurchasesTask(this));
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        mainHandler.post(new Runnable() {
            public void run() {
                final int responseCode = billingResult.getResponseCode();

                // Codes other than 0 and 3 are ignored and the queue is kept. A later service
                // disconnect or enqueue call starts a new connection.
                if (responseCode != 0) {
                    if (responseCode != 3) {
                        return;
                    }

                    // Code 3 drops queued work, wipes owned and cached purchases, and schedules a
                    // disconnect, which can proceed because the queue is now empty.
                    billingUnavailable = true;
                    pendingTasks.clear();
                    ownedPurchases.clear();
                    saveCachedPurchases();
                    scheduleDisconnect();
                    return;
                }

                billingUnavailable = false;
                final com.android.billingclient.api.BillingClient readyClient = billingClient;
                // Tasks run from the head. A task returning false stays at the head and stops the
                // drain, keeping the queue in order.
                while (!pendingTasks.isEmpty()) {
                    final BillingTask task = (BillingTask) pendingTasks.get(0);
                    if (!task.execute(readyClient)) {
                        break;
                    }
                    pendingTasks.remove(0);
                }

                scheduleDisconnect();
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        mainHandler.post(new Runnable() {
            public void run() {
                // The app reconnects only when work is waiting; otherwise the next enqueue call
                // reconnects.
                if (!pendingTasks.isEmpty()) {
                    connectClient();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List purchases) {
        mainHandler.post(new Runnable() {
            public void run() {
                // A retryable result reconnects and returns without processing purchases or
                // settling the flow.
                if (isRetryable(billingResult)) {
                    connectClient();
                    return;
                }

                final int responseCode = billingResult.getResponseCode();
                if (responseCode != 0) {
                    // Code 1 ends the flow with an empty message; any other failure passes the
                    // library's debug message.
                    if (responseCode == 1) {
                        notifyPurchaseResult(null, "");
                    } else {
                        notifyPurchaseResult(null, billingResult.getDebugMessage());
                    }
                }

                // Code 7 re-queries purchases, so the owned item reaches ownedPurchases through
                // the merge; the flow was already settled with an error above.
                if (billingResult.getResponseCode() == 7) {
                    queryPurchases();
                } else if (purchases != null && !purchases.isEmpty()) {
                    // Only a non-empty list is processed, and it is persisted.
                    processPurchases(purchases, true);
                }
            }
        });
    }

    public final void launchSubscription(final Activity activity, final String productId, final PurchaseListener listener) {
        // Replaces any earlier dispatcher without notifying it. skuDetails is reset so a stale sku
        // cannot settle this flow.
        dispatcher = new ResultDispatcher(activity, listener);
        skuDetails = null;

        if (billingUnavailable) {
            // Fails at once on the activity's UI thread without contacting the client.
            notifyPurchaseResult(null, activity.getString(StringIds.billingUnavailable));
            return;
        }

        enqueue(new SubscribeTask(this, productId, activity));
    }

    public void querySkuDetails(final Activity activity, final String[] productIds, final SkuDetailsCallback callback) {
        // The error callback runs synchronously on the calling thread, not through the UI-thread
        // post used on the success path.
        if (billingUnavailable) {
            callback.onError(activity.getString(StringIds.billingUnavailable));
            return;
        }

        enqueue(new SkuDetailsTask(this, productIds, activity, callback));
    }

    /**
     * execute returns true once the request is handed to the client; false leaves the task queued
     * for the next successful setup.
     */
    abstract class BillingTask {
        abstract boolean execute(com.android.billingclient.api.BillingClient client);
    }

    /**
     * Sends an acknowledgement for one purchase token.
     */
    class AcknowledgeTask extends BillingTask {
        final BillingManager manager;
        final Purchase purchase;

        AcknowledgeTask(BillingManager manager, final Purchase purchase) {
            this.manager = manager;
            this.purchase = purchase;
        }

        boolean execute(com.android.billingclient.api.BillingClient client) {
            // A retryable result re-enqueues the same task. Other failures are dropped, and the
            // next query queues the purchase again while isAcknowledged() is false.
            client.acknowledgePurchase(com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgeListener(this, this));
            return true;
        }

        class AcknowledgeListener implements com.android.billingclient.api.AcknowledgePurchaseResponseListener {
            final AcknowledgeTask task;
            /**
             * task and billingTask hold the same AcknowledgeTask: the first reaches the manager,
             * the second is what gets re-enqueued.
             */
            final BillingTask billingTask;

            AcknowledgeListener(AcknowledgeTask task, BillingTask billingTask) {
                this.task = task;
                this.billingTask = billingTask;
            }

            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                // Handled on the main thread, where enqueue and the task queue are used.
                task.manager.mainHandler.post(new AcknowledgeRunnable(this, billingResult));
            }

            class AcknowledgeRunnable implements Runnable {
                final AcknowledgeListener listener;
                final BillingResult billingResult;

                AcknowledgeRunnable(AcknowledgeListener listener, final BillingResult billingResult) {
                    this.listener = listener;
                    this.billingResult = billingResult;
                }

                public void run() {
                    if (listener.task.manager.isRetryable(billingResult)) {
                        listener.task.manager.enqueue(listener.billingTask);
                    }
                }
            }
        }
    }

    /**
     * Queries in-app and subscription purchases in parallel. The two replies share an invalidation
     * flag and a merge step, so ownedPurchases is replaced only when both succeed. If either reply
     * fails, the other is ignored; if either is retryable, the whole task runs again after one
     * second.
     */
    class QueryPurchasesTask extends BillingTask {
        final BillingManager manager;

        QueryPurchasesTask(BillingManager manager) {
            this.manager = manager;
        }

        boolean execute(final com.android.billingclient.api.BillingClient client) {
            // Fresh holders on each execute keep a retried run from mixing with results from an
            // earlier attempt.
            final ListHolder inAppHolder = new ListHolder(null);
            final ListHolder subsHolder = new ListHolder(null);
            final BooleanHolder isInvalidated = new BooleanHolder(false);
            // One merge runnable is shared. Whichever reply arrives second performs the merge, and
            // both run on the main thread, so they never race.
            MergePurchasesRunnable mergeRunnable = new MergePurchasesRunnable(this, inAppHolder, subsHolder);

            client.queryPurchasesAsync("inapp",
                new InAppQueryListener(this,
                    isInvalidated,
                    this,
                    inAppHolder,
                    mergeRunnable));

            // Both requests are sent before either reply is handled.
            client.queryPurchasesAsync("subs", new SubsQueryListener(this, isInvalidated, this, subsHolder, mergeRunnable));
            return true;
        }

        class SubsQueryListener implements com.android.billingclient.api.PurchasesResponseListener {
            final QueryPurchasesTask task;
            final BooleanHolder done;
            final BillingTask billingTask;
            final ListHolder result;
            final Runnable mergeRunnable;

            SubsQueryListener(QueryPurchasesTask task, BooleanHolder done, BillingTask billingTask, ListHolder result, Runnable mergeRunnable) {
                this.task = task;
                this.done = done;
                this.billingTask = billingTask;
                this.result = result;
                this.mergeRunnable = mergeRunnable;
            }

            public void onQueryPurchasesResponse(final BillingResult billingResult, final List purchases) {
                task.manager.mainHandler.post(new SubsResponseHandler(this, billingResult, purchases));
            }

            class SubsResponseHandler implements Runnable {
                final SubsQueryListener listener;
                final BillingResult billingResult;
                final List purchases;

                SubsResponseHandler(SubsQueryListener listener, final BillingResult billingResult, final List purchases) {
                    this.listener = listener;
                    this.billingResult = billingResult;
                    this.purchases = purchases;
                }

                public void run() {
                    // Once the sibling reply has failed or scheduled a retry, this reply is
                    // dropped.
                    if (listener.done.value) {
                        return;
                    }

                    if (listener.task.manager.isRetryable(billingResult)) {
                        // The flag is set before scheduling, so the sibling reply is ignored and
                        // only one retry is posted.
                        listener.done.value = true;
                        listener.task.manager.mainHandler.postDelayed(new SubsResponseRunnable(this), 1000L);
                    } else {
                        if (billingResult.getResponseCode() != 0) {
                            // A non-retryable failure abandons this query; ownedPurchases and the
                            // cache keep their previous contents.
                            listener.done.value = true;
                        } else {
                            listener.result.value = purchases;
                            listener.mergeRunnable.run();
                        }
                    }
                }

                class SubsResponseRunnable implements Runnable {
                    final SubsResponseHandler handler;

                    SubsResponseRunnable(SubsResponseHandler handler) {
                        this.handler = handler;
                    }

                    public void run() {
                        // Re-enqueues the whole QueryPurchasesTask, so both lists are fetched
                        // again.
                        handler.listener.task.manager.enqueue(handler.listener.billingTask);
                    }
                }
            }
        }

        class MergePurchasesRunnable implements Runnable {
            final QueryPurchasesTask task;
            final ListHolder inAppHolder;
            final ListHolder subsHolder;

            MergePurchasesRunnable(QueryPurchasesTask task, ListHolder inAppHolder, ListHolder subsHolder) {
                this.task = task;
                this.inAppHolder = inAppHolder;
                this.subsHolder = subsHolder;
            }

            public void run() {
                // Example: the in-app list arrives first, finds subsHolder null and does nothing;
                // when the subscription list arrives, both are set and the merge runs.
                if (inAppHolder.value != null && subsHolder.value != null) {
                    final List allPurchases = new ArrayList();
                    allPurchases.addAll((Collection) inAppHolder.value);
                    allPurchases.addAll((Collection) subsHolder.value);
                    // Clearing first lets products no longer returned drop out and stops
                    // processPurchases' "not already owned" check from keeping stale objects.
                    task.manager.ownedPurchases.clear();
                    task.manager.processPurchases(allPurchases, true);
                }
            }
        }

        /**
         * Same handling as SubsQueryListener, for the in-app list.
         */
        class InAppQueryListener implements com.android.billingclient.api.PurchasesResponseListener {
            final QueryPurchasesTask task;
            final BooleanHolder done;
            final BillingTask billingTask;
            final ListHolder result;
            final Runnable mergeRunnable;

            InAppQueryListener(QueryPurchasesTask task, BooleanHolder done, BillingTask billingTask, ListHolder result, Runnable mergeRunnable) {
                this.task = task;
                this.done = done;
                this.billingTask = billingTask;
                this.result = result;
                this.mergeRunnable = mergeRunnable;
            }

            public void onQueryPurchasesResponse(final BillingResult billingResult, final List purchases) {
                task.manager.mainHandler.post(new InAppResponseHandler(this, billingResult, purchases));
            }

            class InAppResponseHandler implements Runnable {
                final InAppQueryListener listener;
                final BillingResult billingResult;
                final List purchases;

                InAppResponseHandler(InAppQueryListener listener, BillingResult billingResult, final List purchases) {
                    this.listener = listener;
                    this.billingResult = billingResult;
                    this.purchases = purchases;
                }

                public void run() {
                    if (listener.done.value) {
                        return;
                    }

                    // Marks the pair invalid and re-runs the whole task after one second.
                    if (listener.task.manager.isRetryable(billingResult)) {
                        listener.done.value = true;
                        listener.task.manager.mainHandler.postDelayed(new InAppResponseRunnable(this), 1000L);
                    } else {
                        if (billingResult.getResponseCode() != 0) {
                            listener.done.value = true;
                        } else {
                            listener.result.value = purchases;
                            listener.mergeRunnable.run();
                        }
                    }
                }

                class InAppResponseRunnable implements Runnable {
                    final InAppResponseHandler handler;

                    InAppResponseRunnable(InAppResponseHandler handler) {
                        this.handler = handler;
                    }

                    public void run() {
                        // Re-enqueues the whole query task, not just the in-app half.
                        handler.listener.task.manager.enqueue(handler.listener.billingTask);
                    }
                }
            }
        }
    }

    /**
     * Fetches subscription details for every requested sku and reports them only if each one is
     * found.
     */
    class SkuDetailsTask extends BillingTask {
        final BillingManager manager;
        final String[] skus;
        final Activity activity;
        final SkuDetailsCallback callback;

        SkuDetailsTask(BillingManager manager, String[] skus, Activity activity, SkuDetailsCallback callback) {
            this.manager = manager;
            this.skus = skus;
            this.activity = activity;
            this.callback = callback;
        }

        boolean execute(com.android.billingclient.api.BillingClient client) {
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs").setSkusList(Arrays.asList(skus)).build(), new SkuDetailsListener(this, this));
            return true;
        }

        class SkuDetailsListener implements com.android.billingclient.api.SkuDetailsResponseListener {
            final SkuDetailsTask task;
            final BillingTask billingTask;

            SkuDetailsListener(SkuDetailsTask task, BillingTask billingTask) {
                this.task = task;
                this.billingTask = billingTask;
            }

            public void onSkuDetailsResponse(final BillingResult billingResult, final List skuDetailsList) {
                // The reply is handled on the requesting activity's UI thread.
                task.activity.runOnUiThread(new SkuDetailsRunnable(this, billingResult, skuDetailsList));
            }

            class SkuDetailsRunnable implements Runnable {
                final SkuDetailsListener listener;
                final BillingResult billingResult;
                final List skuDetailsList;

                SkuDetailsRunnable(SkuDetailsListener listener, BillingResult billingResult, final List skuDetailsList) {
                    this.listener = listener;
                    this.billingResult = billingResult;
                    this.skuDetailsList = skuDetailsList;
                }

                public void run() {
                    // A retryable result re-enqueues the task after one second through the content
                    // view. With no content view, it falls through to the error branch below.
                    if (listener.task.manager.isRetryable(billingResult)) {
                        final View contentView = listener.task.activity.findViewById(android.R.id.content);
                        if (contentView != null) {
                            contentView.postDelayed(new SkuDetailsRetryRunnable(this), 1000L);
                            return;
                        }
                    }

                    if (billingResult.getResponseCode() != 0) {
                        listener.task.callback.onError(billingResult.getDebugMessage());
                        return;
                    }

                    // Matching is case-insensitive, and the results keep the order of the
                    // requested skus.
                    final List matchedDetails = new ArrayList();
                    final String[] requestedSkus = listener.task.skus;
                    for (final String sku : requestedSkus) {
                        if (skuDetailsList != null) {
                            for (final SkuDetails details : (List<SkuDetails>) skuDetailsList) {
                                if (sku.equalsIgnoreCase(details.getSku())) {
                                    matchedDetails.add(details);
                                }
                            }
                        }
                    }

                    // Example: a request for two skus where only one comes back gives 1 against 2,
                    // so productUnavailable is reported. A sku requested twice also counts twice.
                    if (matchedDetails.size() != listener.task.skus.length) {
                        listener.task.callback.onError(listener.task.activity.getString(StringIds.productUnavailable));
                        return;
                    }

                    listener.task.callback.onSkuDetails((SkuDetails[]) matchedDetails.toArray(new SkuDetails[0]));
                }

                class SkuDetailsRetryRunnable implements Runnable {
                    final SkuDetailsRunnable runnable;

                    SkuDetailsRetryRunnable(SkuDetailsRunnable runnable) {
                        this.runnable = runnable;
                    }

                    public void run() {
                        runnable.listener.task.manager.enqueue(runnable.listener.billingTask);
                    }
                }
            }
        }
    }

    /**
     * Looks up a single sku's details, then launches the purchase flow with them on the same
     * client.
     */
    class SubscribeTask extends BillingTask {
        final BillingManager manager;
        final String sku;
        final Activity activity;

        SubscribeTask(BillingManager manager, final String sku, final Activity activity) {
            this.manager = manager;
            this.sku = sku;
            this.activity = activity;
        }

        boolean execute(final com.android.billingclient.api.BillingClient client) {
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs").setSkusList(Collections.singletonList(sku)).build(),
                new SubscribeDetailsListener(this,
                    this,
                    client));
            return true;
        }

        class SubscribeDetailsListener implements com.android.billingclient.api.SkuDetailsResponseListener {
            final SubscribeTask task;
            final BillingTask billingTask;
            final com.android.billingclient.api.BillingClient client;

            SubscribeDetailsListener(SubscribeTask task, BillingTask billingTask, com.android.billingclient.api.BillingClient client) {
                this.task = task;
                this.billingTask = billingTask;
                this.client = client;
            }

            public void onSkuDetailsResponse(final BillingResult billingResult, final List skuDetailsList) {
                task.activity.runOnUiThread(new SubscribeDetailsRunnable(this, billingResult, skuDetailsList));
            }

            class SubscribeDetailsRunnable implements Runnable {
                final SubscribeDetailsListener listener;
                final BillingResult billingResult;
                final List skuDetailsList;

                SubscribeDetailsRunnable(SubscribeDetailsListener listener, BillingResult billingResult, final List skuDetailsList) {
                    this.listener = listener;
                    this.billingResult = billingResult;
                    this.skuDetailsList = skuDetailsList;
                }

                public void run() {
                    // Retried the same way as SkuDetailsTask; without a content view, the result
                    // falls through to the error branch.
                    if (listener.task.manager.isRetryable(billingResult)) {
                        final View contentView = listener.task.activity.findViewById(android.R.id.content);
                        if (contentView != null) {
                            contentView.postDelayed(new SubscribeRetryRunnable(this), 1000L);
                            return;
                        }
                    }

                    if (billingResult.getResponseCode() != 0) {
                        listener.task.manager.notifyPurchaseResult(null, billingResult.getDebugMessage());
                        return;
                    }

                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        listener.task.manager.notifyPurchaseResult(null, listener.task.activity.getString(StringIds.productUnavailable));
                        return;
                    }

                    // Only one sku was requested, so the first entry is used.
                    final SkuDetails details = (SkuDetails) skuDetailsList.get(0);
                    // Stored before the launch so that a later purchase update can match the
                    // expected sku.
                    listener.task.manager.skuDetails = details;

                    final com.android.billingclient.api.BillingFlowParams params = com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .build();

                    // The call returns without the purchase outcome, which arrives later at
                    // onPurchasesUpdated.
                    final BillingResult launchResult = listener.client.launchBillingFlow(listener.task.activity, params);
                    if (listener.task.manager.isRetryable(launchResult)) {
                        // Re-enqueueing repeats the details lookup before launching again.
                        listener.task.manager.enqueue(listener.billingTask);
                        return;
                    }

                    // A zero result leaves dispatcher set until onPurchasesUpdated settles the
                    // flow.
                    if (launchResult.getResponseCode() != 0) {
                        listener.task.manager.notifyPurchaseResult(null, launchResult.getDebugMessage());
                    }
                }

                class SubscribeRetryRunnable implements Runnable {
                    final SubscribeDetailsRunnable runnable;

                    SubscribeRetryRunnable(SubscribeDetailsRunnable runnable) {
                        this.runnable = runnable;
                    }

                    public void run() {
                        // Re-runs the whole task, including the details query.
                        runnable.listener.task.manager.enqueue(runnable.listener.billingTask);
                    }
                }
            }
        }
    }
}
