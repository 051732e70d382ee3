/*
 * Checks SDK rules that need no screen or server. It covers how ResponseParser turns server JSON
 * into Payment and MolPayment beans, that a MolPayment keeps its data through a Parcel, and how
 * GumpPreference decides isLoggedIn from the stored account, password and last show time. It runs
 * under Robolectric directly, not through SdkTestCase, so no GameServer is started.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lormebex.sdk.bean.MolPayment;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.parser.ResponseParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Wraps org.json's parser in the SDK's JsonObject, the type that ResponseParser takes.
     */
    private static JsonObject json(String text) throws Exception {
        return new JsonObject(new JSONObject(text));
    }

    @Test
    public void paymentsAreParsedOnlyFromASuccessfulAnswer() throws Exception {
        // An answer with code 100020 yields null rather than an empty list.
        assertNull(ResponseParser.parsePayments(json("{\"code\":100020}")));
        List<Payment> payments = ResponseParser.parsePayments(json("{\"code\":100000,\"data\":{\"pay\":["
                + "{\"payGateId\":1,\"currency\":\"THB\",\"molDetail\":{\"4\":[],\"5\":[{\"id\":1,\"itemName\":\"Gold\","
                + "\"exchangePrice\":20,\"price\":10}],\"6\":[]}},"
                + "{\"payGateId\":2,\"rate\":10,\"itemName\":\"Gold\",\"minAmount\":5}]}}"));
        // Channel 5's one product gives price 10 as the float 10.0, then the currency, then
        // exchangePrice 20 and the item name. Channels with empty lists give an empty intro.
        assertEquals("10.0 THB = 20 Gold", ((MolPayment) payments.get(0)).getTwelveCallIntro());
        assertEquals("", ((MolPayment) payments.get(0)).getZestIntro());
        assertEquals("", ((MolPayment) payments.get(0)).getTrueMoneyIntro());
        Payment paypal = payments.get(1);
        // This PayPal gate has no price array, so products stays null. describeAmount multiplies
        // by rate 10, so 7 gives 70 Gold.
        assertEquals(5, paypal.minAmount);
        assertNull(paypal.products);
        assertEquals("70 Gold", paypal.describeAmount(7));
        // Gate 3, the bank gate the server also sends, is not supported.
        assertTrue(Payment.isSupported(1) && Payment.isSupported(2) && !Payment.isSupported(3));
    }

    @Test
    public void aMolPaymentSurvivesTheParcel() throws Exception {
        MolPayment mol = (MolPayment) ResponseParser.parseMolPayment(json("{\"payGateId\":1,\"currency\":\"THB\","
                + "\"molDetail\":{\"4\":[{\"id\":1,\"itemName\":\"Gold\",\"exchangePrice\":20,\"price\":10}],"
                + "\"5\":[],\"6\":[],\"7\":[]}}"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(mol, 0);
        parcel.setDataPosition(0);
        // Reading back through Payment's class loader still yields a MolPayment, so the parcel
        // keeps the subclass as well as its fields.
        Payment back = parcel.readParcelable(Payment.class.getClassLoader());
        parcel.recycle();
        assertEquals(mol.getMolPointIntro(), ((MolPayment) back).getMolPointIntro());
        assertEquals(1, back.payGateId);
    }

    @Test
    public void thePromotionComesBackAfterADay() {
        GumpPreference preference = GumpPreference.getInstance(RuntimeEnvironment.getApplication());
        preference.setAccount("player@mail.com");
        // An account alone is not enough, because isLoggedIn needs a password too.
        assertFalse(preference.isLoggedIn());
        preference.setPassword("secret1");
        assertTrue(preference.isLoggedIn());
        // A last show time 23 hours back makes isLoggedIn false, and 25 hours back makes it true
        // again, so the cut-off lies between the two.
        preference.setLastShowTime(System.currentTimeMillis() - 23 * 3600 * 1000L);
        assertFalse(preference.isLoggedIn());
        preference.setLastShowTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertTrue(preference.isLoggedIn());
        // clearAccount also resets the login type to -1.
        preference.clearAccount();
        assertFalse(preference.isLoggedIn());
        assertEquals(-1, preference.getLoginType());
    }
}
