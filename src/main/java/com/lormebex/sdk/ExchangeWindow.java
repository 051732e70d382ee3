/*
 * Shows a downloaded promotion image with a close button, and records the show time in preferences
 * each time it is created. Tapping the image opens the download URL, with the device id appended,
 * and then closes the window. When destroyed, it resumes the SDK start flow for the activity that
 * GumpSDK left in pendingActivity.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;

public class ExchangeWindow extends Activity {

    private ImageView adImage;
    private ImageView closeButton;
    /**
     * GumpSDK sets this before starting the window. It holds the caller whose start flow continues
     * after the window closes.
     */
    public static Activity pendingActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(getApplicationContext(), "ex_win"));
        adImage = (ImageView) findViewById(ResourceHelper.getId(getApplicationContext(), "web"));
        closeButton = (ImageView) findViewById(ResourceHelper.getId(getApplicationContext(), "close"));

        Intent data = getIntent();
        final String bitmap = data.getStringExtra("bitmap");
        final String downUrl = data.getStringExtra("downUrl");
        // The "bitmap" extra is a local file path, and the image is decoded from disk here.
        adImage.setImageBitmap(BitmapFactory.decodeFile(bitmap));
        adImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The device id is joined with "&", so downUrl is expected to already contain a
                // query string.
                i.setData(Uri.parse(downUrl + "&deviceId=" + DeviceUtils.getDeviceId(ExchangeWindow.this)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // register show timestamp
        GumpPreference.getInstance(this).setLastShowTime(System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls GumpSDK.start again for the waiting activity, then clears the field so a later
        // destroy does not repeat it.
        if (pendingActivity != null) {
            GumpSDK.start(pendingActivity);
            pendingActivity = null;
        }
    }
}
