package com.galrarel.achiever974.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one progress dialog at a time while a screen waits for the server.
 */
public class ProgressDialogClass {

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
