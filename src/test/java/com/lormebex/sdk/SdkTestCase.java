/*
 * Base class for the screen tests. Before each test it starts GameServer on its fixed local port,
 * initialises GumpSDK and builds a plain Activity as the game; after each test it stops the server
 * and clears static state. The helpers drive the UI synchronously on the Robolectric main looper.
 * await polls a condition while idling the looper, launched turns the game's next started intent
 * into a live activity, and awaitToast matches the latest toast against a resource string.
 * Subclasses use them in that order: act on game, call launched, then use view, click or await on
 * the new activity.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.net.api.ApiRequest;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The game's side of every test: a plain activity that calls GumpSDK, with the server stand-in up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected GameServer server;
    protected Activity game;

    @Before
    public void startGame() throws Exception {
        server = GameServer.start();
        // The fifth argument, "server1", is the value that payment orders carry as serverId.
        GumpSDK.init("app1", "key1", "secret1", "channel1", "server1", "role1");
        GumpSDK.facebookAppId = "1234567890";
        // setup takes the activity through create, start and resume, so it can start other
        // activities for a result.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // GameServer.start binds port 8765 every time, so each test has to release it here.
        server.stop();
        // Both are static fields, so without clearing them a Facebook session and a broadcast
        // manager would carry over into the next test.
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs anything posted to the main looper, so the condition sees its
            // effects. The condition is also checked once more before the deadline assert, so a
            // last-moment success still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeping lets work on other threads, such as network calls, move on between checks.
            Thread.sleep(10);
        }
    }

    /** Builds the activity the game was asked to start, checking its request code. */
    protected <T extends Activity> T launched(Class<T> type, int requestCode) {
        // Takes, rather than peeks, the next started intent, so each call consumes one. If the
        // game started nothing, next is null and this line throws.
        ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // The activity is built from the very intent captured, so its extras are the ones the SDK
        // put there.
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    protected static View view(Activity activity, String id) {
        // Views are looked up by resource name through ResourceHelper, because the tests refer to
        // them only by name.
        return activity.findViewById(ResourceHelper.getId(activity, id));
    }

    protected static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // Idling after the click runs anything the click posted to the main looper. Work on other
        // threads still needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with the text of the named string. */
    protected static void awaitToast(Activity activity, String name, Object... formatArgs) throws Exception {
        // Formats the named string with formatArgs, so paypal_amount_hint with 5 gives the text
        // for a minimum of 5. Only the latest toast is compared, so an earlier matching toast that
        // has since been replaced does not count.
        final String text = activity.getString(ResourceHelper.getStringId(activity, name), formatArgs);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Makes an account on the server through the SDK's own request. */
    protected void register(String mail, String password) {
        // The request runs through execute on the test thread. The server answers 100011 if the
        // mail already has an account, which fails this assert.
        assertEquals(100000, ApiRequest.create(game).path("/v1/user/register.do")
                .param("email", mail).param("passwd", password).execute().getData().getInt("code"));
    }
}
