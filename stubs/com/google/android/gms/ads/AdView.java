// Stand-in for the Google Mobile Ads SDK's banner AdView: a light-grey box that serves no ad. A load
// answers later on the main thread, failing when no ad unit id is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (!destroyed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Decides by the unit id alone: empty or unset fails with code 1, any other id
                    // succeeds. A null listener throws here, unlike the SDK.
                    if (adUnitId == null || adUnitId.isEmpty()) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    } else {
                        onLoaded();
                        adListener.onAdLoaded();
                    }
                }
            });
        }
    }

    public void destroy() {
        destroyed = true;
    }

    void onLoaded() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), Math.round(adSize.height * getResources().getDisplayMetrics().density));
    }
}
