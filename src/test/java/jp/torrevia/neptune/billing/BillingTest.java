/*
 * Drives NPInAppBilling against a simulated Play Store on a Robolectric device and checks the
 * callback messages each entry point sends to the "Bill" receiver. Each test starts with init,
 * which builds a Device, fills its store with two products, optionally sets the store's signing
 * key, and then hands the app's public key to NPInAppBilling.init. Later entry points go through
 * call, which runs them on the device and returns the messages they produced. The tests cover
 * failure without billing, signature checks, consumption, restore, price comparison and the
 * helper's one-operation-at-a-time rule.
 */
package jp.torrevia.neptune.billing;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import jp.torrevia.neptune.Device;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Two separate RSA pairs, made once per class: appKeys' public half is what init gives the
     * app, so a store signing with otherKeys produces receipts that cannot verify.
     */
    private static KeyPair appKeys, otherKeys;
    private Device device;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        appKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    /** Starts the device, fills the store, and calls init as Unity does. */
    private List<String> init(boolean billing, KeyPair storeKeys) throws Exception {
        device = new Device(billing, true);
        if (billing) {
            device.playStore.addProduct("gem_100", "¥120", "100 Gems", "Gems");
            device.playStore.addProduct("pass", "$1.99", "Pass", "Season pass");
            // With storeKeys null the store gets no signing key; the unpaid-purchase test passes
            // null and expects purchaseFailed(101).
            if (storeKeys != null) {
                device.playStore.setSigningKey(storeKeys.getPrivate());
            }
        }
        // The app key is sent as Base64 of getEncoded, which for an RSA public key is the X.509
        // SubjectPublicKeyInfo encoding.
        String key = Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded());
        // "Bill" names the receiver, and every expected message is prefixed with it, for example
        // Bill.initFinish(true).
        return call(() -> NPInAppBilling.init(key, device.activity, "Bill"));
    }

    private List<String> call(Runnable unityCall) throws Exception {
        // The call runs before messages are read, and the assertions rely on the list holding only
        // the callbacks this call produced.
        device.run(unityCall);
        return device.messages();
    }

    private List<String> purchase(String sku, boolean isConsumable) throws Exception {
        return call(() -> NPInAppBilling.purchaseItem(sku, isConsumable, device.activity));
    }

    @Test
    public void withoutBillingServiceInitFailsAndCallsGive201() throws Exception {
        // Without the billing service, init reports false and each of the four entry points below
        // answers with its own failure callback carrying 201.
        assertEquals(asList("Bill.initFinish(false)"), init(false, null));
        assertEquals(asList("Bill.purchaseFailed(201)"), purchase("gem_100", true));
        assertEquals(asList("Bill.retryRequestFinish(201)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
        assertEquals(asList("Bill.restoreFailed(201)"), call(() -> NPInAppBilling.restoreStart(device.activity)));
        assertEquals(asList("Bill.comparisonFailed(201)"), call(() -> NPInAppBilling.getItemDetails(1, device.activity)));
    }

    @Test
    public void paidPurchaseGivesReceiptAndIsConsumedOnce() throws Exception {
        assertEquals(asList("Bill.initFinish(true)"), init(true, appKeys));
        assertTrue(NPInAppBilling.getIsInAppBillingV3Support());
        // A successful purchase answers postReceiptData(100) and leaves the product id, receipt
        // and signature readable through static getters.
        assertEquals(asList("Bill.postReceiptData(100)"), purchase("gem_100", true));
        assertEquals("gem_100", NPInAppBilling.getProductId());
        // getReceipt is Base64 of the purchase JSON and getSignature is Base64 of a SHA1withRSA
        // signature over those same bytes, so with appKeys signing it must verify against appKeys'
        // public key.
        byte[] receipt = Base64.getDecoder().decode(NPInAppBilling.getReceipt());
        assertTrue(new String(receipt).contains("\"productId\":\"gem_100\""));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(appKeys.getPublic());
        verifier.update(receipt);
        assertTrue(verifier.verify(Base64.getDecoder().decode(NPInAppBilling.getSignature())));

        // The first successPurchase consumes gem_100 and ends the transaction; the second has
        // nothing left to consume and gets TransactionEndFailed(408).
        assertEquals(asList("Bill.TransactionEndSuccess()"), call(() -> NPInAppBilling.successPurchase(device.activity)));
        assertEquals(asList("Bill.TransactionEndFailed(408)"), call(() -> NPInAppBilling.successPurchase(device.activity)));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndLeavesNothingOwned() throws Exception {
        // The purchase ends in purchaseFailed(101), and the two calls after it find nothing owned
        // and answer 201.
        init(true, null);
        assertEquals(asList("Bill.purchaseFailed(101)"), purchase("gem_100", true));
        assertEquals(asList("Bill.retryRequestFinish(201)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
        assertEquals(asList("Bill.restoreFailed(201)"), call(() -> NPInAppBilling.restoreStart(device.activity)));
    }

    @Test
    public void ownedConsumableBlocksPurchasesUntilRetriedAndConsumed() throws Exception {
        init(true, appKeys);
        purchase("gem_100", true);
        // While gem_100 is owned but not yet consumed, buying a different product fails with 104.
        assertEquals(asList("Bill.purchaseFailed(104)"), purchase("pass", false));
        // retryServerRequest sends the owned consumable's receipt again, answering
        // postReceiptData(100) and setting the product id anew.
        assertEquals(asList("Bill.postReceiptData(100)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
        assertEquals("gem_100", NPInAppBilling.getProductId());

        // consumeOwnedItems sends no message; its effect shows next, where the retry finds nothing
        // and gem_100 can be bought again.
        assertEquals(emptyList(), call(() -> NPInAppBilling.consumeOwnedItems(device.activity)));
        assertEquals(asList("Bill.retryRequestFinish(201)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
        assertEquals(asList("Bill.postReceiptData(100)"), purchase("gem_100", true));
    }

    @Test
    public void ownedNonConsumableIsRestoredAndCannotBeBoughtAgain() throws Exception {
        init(true, appKeys);
        assertEquals(asList("Bill.postReceiptData(100)"), purchase("pass", false));
        // Buying an owned non-consumable again fails with 107, while restoreStart lists it in a
        // JSON array under "response".
        assertEquals(asList("Bill.purchaseFailed(107)"), purchase("pass", false));
        assertEquals(asList("Bill.restoreSuccess({\"response\":[\"pass\"]})"), call(() -> NPInAppBilling.restoreStart(device.activity)));
        // An owned non-consumable alone gives the retry nothing to send, so it answers 201.
        assertEquals(asList("Bill.retryRequestFinish(201)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));

        // the retry takes the pending consumable, not the non-consumable owned before it
        purchase("gem_100", true);
        assertEquals(asList("Bill.postReceiptData(100)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
        assertEquals("gem_100", NPInAppBilling.getProductId());
        // After successPurchase consumes gem_100, the non-consumable pass is still owned and is
        // restored again.
        assertEquals(asList("Bill.TransactionEndSuccess()"), call(() -> NPInAppBilling.successPurchase(device.activity)));
        assertEquals(asList("Bill.restoreSuccess({\"response\":[\"pass\"]})"), call(() -> NPInAppBilling.restoreStart(device.activity)));
    }

    @Test
    public void itemDetailsAndPriceComparison() throws Exception {
        init(true, null);
        // The item is set before every getItemDetails; mode 0 answers requestProductSuccess with
        // the product as a JSON array whose keys appear in alphabetical order.
        NPInAppBilling.setRequestItem("gem_100");
        assertEquals(asList("Bill.requestProductSuccess([{\"description\":\"Gems\",\"price\":\"¥120\",\"sku\":\"gem_100\","
                + "\"title\":\"100 Gems\",\"type\":\"inapp\"}])"), call(() -> NPInAppBilling.getItemDetails(0, device.activity)));

        NPInAppBilling.setRequestItem("gem_100");
        // setComparisonProduct takes "sku,price"; the expectations count ¥120 against 120, and
        // later $1.99 against 199, as unchanged, so comparisonSuccess comes with no argument.
        NPInAppBilling.setComparisonProduct("gem_100,120");
        assertEquals(asList("Bill.comparisonSuccess()"), call(() -> NPInAppBilling.getItemDetails(1, device.activity)));

        NPInAppBilling.setRequestItem("gem_100");
        // 100 against the store's ¥120 is a difference, so comparisonSuccess carries the product's
        // current details.
        NPInAppBilling.setComparisonProduct("gem_100,100");
        List<String> changed = call(() -> NPInAppBilling.getItemDetails(1, device.activity));
        assertTrue(changed.toString(), changed.get(0).startsWith("Bill.comparisonSuccess([{\"description\":\"Gems\","));

        // each comparison uses only the prices set for it; a SKU without a price is a difference
        NPInAppBilling.setRequestItem("pass");
        NPInAppBilling.setComparisonProduct("pass,199");
        assertEquals(asList("Bill.comparisonSuccess()"), call(() -> NPInAppBilling.getItemDetails(1, device.activity)));
        NPInAppBilling.setRequestItem("pass");
        NPInAppBilling.setComparisonProduct("gem_100,120");
        changed = call(() -> NPInAppBilling.getItemDetails(1, device.activity));
        assertTrue(changed.toString(), changed.get(0).startsWith("Bill.comparisonSuccess([{\"description\":\"Season pass\","));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRejected() throws Exception {
        // The store signs with otherKeys while the app holds appKeys' public key, so the signature
        // check fails with 102.
        init(true, otherKeys);
        assertEquals(asList("Bill.purchaseFailed(102)"), purchase("gem_100", true));
        // the inventory leaves out what does not verify
        assertEquals(asList("Bill.retryRequestFinish(201)"), call(() -> NPInAppBilling.retryServerRequest(device.activity)));
    }

    @Test
    public void lostConnectionAndDestroyedHelper() throws Exception {
        init(true, appKeys);
        // getmHelper exposes the IabHelper so the test can call it directly, below the
        // NPInAppBilling entry points.
        IabHelper helper = NPInAppBilling.getInAppBillingController().getmHelper();
        // The first async query is left pending, so the helper refuses a second one with
        // IllegalStateException.
        helper.queryInventoryAsync(false, (result, inv) -> { });
        try {
            helper.queryInventoryAsync(false, (result, inv) -> { });
            fail("a second async operation must be refused");
        } catch (IllegalStateException expected) {
        }
        // The pending query is settled before dispose.
        device.settle(null);

        helper.dispose();
        // Once the helper is disposed, a purchase answers OnCatchNull instead of a purchase
        // result.
        assertEquals(asList("Bill.OnCatchNull()"), purchase("gem_100", true));

        // After purchaseDestroy, an activity result for request code 10001 produces no message at
        // all.
        NPInAppBilling.purchaseDestroy();
        shadowOf(device.activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent());
        assertEquals(emptyList(), device.messages());
    }
}
