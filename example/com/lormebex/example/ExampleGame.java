/*
 * Embeds the SDK in a one-screen game. onCreate configures GumpSDK, builds a column of three
 * buttons and only then calls GumpSDK.start. Each button hands one SDK call this activity. Screens
 * the SDK starts for a result report back through onActivityResult, which only prints them.
 */
package com.lormebex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lormebex.sdk.GumpSDK;

/**
 * The game's part: it sets the SDK up, starts the login, offers binding, payment and logout, and
 * prints what comes back.
 */
public class ExampleGame extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes first so the app, channel, server and role values are already on GumpSDK when
        // start is called at the end of onCreate.
        GumpSDK.init("demo-app", "demo-key", "demo-secret", "demo-channel", "server-1", "role-1");
        GumpSDK.facebookAppId = "1234567890";
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Bind mail", v -> GumpSDK.boundMail(this));
        addButton(buttons, "Buy gold", v -> pay());
        addButton(buttons, "Log out", v -> GumpSDK.logout(this, () -> System.out.println("game: logged out")));
        setContentView(buttons);
        GumpSDK.start(this);
    }

    /**
     * Buttons are appended in call order, so Bind mail is child 0, Buy gold child 1 and Log out
     * child 2 of the column; ExampleRun clicks by that index.
     */
    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void pay() {
        Bundle payInfo = new Bundle();
        payInfo.putString("nick", "Hero");
        payInfo.putString("product", "100 gold");
        // The order is described only through these four Bundle keys, and amount goes in as a
        // float, 5.0.
        payInfo.putFloat("amount", 5f);
        payInfo.putString("extraInfo", "order-from-game");
        GumpSDK.pay(this, payInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the finished screen set no intent, so extras are printed only when
        // there is one.
        System.out.println("game: request " + requestCode + (resultCode == RESULT_OK ? " OK " : " not OK ")
                + (data == null ? "" : data.getExtras()));
    }
}
