/*
 * Drives the SDK's payment screen end to end under Robolectric: the game activity from SdkTestCase
 * calls GumpSDK.pay, the started PaymentActivity is built from the captured intent, and its pager
 * pages are found as fragments and clicked through. Each test talks to the GameServer that
 * SdkTestCase starts, so prices, order ids and refusals come from that server's fixed gate list
 * and its in-memory order count. The PayPal test also plays the part of PayPal's own screen by
 * feeding results back through the shadow activity. payScreen sets the platform id and user id
 * before calling pay, and only returns once both supported gates have pages.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lormebex.sdk.device.ResourceHelper;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PaymentTest extends SdkTestCase {

    /**
     * Sets platform id 1 and user 1001, then pays for 5 of "gold" with "order-x1" as extraInfo,
     * which the result intents later echo. The wait for two pager pages is needed because the page
     * count is not yet 2 when the activity is built. It is two, not three, because the server's
     * bank gate gets no page.
     */
    private PaymentActivity payScreen() throws Exception {
        GumpPreference.getInstance(game).setPlatformId(1);
        GumpSDK.userId = 1001;
        Bundle payInfo = new Bundle();
        payInfo.putString("nick", "Hero");
        payInfo.putString("product", "gold");
        payInfo.putFloat("amount", 5f);
        payInfo.putString("extraInfo", "order-x1");
        GumpSDK.pay(game, payInfo);
        PaymentActivity pay = launched(PaymentActivity.class, GumpSDK.PAY_REQUEST_CODE);
        ViewPager pager = (ViewPager) view(pay, "pager");
        await(() -> pager.getAdapter().getCount() == 2);
        return pay;
    }

    /** The page's fragment, found where FragmentPagerAdapter tags it. */
    private static View page(PaymentActivity pay, int position) throws Exception {
        // The tag joins the pager's view id and the page position, so position 0 is the MOL page
        // and position 1 the PayPal page on this screen.
        String tag = "android:switcher:" + ResourceHelper.getId(pay, "pager") + ":" + position;
        // findFragmentByTag gives null until the adapter has instantiated that page on a looper
        // turn, so the lookup is retried through await rather than done once.
        await(() -> pay.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return pay.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Searches only inside one page's view, because ids such as "intro" exist on both the MOL and
     * PayPal pages and a search of the whole activity would return the first match.
     */
    private static View find(View page, String id) {
        return page.findViewById(ResourceHelper.getId(page.getContext(), id));
    }

    /**
     * Throws ClassCastException if the named view is not a TextView.
     */
    private static String text(View page, String id) {
        return ((TextView) find(page, id)).getText().toString();
    }

    @Test
    public void payShowsOneTabPerSupportedGate() throws Exception {
        PaymentActivity pay = payScreen();
        // The header line is built from the "nick" put in payScreen's bundle.
        assertEquals("Player: Hero", ((TextView) view(pay, "up_txt")).getText().toString());
        TabHost tabs = (TabHost) pay.findViewById(android.R.id.tabhost);
        // The server sends MOL, PayPal and a bank gate, but only the first two become tabs, which
        // matches Payment.isSupported in RulesTest.
        assertNotNull(shadowOf(tabs).getSpecByTag("MOL"));
        assertNull(shadowOf(tabs).getSpecByTag("Bank"));
        // Picking a tab must move the pager to the same index: tab 1 is PayPal and pager item 1 is
        // its page.
        tabs.setCurrentTab(1);
        assertEquals("PayPal", tabs.getCurrentTabTag());
        ViewPager pager = (ViewPager) view(pay, "pager");
        assertEquals(1, pager.getCurrentItem());
        ((TabPagerAdapter) pager.getAdapter()).addTab("Card", Fragment.class, null, 0);
        ((TabPagerAdapter) pager.getAdapter()).addTab("Bank", Fragment.class, null, 0);
        // Tabs added to the adapter after the screen was built still drive the pager. With four
        // tabs now, index 3 selects pager item 3.
        tabs.setCurrentTab(3);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void payForAQuickAccountOpensTheBindScreen() {
        // With platform id 4, pay opens the bind screen instead of the payment screen, under
        // BOUND_REQUEST_CODE and with action_type 0. The empty bundle shows that no payment
        // details are needed for that redirect.
        GumpPreference.getInstance(game).setPlatformId(4);
        GumpSDK.pay(game, new Bundle());
        ContainerActivity container = launched(ContainerActivity.class, GumpSDK.BOUND_REQUEST_CODE);
        assertEquals(0, container.getIntent().getIntExtra("action_type", -1));
    }

    @Test
    public void molCardPaymentReturnsTheOrder() throws Exception {
        PaymentActivity pay = payScreen();
        View mol = page(pay, 0);
        // Before any channel is picked, the intro lists channel 5's products. The server prices
        // them at 10×5 = 50 and 30×5 = 150 THB, and at rate 2 they give 100 and 300 Gold.
        assertEquals("50.0 THB = 100 Gold\n150.0 THB = 300 Gold", text(mol, "intro"));
        // molpoint switches to channel 4, so the intro becomes 40 THB = 80 Gold and 120 THB = 240
        // Gold, and the serial number field appears.
        find(mol, "molpoint").performClick();
        assertEquals(View.VISIBLE, find(mol, "serial_no").getVisibility());
        assertEquals("40.0 THB = 80 Gold\n120.0 THB = 240 Gold", text(mol, "intro"));
        // truemoney hides the serial field, so molpoint is clicked again before the field is typed
        // into.
        find(mol, "truemoney").performClick();
        assertEquals(View.GONE, find(mol, "serial_no").getVisibility());
        find(mol, "molpoint").performClick();
        ((TextView) find(mol, "serial_no")).setText("SN-1");
        ((TextView) find(mol, "passwd")).setText("1234-5678");
        // The first submit is refused, because the server answers unpaid until
        // acceptMolPayments(true). A refused card creates no server order, so the paid one below
        // is order 1.
        find(mol, "submit").performClick();
        awaitToast(pay, "pay_error");
        server.acceptMolPayments(true);
        find(mol, "submit").performClick();
        // On success the activity finishes itself with the server's code and msg, the new order
        // id, and the extraInfo the game passed to pay.
        await(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals(100000, result.getIntExtra("code", 0));
        assertEquals("paid", result.getStringExtra("msg"));
        assertEquals(1, result.getIntExtra("orderId", 0));
        assertEquals("order-x1", result.getStringExtra("extraInfo"));
        // The order record holds the form fields the SDK posted: the chosen channel, the typed
        // serial, and the server id given to GumpSDK.init.
        assertEquals("molpoint", server.orders.get(0).get("channel"));
        assertEquals("SN-1", server.orders.get(0).get("serialNo"));
        assertEquals("server1", server.orders.get(0).get("serverId"));
    }

    @Test
    public void paypalPaymentReturnsTheConfirmedOrder() throws Exception {
        PaymentActivity pay = payScreen();
        View paypal = page(pay, 1);
        // The four server prices fill choice1 to choice4. The fifth button stays in the layout but
        // is INVISIBLE, since there is no fifth price.
        assertEquals("1.0 USD", text(paypal, "choice1"));
        assertEquals("50 Gold", text(paypal, "intro"));
        assertEquals(View.INVISIBLE, find(paypal, "choice5").getVisibility());
        // Taking choice3 (10 USD) shows 10 × rate 10 = 100 Gold, and typing 3 into amount shows 30
        // Gold the same way.
        find(paypal, "choice3").performClick();
        assertEquals("100 Gold", text(paypal, "intro"));
        ((TextView) find(paypal, "amount")).setText("3");
        assertEquals("30 Gold", text(paypal, "intro"));
        // An amount of 3 is below the gate's minAmount of 5, so paying is blocked with a toast
        // formatted with that minimum.
        find(paypal, "pay").performClick();
        awaitToast(pay, "paypal_amount_hint", 5);
        ((TextView) find(paypal, "amount")).setText("");
        // An emptied amount gives a different toast, paypal_choice_tip, not the minimum hint.
        find(paypal, "pay").performClick();
        awaitToast(pay, "paypal_choice_tip");
        ((TextView) find(paypal, "amount")).setText("7");
        // A valid amount of 7 generates an order on the server (checked below as "7.0") and starts
        // PayPal's PaymentActivity for a result.
        find(paypal, "pay").performClick();
        await(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(com.paypal.android.sdk.payments.PaymentActivity.class.getName(),
                started.intent.getComponent().getClassName());
        PayPalPayment payment = started.intent.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT);
        // The payment's JSON gives the amount with two decimals, while the order form got the
        // float's string "7.0". The item sku is "1", the same number this first order got.
        assertEquals("7.00", payment.toJSONObject().getString("amount"));
        assertEquals("1", payment.toJSONObject().getJSONObject("item_list").getJSONArray("items").getJSONObject(0)
                .getString("sku"));
        assertEquals("7.0", server.orders.get(0).get("amount"));

        // A cancelled PayPal result must leave the screen open for another try. Idling the main
        // looper lets any handling posted by the result run before the check.
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(pay.isFinishing());
        // choice4 is the 19.99 USD price, and this second attempt makes the server's second order.
        find(paypal, "choice4").performClick();
        find(paypal, "pay").performClick();
        await(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        started = shadowOf(pay).getNextStartedActivityForResult();
        payment = started.intent.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT);
        assertEquals("19.99", payment.toJSONObject().getString("amount"));

        Intent data = new Intent().putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirmation(payment));
        // Returning RESULT_OK with a confirmation finishes the screen with order id 2, because the
        // cancelled attempt's order 1 stays in the server's list.
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, data);
        await(pay::isFinishing);
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(2, result.getIntExtra("orderId", 0));
        assertEquals("order-x1", result.getStringExtra("extraInfo"));
    }

    /** What PayPal's screen hands back, built through its parcel form. */
    private static PaymentConfirmation confirmation(PayPalPayment payment) {
        // Writes values in the order this test expects PaymentConfirmation.CREATOR to read them: a
        // leading string, the payment, the proof's class name, and then its five string fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("mock");
        parcel.writeParcelable(payment, 0);
        parcel.writeString("com.paypal.android.sdk.payments.ProofOfPayment");
        for (String field : new String[]{"approved", "PAY-1", "2026-12-15T10:00:00Z", "sale", "TX-1"}) {
            parcel.writeString(field);
        }
        // Rewinds so that createFromParcel reads from the first value written, not from the end.
        parcel.setDataPosition(0);
        PaymentConfirmation confirmation = (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Checks that the proof of payment was read back, so a parcel layout mismatch fails here
        // rather than later in the activity's result handling.
        assertNotNull(confirmation.getProofOfPayment());
        return confirmation;
    }
}
