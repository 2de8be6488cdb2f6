/*
 * Test host activity that builds a Cordova web view with the two plugins registered by hand. It
 * records each plugin result under its callback id instead of sending it to the page. Tests call
 * send to run a plugin action through the plugin manager, then reply to wait for that result and
 * format it.
 */
package com.obdaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;

/** The Cordova app: registers both plugins as config.xml would and keeps the page's replies. */
public class HostActivity extends CordovaActivity {
    final Map<String, PluginResult> replies = new HashMap<String, PluginResult>();
    private int calls;

    @Override
    protected void loadConfig() {
        // Replacing loadConfig means no config.xml is read. These preferences and entries are all
        // Cordova gets.
        preferences = new CordovaPreferences();
        pluginEntries = new ArrayList<PluginEntry>();
        // With onload false, each plugin is created on its first exec instead of at start-up.
        pluginEntries.add(new PluginEntry("Ad", "com.obdaro.ad.Ad", false));
        pluginEntries.add(new PluginEntry("InAppBilling", "com.obdaro.inappbilling.InAppBilling", false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("about:blank");
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult cr, String callbackId) {
                // A later result for the same id replaces an earlier one, so only the last result
                // of a kept callback is seen.
                replies.put(callbackId, cr);
            }
        };
    }

    public String send(String service, String action, String args) {
        // Ids are the action name plus a running count, for example "has3", so they are unique
        // within one activity.
        String callbackId = action + ++calls;
        appView.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    // Waits a second at most for the reply; gives its status, then its message.
    public String reply(String callbackId) throws InterruptedException {
        // At most 200 rounds of 5 ms, about a second. Idling the main looper runs posted tasks,
        // such as IabHelper's reports, that hold the reply.
        for (int i = 0; i < 200 && !replies.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        PluginResult reply = replies.get(callbackId);
        // With no reply, reply is null and this throws NullPointerException, failing the test.
        // Example: status ERROR with message "Failed" formats as "Error Failed", with the JSON
        // quotes stripped.
        return PluginResult.StatusMessages[reply.getStatus()] + " " + reply.getMessage().replace("\"", "");
    }
}
