/*
 * Drives the Ad plugin through HostActivity against the ads stubs and checks both its replies and
 * the views it adds. A banner goes below the web view in a vertical layout, a failed load leaves
 * it hidden, an interstitial shows once loaded, and destroy hides the banner so that a later
 * banner is added anew.
 */
package com.obdaro.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obdaro.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private HostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * The cast throws ClassCastException, failing the test, if the content's first child is not a
     * LinearLayout.
     */
    private LinearLayout layout() {
        return (LinearLayout) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String call(String action, String args) throws Exception {
        return host.reply(host.send("Ad", action, args));
    }

    @Test
    public void bannerShowsBelowTheWebView() throws Exception {
        assertEquals("OK OK", call("admob_inline", "[\"unit\"]"));
        assertEquals(LinearLayout.VERTICAL, layout().getOrientation());
        assertTrue(layout().getChildAt(0) instanceof WebView);
        assertEquals(View.VISIBLE, layout().getChildAt(1).getVisibility());
        // A second banner call on a banner already shown still answers OK.
        assertEquals("OK OK", call("admob_inline", "[\"unit\"]"));
    }

    @Test
    public void bannerThatFailsStaysHidden() throws Exception {
        // An empty unit id makes the stub AdView's load fail, so the reply is an error and the
        // banner stays gone.
        assertEquals("Error Failed", call("admob_inline", "[\"\"]"));
        assertEquals(View.GONE, layout().getChildAt(1).getVisibility());
    }

    @Test
    public void interstitialShowsOnLoad() throws Exception {
        assertEquals("OK OK", call("admob_interstitial", "[\"unit\"]"));
        // ShadowDialog.getLatestDialog gives the full-screen dialog that the stub InterstitialAd's
        // show opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("OK OK", call("admob_interstitial", "[\"unit\"]"));
    }

    @Test
    public void destroyedBannerIsHiddenAndANewOneComesBack() throws Exception {
        call("admob_inline", "[\"unit\"]");
        View first = layout().getChildAt(1);
        assertEquals("OK admob_inline_destroy OK", call("admob_inline_destroy", "[\"x\"]"));
        assertEquals(View.GONE, first.getVisibility());
        assertEquals("OK OK", call("admob_inline", "[\"unit\"]"));
        // The destroyed banner stays at index 1, hidden, and the new one is added after it at
        // index 2.
        assertEquals(View.VISIBLE, layout().getChildAt(2).getVisibility());
    }

    @Test
    public void actionWithoutArgumentGetsTheJsonError() throws Exception {
        // Reading the missing first argument throws JSONException. Cordova's plugin manager
        // answers that with status JSON_EXCEPTION and its default message, which reply formats as
        // "JSON error JSON error".
        assertEquals("JSON error JSON error", call("admob_inline_destroy", "[]"));
    }
}
