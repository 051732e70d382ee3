/*
 * Drives ExampleGame end to end under Robolectric against a locally started GameServer. next
 * builds whichever activity the game last started for a result, runs pending main-looper work and
 * prints the screen with its fragments. run logs in through the quick-account button, waits for
 * the login screen to finish and feeds its result back to the game. It then clicks the game's
 * second button and shows the screen that opens. The server is stopped in finally even when a step
 * throws.
 */
package com.lormebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example game under Robolectric with the server stand-in up: the game starts, the
 * player takes a quick account, then taps Buy gold. Each screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start();
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            FragmentActivity login = next(game);
            login.findViewById(com.lormebex.sdk.R.id.quick).performClick();
            // Pumps the main looper up to 1000 times with a 10 ms sleep each, about ten seconds in
            // all, because the login answer arrives asynchronously; the run goes on even if login
            // has not finished by then.
            for (int i = 0; i < 1000 && !login.isFinishing(); i++) {
                idle();
            }
            // Robolectric does not pass a finished activity's result to its caller on its own, so
            // it is handed over here, which makes the game's onActivityResult print it.
            shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                    shadowOf(login).getResultIntent());
            ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
            // "Buy gold": a quick account is offered the bind screen first
            ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
            next(game);
        } finally {
            server.stop();
        }
    }

    /**
     * The sleep gives background work time to post its callbacks before the next idle runs them.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Builds the screen the game was asked to open and prints it. */
    private static FragmentActivity next(Activity game) throws Exception {
        // Takes and removes the newest start-for-result request, so each call consumes one; the
        // class to build comes from the intent's component name.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Class<?> type = Class.forName(started.intent.getComponent().getClassName());
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(type.asSubclass(Activity.class),
                started.intent).setup().get();
        idle();
        print(screen);
        return screen;
    }

    private static void print(FragmentActivity screen) {
        StringBuilder shown = new StringBuilder("screen: " + screen.getClass().getSimpleName());
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            shown.append(' ').append(fragment.getClass().getSimpleName());
        }
        System.out.println(shown);
    }
}
