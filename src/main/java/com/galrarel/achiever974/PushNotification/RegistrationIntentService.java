/*
 * Fetches the current Firebase instance ID token from a background worker and saves it when it has
 * changed. onHandleIntent only starts the asynchronous request. The listener then checks for
 * success, keeps the token in the static field, and compares it with the "FCMtoken" value in the
 * "Setting" preferences before writing anything.
 */
package com.galrarel.achiever974.PushNotification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galrarel.achiever974.activity.Config;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Static, so the last fetched token outlives this service instance; it is written only from
     * the completion listener.
     */
    private static String FCM_token= null;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The token arrives asynchronously, so it is saved in the listener once it is known.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                // On failure nothing is saved, and values stored earlier stay in
                                // place.
                                return;
                            }

                            // Get new Instance ID token
                            FCM_token = task.getResult().getToken();
                            Log.d(TAG, "FCM Registration Token: " + FCM_token);
                            if (FCM_token!=null) {
                                SharedPreferences mSettings = getSharedPreferences("Setting", Context.MODE_PRIVATE);
                                // The comparison reads "FCMtoken" from "Setting", not from the
                                // default preferences used by FirebaseIDService; an unchanged
                                // token causes no writes.
                                if (!FCM_token.equals(mSettings.getString("FCMtoken", ""))) {
                                    mSettings.edit().putString("FCMtoken", FCM_token).apply();
                                    // A changed token updates "FCMtoken", Config.RId and "RId"
                                    // together, so the three stay equal.
                                    Config.RId = FCM_token;
                                    mSettings.edit().putString("RId", Config.RId).apply();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete registration", e);
        }
    }
}
