/*
 * Wraps the Play billing service's version-3 calls behind callbacks. startSetup binds the service
 * and reports whether in-app billing is supported, and only after that can the query, purchase and
 * consume calls use mService. Only one operation runs at a time: flagStartAsync claims
 * mAsyncOperation, and flagEndAsync releases it and also carries out a disposal asked for
 * meanwhile. Queries and consumes run on a new thread and report on the main thread. A purchase
 * instead stays open until handleActivityResult gets the purchase screen's answer. Every purchase
 * from the service is kept only if verifiedPurchase accepts its signature.
 */
package com.obdaro.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play's in-app billing (version 3), one async operation at a time. */
public class IabHelper {
    /**
     * Only these codes are named here. Any other code the service returns is passed through
     * unchanged in IabResult and counts as a failure, because isSuccess tests for 0 alone.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final Context mContext;
    private final String mSignatureBase64;
    boolean mDebugLog;
    /**
     * Null until the connection callback runs, and again after a disconnect or disposal. A call
     * made then throws NullPointerException, and every caller here catches it and reports response
     * 6.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    // The async operation in progress, or null.
    String mAsyncOperation;
    /**
     * Set by disposeWhenFinished and never cleared. From then on every flagEndAsync returns false,
     * so no later report reaches a listener.
     */
    boolean mDisposeAfterAsync;
    /**
     * mRequestCode and mPurchaseListener describe the purchase screen that is open now. A non-null
     * mPurchaseListener is what marks a purchase as pending for handleActivityResult and
     * disposeWhenFinished.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The key is not checked here. A malformed key shows up only in verifiedPurchase, where every
     * purchase then fails and is dropped.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Binding the service.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays 6 if the call throws, so the setup listener always gets a defined code.
                int response = BILLING_RESPONSE_RESULT_ERROR;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    logDebug("isBillingSupported: " + e);
                }
                // ServiceConnection callbacks arrive on the main thread, so the setup listener
                // runs there too.
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, no connection callback will ever come, so the failure, code 3, is
        // reported here before startSetup returns.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /**
     * Disposes at once when no operation runs or when a purchase screen is open. Otherwise it only
     * sets the flag, and the running operation's flagEndAsync disposes when that operation ends.
     */
    public void disposeWhenFinished() {
        mDisposeAfterAsync = true;
        // A purchase screen still open has nobody to answer once the app's side is gone.
        if (mAsyncOperation == null || mPurchaseListener != null) {
            logDebug("Disposing.");
            // Null when startSetup never bound or when an earlier disposal already unbound, so the
            // service is unbound at most once per binding.
            if (mServiceConn != null) {
                mContext.unbindService(mServiceConn);
            }
            mServiceConn = null;
            mService = null;
            mPurchaseListener = null;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Example: while queryInventory runs, consumeAsync throws "Can't start consume a while
        // queryInventory is in progress." and the running operation is left as it was.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        logDebug("Starting " + operation);
        mAsyncOperation = operation;
    }

    // False when the helper was disposed meanwhile: then nobody is to hear the result.
    private boolean flagEndAsync() {
        logDebug("Ending " + mAsyncOperation);
        // Cleared before disposing, so that disposeWhenFinished sees no operation and disposes
        // fully instead of only setting the flag again.
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
        return !mDisposeAfterAsync;
    }

    // work() runs on a worker thread, then report() on the main thread unless disposed meanwhile.
    private abstract class AsyncOperation implements Runnable {
        abstract int work() throws Exception;

        abstract void report(IabResult result);

        @Override
        public void run() {
            // Runs on the worker thread. A throwing work() leaves the response at 6.
            int response = BILLING_RESPONSE_RESULT_ERROR;
            try {
                response = work();
            } catch (Exception e) {
                logDebug(mAsyncOperation + ": " + e);
            }
            // The message is the operation's name. It is read here, before flagEndAsync clears it
            // on the main thread.
            final IabResult result = new IabResult(response, mAsyncOperation);
            // flagEndAsync and report both run on the main thread, so the operation stays claimed
            // until just before its listener is called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (flagEndAsync()) {
                        report(result);
                    }
                }
            });
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        new Thread(new AsyncOperation() {
            @Override
            int work() throws Exception {
                // The SKU list is passed only when details were asked for. Null makes
                // queryInventory fetch owned purchases alone.
                return queryInventory(inventory, querySkuDetails ? moreItemSkus : null);
            }

            @Override
            void report(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }).start();
    }

    int queryInventory(Inventory inventory, List<String> skus) throws Exception {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists match by index. A null data list counts as no purchases. A
        // second purchase with the same SKU replaces the first in the map.
        for (int i = 0; data != null && i < data.size(); i++) {
            Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
            if (purchase != null) {
                inventory.mPurchaseMap.put(purchase.mSku, purchase);
            }
        }
        // Purchases already found are kept even when the code is an error. A missing RESPONSE_CODE
        // reads as 0, the default of Bundle.getInt. Example: with code 0 and skus null, 0 is
        // returned and getSkuDetails is never called.
        if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || skus == null) {
            return owned.getInt("RESPONSE_CODE");
        }
        Bundle query = new Bundle();
        // Bundle takes only an ArrayList, so the list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            // Malformed JSON throws here. The query then ends with 6, but the listener still gets
            // the inventory as far as it was filled.
            SkuDetails skuDetails = new SkuDetails(list.get(i));
            inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
        }
        return details.getInt("RESPONSE_CODE");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            // If setup never connected, mService is null and this throws, which the catch below
            // turns into response 6.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The screen's answer comes back to the activity's onActivityResult with this
                // request code and must be passed on to handleActivityResult. The operation stays
                // claimed until then.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (Exception e) {
            logDebug("launchPurchaseFlow: " + e);
        }
        // Reached on a code other than 0 or on an exception. The claim is released before the
        // listener is called, so the listener can start another operation, and the service's code
        // is passed on as it is.
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller that this activity result is not a purchase answer of this
        // helper.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before anything else, so a repeated result with the same code returns false
        // instead of reporting twice.
        mPurchaseListener = null;
        flagEndAsync();

        // Stays 1 when the screen returns RESULT_CANCELED or no data. Example: RESULT_OK with data
        // but a bad signature gives 0, then a null purchase, then 6.
        int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra reads as 0 and leads on to signature checking.
            response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                response = purchase == null ? BILLING_RESPONSE_RESULT_ERROR : BILLING_RESPONSE_RESULT_OK;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // purchase is dereferenced before the claim, so a null purchase throws
        // NullPointerException and nothing gets claimed.
        flagStartAsync("consume " + purchase.mSku);
        new Thread(new AsyncOperation() {
            @Override
            int work() throws Exception {
                // Consumes by token alone. The listener gets the service's code unchanged.
                return mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
            }

            @Override
            void report(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }).start();
    }

    // The purchase, or null unless its signature verifies: SHA1withRSA over the purchase data,
    // checked with the app's Base64 X.509 RSA public key.
    Purchase verifiedPurchase(String purchaseData, String signature) {
        try {
            // Any exception, such as a null or malformed argument, a bad key or purchase JSON that
            // does not parse, ends in null. The key is decoded again on every call.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(purchaseData);
            }
        } catch (Exception e) {
            logDebug("Purchase not verified: " + e);
        }
        return null;
    }
}
