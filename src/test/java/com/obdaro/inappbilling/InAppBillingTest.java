/*
 * Runs the InAppBilling plugin in HostActivity against the in-process Play Store stub, which
 * Robolectric's shadow application hands to any bind of the billing intent. Key pairs are
 * generated here and purchases are signed with them. The tests check that only purchases signed
 * with the key given to init count, that prices come from the stub's items, that a purchase is
 * answered from a simulated activity result, and that destroying the activity unregisters the
 * receiver and unbinds the service.
 */
package com.obdaro.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.obdaro.HostActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static KeyPair key;
    private static KeyPair otherKey;

    private ActivityController<HostActivity> controller;
    private HostActivity host;
    private PlayStoreBillingService store;
    private ShadowApplication device;

    @Before
    public void setUp() throws Exception {
        // Generated only by the first setUp that finds them null, then reused, because RSA key
        // generation is slow.
        if (key == null) {
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        // A new store per test, so purchases added or consumed in one test never reach another.
        store = new PlayStoreBillingService(host);
        store.addItem("a", "0.99 EUR");
        device = shadowOf(RuntimeEnvironment.getApplication());
        // Every bindService with this exact intent now connects to the store, which IabHelper's
        // asInterface casts directly.
        device.setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
    }

    private static String purchase(String sku) {
        // Example: purchase("a") gives productId "a" and purchaseToken "ta". The stub's
        // consumePurchase later matches on that token.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t" + sku + "\"}";
    }

    /**
     * Signs the way verifiedPurchase checks: SHA1withRSA over the UTF-8 bytes, with the signature
     * in standard Base64.
     */
    private static String sign(String data, KeyPair signer) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private String call(String action, String arg) throws Exception {
        // The argument is not escaped, so it must hold no quote. Base64 keys and SKUs here have
        // none.
        return host.reply(host.send("InAppBilling", action, "[\"" + arg + "\"]"));
    }

    private String init() throws Exception {
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes that X509EncodedKeySpec expects.
        return call("init", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
    }

    private String buy(int resultCode, KeyPair signer) throws Exception {
        String callbackId = host.send("InAppBilling", "buy", "[\"a\"]");
        // No RESPONSE_CODE extra is set, so handleActivityResult reads the default 0 and goes on
        // to check the signature.
        Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("a")).putExtra("INAPP_DATA_SIGNATURE", sign(purchase("a"), signer));
        // 10001 has to equal the request code the purchase was launched with, or
        // handleActivityResult returns false and the buy never gets a reply.
        shadowOf(host).callOnActivityResult(10001, resultCode, answer);
        return host.reply(callbackId);
    }

    @Test
    public void initSetsUpBillingOrReportsTheProblem() throws Exception {
        assertEquals("OK OK", init());
        // From here binding fails, so startSetup reports code 3 and init answers with the plugin's
        // setup error.
        device.declareActionUnbindable(BIND);
        assertTrue(init().startsWith("Error Problem setting up in-app billing: "));
    }

    @Test
    public void onlyPurchasesSignedWithTheKeyCountUntilConsumed() throws Exception {
        store.addPurchase(purchase("a"), sign(purchase("a"), key));
        // Signed with the other key, so verifiedPurchase rejects b and it is never owned.
        store.addPurchase(purchase("b"), sign(purchase("b"), otherKey));
        store.addPurchase(purchase("c"), sign(purchase("c"), key));
        init();
        assertEquals("OK true", call("has", "a"));
        assertEquals("OK false", call("has", "b"));
        assertEquals("OK a;c;", call("has_all", "a;b;c"));
        assertEquals("OK OK", call("consume", "a"));
        // The stub removed the consumed a, so only c remains.
        assertEquals("OK c;", call("has_all", "a;b;c"));
    }

    @Test
    public void priceOfAnItemOrTheMissingDetails() throws Exception {
        init();
        assertEquals("OK 0.99 EUR", call("price", "a"));
        // x is not one of the stub's items, so no details come back for it.
        assertEquals("Error SkuDetails == null", call("price", "x"));
    }

    @Test
    public void buyAnswersWhatThePurchaseScreenReturnsAndBlocksQueriesMeanwhile() throws Exception {
        init();
        assertTrue(buy(Activity.RESULT_OK, key).startsWith("OK OK"));
        // RESULT_CANCELED gives response 1. The next line's foreign signature fails verification
        // and gives 6.
        assertTrue(buy(Activity.RESULT_CANCELED, key).startsWith("Error ERROR: "));
        assertTrue(buy(Activity.RESULT_OK, otherKey).startsWith("Error ERROR: "));
        // With no activity result, the purchase stays claimed, so the next query throws
        // IabAsyncInProgressException.
        host.send("InAppBilling", "buy", "[\"a\"]");
        assertTrue(call("has", "a").contains("IabAsyncInProgressException"));
    }

    @Test
    public void teardownUnregistersTheReceiverAndUnbindsTheService() throws Exception {
        init();
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // init registered exactly one receiver for this action.
        assertEquals(1, device.getReceiversForIntent(updated).size());
        controller.destroy();
        assertEquals(0, device.getReceiversForIntent(updated).size());
        // Destroying the activity unbinds the one billing connection.
        assertEquals(1, device.getUnboundServiceConnections().size());
    }
}
