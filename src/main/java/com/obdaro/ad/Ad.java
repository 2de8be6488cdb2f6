/*
 * Lets page scripts show a banner ad pinned below the Cordova web view, or an interstitial ad
 * shown as soon as it loads, and remove the banner again. execute turns each action into work on
 * the UI thread. The banner and interstitial objects live in fields and are built once, then
 * reused for later loads. Their listeners are also created once, so they report through
 * inlineCallback and interstitialCallback, which each call replaces. Results therefore reach the
 * most recent call of that kind.
 */
package com.obdaro.ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Ad extends CordovaPlugin {
    /**
     * Null until the first admob_inline call and again after admob_inline_destroy; the whole
     * banner life cycle keys off this check.
     */
    AdView ad_admob_inline = null;
    InterstitialAd ad_admob_interstitial = null;
    private ViewGroup parentView;
    /**
     * Kept in fields rather than captured, because the listeners outlive the call that created
     * them and must answer later calls.
     */
    private CallbackContext inlineCallback, interstitialCallback;

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Every action reads index 0, even admob_inline_destroy, so an empty argument array throws
        // JSONException before any dispatch.
        final String ad_id = data.getString(0);
        if (action.equals("admob_inline")) {
            // Views may only be touched on the UI thread, so the work is posted there; the ad
            // result arrives later through callbackContext, not through the return value.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    admob_inline(ad_id, callbackContext);
                }
            });
        } else if (action.equals("admob_interstitial")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    admob_interstitial(ad_id, callbackContext);
                }
            });
        } else if (action.equals("admob_inline_destroy")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    admob_inline_destroy(callbackContext);
                }
            });
        }

        // Returns true for any action, even an unknown one, which then gets no result.
        return true;
    }


    /**
     * Only the first call builds the banner and sets its unit id. Later calls ignore v_ad_id and
     * only reload. After admob_inline_destroy, the next call counts as the first.
     */
    public void admob_inline(final String v_ad_id, final CallbackContext callbackContext) {
        inlineCallback = callbackContext;
        if (ad_admob_inline == null) {
            ad_admob_inline = new AdView(cordova.getActivity());
            ad_admob_inline.setAdSize(AdSize.BANNER);
            ad_admob_inline.setAdUnitId(v_ad_id);

            // Kept hidden until the first onAdLoaded, so a banner that never fills takes no room
            // in the layout.
            ad_admob_inline.setVisibility(View.GONE);

            ViewGroup wvParentView = (ViewGroup) getWebView().getParent();
            // parentView survives admob_inline_destroy, so a later banner joins the same layout
            // instead of building a new wrapper.
            if (parentView == null) {
                parentView = new LinearLayout(webView.getContext());
            }

            // Move the web view into a vertical layout so the banner can sit below it
            if (wvParentView != null && wvParentView != parentView) {
                // A view can have only one parent, so it must leave its old parent before
                // parentView.addView, or addView throws IllegalStateException.
                wvParentView.removeView(getWebView());
                ((LinearLayout) parentView).setOrientation(LinearLayout.VERTICAL);
                parentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
                // Weight 1 gives the web view all height the banner leaves over; the banner itself
                // has no weight and keeps its own height.
                getWebView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
                parentView.addView(getWebView());
                cordova.getActivity().setContentView(parentView);
            }

            // Added after the web view, so in the vertical layout it lands below it.
            parentView.addView(ad_admob_inline);
            parentView.bringToFront();
            parentView.requestLayout();
            getWebView().requestFocus();

            ad_admob_inline.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Runs on every successful load, including reloads, so the check avoids
                    // redundant visibility changes.
                    if (ad_admob_inline.getVisibility() != View.VISIBLE) {
                        ad_admob_inline.setVisibility(View.VISIBLE);
                    }
                    // Reported to the latest admob_inline call, on every successful load.
                    inlineCallback.success();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // errorCode is dropped; the script only sees "Failed".
                    inlineCallback.error("Failed");
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });
        }

        // The field is set by now, so every call issues a new request, whether or not it built the
        // banner.
        if (ad_admob_inline != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            ad_admob_inline.loadAd(adRequest);
        }
    }

    /**
     * The interstitial is shown as soon as it loads. As with the banner, the unit id comes from the
     * first call only.
     */
    public void admob_interstitial(final String v_ad_id, final CallbackContext callbackContext) {
        interstitialCallback = callbackContext;
        if (ad_admob_interstitial == null) {
            ad_admob_interstitial = new InterstitialAd(cordova.getActivity());
            ad_admob_interstitial.setAdUnitId(v_ad_id);

            ad_admob_interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Success is reported before show, and the isLoaded check keeps show from
                    // running on an ad that is not ready.
                    interstitialCallback.success();

                    if (ad_admob_interstitial.isLoaded()) {
                        ad_admob_interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // As with the banner, errorCode is dropped.
                    interstitialCallback.error("Failed");
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });
        }

        if (ad_admob_interstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            ad_admob_interstitial.loadAd(adRequest);
        }
    }

    /**
     * Sends no result when there is no banner. The field is cleared, so the next admob_inline
     * builds a new banner.
     */
    public void admob_inline_destroy(final CallbackContext callbackContext) {
        if (ad_admob_inline != null) {
            // Hidden and disabled before destroy, so it stops taking space and input at once.
            ad_admob_inline.setEnabled(false);
            ad_admob_inline.setVisibility(View.GONE);
            ad_admob_inline.destroy();
            ad_admob_inline = null;

            // Only sent when a banner existed; with none, the script's callback never fires.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "admob_inline_destroy OK"));
        }
    }

    @Override
    public void onDestroy() {
        if (ad_admob_inline != null) {
            // Releases the banner when the plugin is torn down; super.onDestroy runs last.
            ad_admob_inline.destroy();
        }
        super.onDestroy();
    }

    // Newer Cordova versions expose the actual view through getView()
    private View getWebView() {
        try {
            // If the web view class has no getView method, or the call fails in any way, the catch
            // falls back to casting webView itself.
            return (View) webView.getClass().getMethod("getView").invoke(webView);
        } catch (Exception e) {
            return (View) webView;
        }
    }
}
