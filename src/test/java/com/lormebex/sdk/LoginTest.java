/*
 * Exercises the login flows end to end. Each test seeds state through GumpPreference, the server's
 * registered accounts or a Facebook Session, starts the SDK on the test's game activity and drives
 * the launched ContainerActivity by view names. Success is judged from the finishing activity's
 * result intent and the stored preferences, failure from toasts and screens that stay open. Login
 * types asserted are 1 for mail, 2 for Facebook and 4 for a quick account.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.fragment.BindFragment;
import com.lormebex.sdk.fragment.LoginFragment;
import com.lormebex.sdk.fragment.RegisterFragment;
import com.lormebex.sdk.net.api.ApiRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends SdkTestCase {

    private ContainerActivity loginForm() {
        // Every call starts the SDK again and takes the activity launched for LOGIN_REQUEST_CODE,
        // so a test can open a second form after changing state.
        GumpSDK.start(game);
        return launched(ContainerActivity.class, GumpSDK.LOGIN_REQUEST_CODE);
    }

    private static Fragment shown(ContainerActivity container) {
        // The fragment in the view named container is the screen the player sees.
        return container.getSupportFragmentManager().findFragmentById(ResourceHelper.getId(container, "container"));
    }

    private void assertLoggedIn(Activity activity, int accountType) throws Exception {
        // The login answer arrives asynchronously, so the result is read only once the activity is
        // finishing.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A userId above 1000 and a non-empty session key show the intent carries a session from
        // the server.
        assertTrue(result.getIntExtra("userId", 0) > 1000);
        assertEquals(accountType, result.getIntExtra("accountType", 0));
        assertFalse(result.getStringExtra("sessionKey").isEmpty());
    }

    /** Stores a login as a finished login leaves it, with the promotion already seen today. */
    private GumpPreference store(int type, String account, String password) {
        GumpPreference preference = GumpPreference.getInstance(game);
        preference.setPlatformId(type);
        preference.setAccount(account);
        preference.setPassword(password);
        // Setting the show time to now keeps the promotion, which waits 24 hours, out of the way;
        // the promotion test overrides it with 0.
        preference.setLastShowTime(System.currentTimeMillis());
        return preference;
    }

    private String quickAccount() {
        // Creates a quick account for this device straight through the API and returns its
        // password; the account is the device id, matching what a quick login stores.
        return ApiRequest.create(game).path("/v1/user/quick_reg.do")
                .param("deviceId", DeviceUtils.getDeviceId(game)).execute().getData()
                .getJsonObject("data").getString("passwd");
    }

    @Test
    public void newPlayerGetsTheLoginForm() {
        ContainerActivity container = loginForm();
        // With nothing stored the form shows with back hidden (INVISIBLE, still taking space) and
        // cancel shown.
        assertTrue(shown(container) instanceof LoginFragment);
        assertEquals(View.INVISIBLE, view(container, "btn_back").getVisibility());
        assertEquals(View.VISIBLE, view(container, "btn_cancel").getVisibility());
    }

    @Test
    public void emailLoginChecksTheFieldsBeforeAnyRequest() throws Exception {
        ContainerActivity container = loginForm();
        // Each row is username, password and the expected toast key: a short name, a non-mail
        // name, and passwords of 5 and 21 characters.
        String[][] cases = {{"ab", "secret1", "illegal_uname_tip"}, {"not-a-mail", "secret1", "invalid_email"},
                {"a@b.com", "12345", "illegal_pwd_tip"}, {"a@b.com", "123456789012345678901", "illegal_pwd_tip"}};
        for (String[] c : cases) {
            type(container, "username", c[0]);
            type(container, "password", c[1]);
            click(container, "login");
            awaitToast(container, c[2]);
        }
        // No account was created, so every rejection happened before the server.
        assertTrue(server.accounts.isEmpty());
    }

    @Test
    public void emailLoginShowsServerErrorsThenReturnsTheSession() throws Exception {
        // One form serves three attempts in a row: an unknown mail, a wrong password, then the
        // right one.
        register("player@mail.com", "secret1");
        ContainerActivity container = loginForm();
        type(container, "username", "nobody@mail.com");
        type(container, "password", "secret1");
        click(container, "login");
        awaitToast(container, "illegal_user_not_exist");
        type(container, "username", "player@mail.com");
        type(container, "password", "wrong-secret");
        click(container, "login");
        awaitToast(container, "illegal_pwd_invalid");
        type(container, "password", "secret1");
        click(container, "login");
        assertLoggedIn(container, 1);
        // A mail login stores type 1 and the account and password as typed.
        GumpPreference preference = GumpPreference.getInstance(game);
        assertEquals(1, preference.getLoginType());
        assertEquals("player@mail.com", preference.getAccount());
        assertEquals("secret1", preference.getPassword());
    }

    @Test
    public void quickAccountLogsInAsADeviceAccount() throws Exception {
        // With the phone-state permission refused, the stored account is still whatever
        // DeviceUtils.getDeviceId returns.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        ContainerActivity container = loginForm();
        click(container, "quick");
        assertLoggedIn(container, 4);
        assertEquals(4, GumpPreference.getInstance(game).getLoginType());
        assertNotNull(GumpPreference.getInstance(game).getAccount());
        assertEquals(DeviceUtils.getDeviceId(game), GumpPreference.getInstance(game).getAccount());
    }

    @Test
    public void facebookSessionLogsInWithItsToken() throws Exception {
        ContainerActivity container = loginForm();
        // Opening the active session from outside the form is enough for the type-2 login with its
        // token.
        Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("fb-token", null, null, null, null), null);
        assertLoggedIn(container, 2);
        // The server keys the Facebook account as fb: plus the token.
        assertTrue(server.accounts.containsKey("fb:fb-token"));
    }

    @Test
    public void refusedFacebookLoginClosesTheSession() throws Exception {
        ContainerActivity container = loginForm();
        // With the server down before the session opens, the login cannot succeed; the session
        // ends closed and the form stays open.
        server.stop();
        Session session = Session.getActiveSession();
        session.open(AccessToken.createFromExistingAccessToken("fb-token", null, null, null, null), null);
        await(session::isClosed);
        assertFalse(container.isFinishing());
    }

    @Test
    public void signUpMakesAMailAccountAndLogsIn() throws Exception {
        register("taken@mail.com", "secret1");
        ContainerActivity container = loginForm();
        // sign_up swaps in RegisterFragment and shows back, unlike the login form.
        click(container, "sign_up");
        assertTrue(shown(container) instanceof RegisterFragment);
        assertEquals(View.VISIBLE, view(container, "btn_back").getVisibility());
        type(container, "username", "taken@mail.com");
        type(container, "pwd", "secret2");
        click(container, "register");
        awaitToast(container, "illegal_user_exist");
        // Only the mail changes; the password field still holds secret2 from the refused attempt.
        type(container, "username", "new@mail.com");
        click(container, "register");
        assertLoggedIn(container, 1);
        assertEquals("new@mail.com", GumpPreference.getInstance(game).getAccount());
    }

    @Test
    public void startLogsAStoredMailAccountInAgain() throws Exception {
        register("player@mail.com", "secret1");
        // A stored mail login that the server accepts finishes the form with no input at all.
        store(1, "player@mail.com", "secret1");
        assertLoggedIn(loginForm(), 1);
    }

    @Test
    public void startLogsAStoredQuickAccountInThenOffersBinding() throws Exception {
        store(4, DeviceUtils.getDeviceId(game), quickAccount());
        ContainerActivity container = loginForm();
        await(() -> shown(container) instanceof BindFragment);
        // A quick-account relogin sets RESULT_OK yet keeps the container open on BindFragment, so
        // the game gets its result only after the bind screen is left.
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        assertFalse(container.isFinishing());
    }

    @Test
    public void failedReloginShowsTheLoginForm() throws Exception {
        register("player@mail.com", "secret1");
        // The stored password no longer matches, so relogin fails and the form is shown instead of
        // finishing.
        store(1, "player@mail.com", "changed-elsewhere");
        ContainerActivity container = loginForm();
        await(() -> shown(container) instanceof LoginFragment);
        assertFalse(container.isFinishing());
        // Second case: relogin cannot reach the server at all, and the form is shown again.
        server.stop();
        ContainerActivity offline = loginForm();
        await(() -> shown(offline) instanceof LoginFragment);
    }

    @Test
    public void bindMovesTheQuickAccountToAMail() throws Exception {
        register("taken@mail.com", "secret1");
        store(4, DeviceUtils.getDeviceId(game), quickAccount());
        // The device's Google account prefills the username field, as the assertion below checks.
        shadowOf(AccountManager.get(game)).addAccount(new Account("taken@mail.com", "com.google"));
        GumpSDK.userId = 0; // a fresh run of the game: no login yet
        GumpSDK.boundMail(game);
        ContainerActivity container = launched(ContainerActivity.class, GumpSDK.BOUND_REQUEST_CODE);
        assertEquals("taken@mail.com", ((TextView) view(container, "username")).getText().toString());
        type(container, "pwd", "secret2");
        click(container, "bind");
        awaitToast(container, "illegal_user_exist");
        type(container, "username", "bound@mail.com");
        // Same form, new mail; the typed password secret2 carries over.
        click(container, "bind");
        assertLoggedIn(container, 1);
        // Binding sets GumpSDK.userId from 0 to the userId the result carries.
        assertEquals(shadowOf(container).getResultIntent().getIntExtra("userId", 0), GumpSDK.userId);
        // Binding turns the stored login into a mail login with the new address.
        assertEquals(1, GumpPreference.getInstance(game).getLoginType());
        assertEquals("bound@mail.com", GumpPreference.getInstance(game).getAccount());
    }

    @Test
    public void bindIsOnlyForQuickAccounts() {
        store(1, "player@mail.com", "secret1");
        GumpSDK.boundMail(game);
        // A stored login of type 1 starts no screen at all.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void promotionIsShownOnceThenReloginFollows() throws Exception {
        register("player@mail.com", "secret1");
        // Show time 0 puts the 24-hour interval long in the past, so start shows the promotion
        // first.
        store(1, "player@mail.com", "secret1").setLastShowTime(0);
        GumpSDK.start(game);
        // The promotion is started without a result request, so it is read with peek and
        // getNextStartedActivity rather than through launched.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(ExchangeWindow.class.getName(), shown.getComponent().getClassName());
        ActivityController<ExchangeWindow> controller = Robolectric.buildActivity(ExchangeWindow.class, shown).setup();
        ExchangeWindow window = controller.get();
        assertTrue(((ImageView) view(window, "web")).getDrawable() != null);
        // Clicking web opens the download address with appId and deviceId and finishes the window.
        click(window, "web");
        assertEquals(gameserver.GameServer.BASE_URL + "/download?appId=app1&deviceId=" + DeviceUtils.getDeviceId(game),
                shadowOf(window).getNextStartedActivity().getDataString());
        assertTrue(window.isFinishing());
        // The window is torn down before the login screen is looked for, and that screen then logs
        // in.
        controller.pause().stop().destroy();
        ContainerActivity container = launched(ContainerActivity.class, GumpSDK.LOGIN_REQUEST_CODE);
        assertLoggedIn(container, 1);
    }

    @Test
    public void logoutForgetsTheLoginAndShowsTheForm() {
        store(1, "player@mail.com", "secret1");
        Session session = new Session.Builder(game).setApplicationId(GumpSDK.facebookAppId).build();
        Session.setActiveSession(session);
        session.open(AccessToken.createFromExistingAccessToken("fb-token", null, null, null, null), null);
        final boolean[] called = {false};
        // The flag is checked right after logout returns, so logout runs the callback
        // synchronously.
        GumpSDK.logout(game, () -> called[0] = true);
        assertTrue(called[0]);
        // Logout closes the Facebook session and clears type and account; the login screen started
        // next for LOGIN_REQUEST_CODE shows the form.
        assertTrue(session.isClosed());
        assertEquals(-1, GumpPreference.getInstance(game).getLoginType());
        assertNull(GumpPreference.getInstance(game).getAccount());
        assertTrue(shown(launched(ContainerActivity.class, GumpSDK.LOGIN_REQUEST_CODE)) instanceof LoginFragment);
    }

    @Test
    public void offlineShowsTheNetworkErrorToast() throws Exception {
        ContainerActivity container = loginForm();
        // The network goes away only after the form is up, so the failure is met when quick is
        // clicked: a net_error toast and no finishing.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(container, "quick");
        awaitToast(container, "net_error");
        assertFalse(container.isFinishing());
    }
}
