/*
 * Serves as the base for the SDK's network tasks. onPreExecute shows a loading dialog on the
 * task's context, and onPostExecute cancels it if it is still showing. Subclasses that override
 * onPostExecute must call the base method to dismiss the dialog. They can call checkNetwork from
 * the background thread to skip a request when offline.
 */
package com.lormebex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Used for the dialog, the offline toast and resource lookups, and by subclasses to build
     * their requests.
     */
    Context context;
    ProgressDialog progressDialog = null;

    public ProgressAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Cancelled only while still showing, so a dialog that was already closed another way
            // is left alone.
            progressDialog.cancel();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", ResourceHelper.getString(context, "loading"));
        super.onPreExecute();
    }

    /**
     * Returns false and shows a short toast when there is no connection. Called from
     * doInBackground, so the toast is posted to the main thread.
     */
    protected boolean checkNetwork() {
        boolean connected = DeviceUtils.isNetworkConnected(context);
        if (!connected) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, ResourceHelper.getString(context, "net_error"), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return connected;
    }
}
