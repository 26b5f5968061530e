/*
 * Drives the activity's billing bridge against a fake billing service that UnityHost binds to the
 * activity. One RSA pair is made per class: its public half is the key given to InitBilling, so
 * purchases signed through payWith with its private half verify. Other keys make them fail. Each
 * test checks the replies sent under INIT, for the catalogue, and under PURCHASE, for purchase and
 * check results.
 */
package com.fenrotor.dungeonbreakers;

import android.app.Instrumentation;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends GameTestBase {
	static final String INIT = "BillingManager.InitializeCallback";
	static final String PURCHASE = "BillingManager.PurchaseCallback_Google";
	/**
	 * Shared by every test in the class; a pair from another newKeys() call does not match the key
	 * InitBilling receives.
	 */
	static KeyPair keys = newKeys();
	InAppBillingService billing;

	static KeyPair newKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Products are added to the fake store before InitBilling so that the catalogue query finds
	 * them. skus are joined with "|" to form the list InitBilling takes.
	 */
	void initBilling(String nonConsumables, String... skus) throws Exception {
		start();
		billing = UnityHost.bindBilling(activity);
		for (String sku : skus)
			billing.addProduct(sku, "Title of " + sku, "$0.99");
		// NO_WRAP keeps the encoded key on one line with no line breaks.
		activity.InitBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), String.join("|", skus), nonConsumables);
		await(INIT);
	}

	/** Unity's purchase, and the answer of the store's purchase screen delivered as Android does. */
	void buy(int transID, String sku, String payload) {
		activity.doPurchase(transID, sku, payload);
		Instrumentation.ActivityResult answer = billing.answerPurchaseScreen();
		// The answer is delivered under the request code of the last intent-sender launch, which
		// is the code of the purchase doPurchase started.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
	}

	@Test
	public void catalogueComesInBatchesOfTen() throws Exception {
		// 23 SKUs are expected to come back as batches of 10, 10 and 3.
		String[] skus = new String[23];
		for (int i = 0; i < skus.length; i++)
			skus[i] = "sku" + i;
		initBilling("", skus);
		List<String> batches = await(INIT, 3);
		assertEquals(10, batches.get(0).split("\\|").length);
		assertTrue(batches.get(0).contains("\"productId\":\"sku0\"") && batches.get(0).contains("\"title\":\"Title of sku9\""));
		assertEquals(10, batches.get(1).split("\\|").length);
		assertEquals(3, batches.get(2).split("\\|").length);
		assertTrue(batches.get(2).contains("\"productId\":\"sku22\""));
		// After a pause and idling there are still exactly three INIT replies, so no extra or
		// empty batch follows.
		Thread.sleep(100);
		idle();
		assertEquals(3, replies(INIT).size());
	}

	@Test
	public void withoutTheBillingServicePurchasesFail() throws Exception {
		// Here no billing service is bound and the key is not a real key; the purchase must fail
		// and no INIT reply must be sent.
		start().InitBilling("key", "gem", "");
		idle();
		activity.doPurchase(11, "gem", "tid");
		assertEquals("failed", await(PURCHASE));
		assertTrue(replies(INIT).isEmpty());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		initBilling("", "gem");
		buy(12, "gem", "tid-12");
		assertEquals("failed", await(PURCHASE));
		// The purchase screen was launched with the transaction id 12 as its request code.
		assertEquals(12, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void paidConsumableIsConsumedThenReported() throws Exception {
		initBilling("no_ads", "gem", "no_ads");
		billing.payWith(keys.getPrivate());
		buy(13, "gem", "tid-13");
		String[] reply = await(PURCHASE).split("\\|");
		assertTrue(reply[0].contains("\"productId\":\"gem\"") && reply[0].contains("\"developerPayload\":\"tid-13\""));
		// The second part is the Base64 signature: a 1024-bit RSA signature is 128 bytes, which is
		// 172 Base64 characters.
		assertTrue(reply[1].length() > 100);
		activity.doCheckPurchase("");
		// The gem was consumed before being reported, so a check afterwards finds nothing owned.
		assertEquals("empty", await(PURCHASE, 2).get(1));
	}

	@Test
	public void nonConsumableIsReportedStaysOwnedAndIsRecheckedWhenBoughtAgain() throws Exception {
		initBilling("no_ads", "gem", "no_ads");
		billing.payWith(keys.getPrivate());
		buy(14, "no_ads", "tid-14");
		String purchase = await(PURCHASE);
		assertTrue(purchase.contains("\"productId\":\"no_ads\""));
		activity.doCheckPurchase("no_ads");
		activity.doCheckPurchase("");
		buy(15, "no_ads", "tid-15");
		assertEquals(Arrays.asList(purchase, "empty", purchase, purchase), await(PURCHASE, 4));
	}

	@Test
	public void wrongPayloadOrBadSignatureFails() throws Exception {
		initBilling("", "gem", "gem2");
		// A signature from an unrelated private key must fail verification.
		billing.payWith(newKeys().getPrivate());
		buy(16, "gem", "tid-16");
		assertEquals("failed", await(PURCHASE));

		billing.payWith(keys.getPrivate());
		activity.doPurchase(17, "gem2", "tid-17");
		// The answer made for purchase 17 (gem2, payload tid-17) is delivered under request code
		// 18 while purchase 18 (gem, tid-18) is waiting, and the purchase must fail.
		Instrumentation.ActivityResult answer = billing.answerPurchaseScreen();
		activity.doPurchase(18, "gem", "tid-18");
		shadowOf(activity).callOnActivityResult(18, answer.getResultCode(), answer.getResultData());
		assertEquals("failed", await(PURCHASE, 2).get(1));
	}

	@Test
	public void nothingOwnedChecksEmpty() throws Exception {
		initBilling("", "gem");
		activity.doCheckPurchase("");
		assertEquals("empty", await(PURCHASE));
	}
}
