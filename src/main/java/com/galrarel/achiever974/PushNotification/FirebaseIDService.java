/*
 * Receives each new messaging token from Firebase and, when it differs from the value saved under
 * "FCMtoken" in the default preferences, stores it there, copies it into Config.RId and saves it
 * as "RId" in the "Setting" preferences. A null token is ignored, and any failure while saving is
 * only logged.
 */
package com.galrarel.achiever974.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrarel.achiever974.activity.Config;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseIDService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
        if(token != null) {
            sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if (!token.equals(sharedPref.getString("FCMtoken",""))){
                sharedPref.edit().putString("FCMtoken", token).apply();
                // Each changed token resets the "IsFCMtokenonserver" flag to false; an unchanged
                // token writes nothing, so the flag keeps its earlier value.
                sharedPref.edit().putBoolean("IsFCMtokenonserver", false).apply();
                Config.RId = token;
                SharedPreferences mSettings = getSharedPreferences("Setting", Context.MODE_PRIVATE);
                mSettings.edit().putString("RId", Config.RId).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete registration", e);
        }
    }
}
