// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it loads by the banner's rule and shows a
// plain full-screen dialog of one colour.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class InterstitialAd extends AdView {
    private boolean loaded;

    public InterstitialAd(Context context) {
        super(context);
    }

    @Override
    void onLoaded() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // Shows the dialog even when nothing is loaded, where the SDK's show does nothing then.
        loaded = false;
        View ad = new View(getContext());
        ad.setBackgroundColor(Color.DKGRAY);
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.show();
    }
}
