/*
 * Gives page scripts in-app billing through IabHelper: init sets up the helper, has and has_all
 * check ownership, buy starts a purchase, consume uses up an owned product, and price reads a
 * product's price. init must run first, because every other action uses mHelper directly. execute
 * stores the caller's callback and product id in shared fields and starts one asynchronous helper
 * call. The matching listener field reads those same fields and sends the result when the call
 * finishes, so each answer goes to the latest caller. buy also registers the plugin for activity
 * results, and onActivityResult passes them on to the helper.
 */
package com.obdaro.inappbilling;

import android.content.Intent;
import android.content.IntentFilter;

import com.obdaro.inappbilling.util.IabBroadcastReceiver;
import com.obdaro.inappbilling.util.IabHelper;
import com.obdaro.inappbilling.util.IabResult;
import com.obdaro.inappbilling.util.Inventory;
import com.obdaro.inappbilling.util.Purchase;
import com.obdaro.inappbilling.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppBilling extends CordovaPlugin {
    /**
     * Set by buy through startActivity and cleared in onActivityResult.
     */
    boolean activityOpen = false;
    /**
     * Replaced on every execute; all listeners send through whatever it holds when they fire.
     */
    CallbackContext callback;
    String v_public_key;
    /**
     * One product id, except for has_all, which takes a ';'-separated list.
     */
    String v_product_id;

    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;


    IabHelper.QueryInventoryFinishedListener mHasInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On success with a null inventory, no result is sent at all.
            if (result.isFailure()) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toString()));
            } else if (inventory != null) {
                // Sends a boolean, true when the inventory holds a purchase of v_product_id.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, inventory.hasPurchase(v_product_id)));
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mHasAllInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toString()));
            } else if (inventory != null) {
                String res = "";

                // product ids are passed as a ';'-separated list
                String[] a_product_id = v_product_id.split(";");
                for (int i = 0; i < a_product_id.length; i++) {
                    if (inventory.hasPurchase(a_product_id[i])) {
                        // For "a;b;c" with a and c owned, res becomes "a;c;"; with none owned it
                        // stays "". The trailing ';' is kept.
                        res += a_product_id[i] + ";";
                    }
                }

                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Failures carry an "ERROR: " prefix; success text is "OK" joined directly to the
                // result text, with no separator.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERROR: " + result.toString()));
            } else {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK" + result.toString()));
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mConsumeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toString()));
            } else if (inventory != null && inventory.hasPurchase(v_product_id)) {
                try {
                    // Consumption is a second asynchronous step; its result comes through
                    // mConsumeFinishedListener.
                    mHelper.consumeAsync(inventory.getPurchase(v_product_id), mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // result is not read here; the script receives "OK" once consumption finishes.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
        }
    };


    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Set before dispatch so that synchronous errors and later listener results both use this
        // call's context.
        callback = callbackContext;


        if (action.equals("init")) {
            v_public_key = data.getString(0);
            init();
        } else if (action.equals("has")) {
            v_product_id = data.getString(0);
            has();
        } else if (action.equals("has_all")) {
            v_product_id = data.getString(0);
            has_all();
        } else if (action.equals("buy")) {
            v_product_id = data.getString(0);
            buy();
        } else if (action.equals("consume")) {
            v_product_id = data.getString(0);
            consume();
        } else if (action.equals("price")) {
            v_product_id = data.getString(0);
            price();
        }

        return true;
    }


    public void startActivity() {
        // Without this registration, Cordova would not route the purchase screen's result to
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        activityOpen = true;
    }

    public void endActivity() {
        activityOpen = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            // Only set once setup succeeds, so the null check covers a failed or unfinished init.
            cordova.getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            // Cleared so a setup callback still pending sees null and reports an error instead of
            // using a disposed helper.
            mHelper = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        endActivity();

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void init() {
        mHelper = new IabHelper(cordova.getActivity().getApplicationContext(), v_public_key);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Problem setting up in-app billing: " + result));
                    return;
                } else if (mHelper == null) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "mHelper == null"));
                    return;
                }

                // The listener does nothing on a broadcast; onDestroy unregisters the receiver.
                mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    public void receivedBroadcast() {
                    }
                });

                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                cordova.getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

                // Only reached after setup succeeded and the receiver is registered.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
            }
        });
    }

    public void has() {
        try {
            // If another helper call is still running, it throws IabAsyncInProgressException and
            // the error is sent at once.
            mHelper.queryInventoryAsync(mHasInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    public void has_all() {
        try {
            mHelper.queryInventoryAsync(mHasAllInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    public void buy() {
        // Registers for the activity result before the flow launches, so the purchase screen's
        // result is routed back here.
        startActivity();

        try {
            mHelper.launchPurchaseFlow(cordova.getActivity(), v_product_id, 10001, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    public void consume() {
        try {
            mHelper.queryInventoryAsync(mConsumeInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    IabHelper.QueryInventoryFinishedListener mPriceInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toString()));
            } else if (inventory != null) {
                // Null when the inventory has no details for this id; the script then gets the
                // "SkuDetails == null" error.
                SkuDetails sd = inventory.getSkuDetails(v_product_id);
                if (sd != null) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, sd.getPrice()));
                } else {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "SkuDetails == null"));
                }
            }
        }
    };

    public void price() {
        try {
            // A one-item list holding just the product id.
            List<String> moreSkus = Arrays.asList(v_product_id);
            // The extra list asks the query for details of v_product_id, which
            // mPriceInventoryListener reads through getSkuDetails.
            mHelper.queryInventoryAsync(true, moreSkus, null, mPriceInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }
}
