/*
 * Turns an incoming data message into a system notification that opens an activity of this app
 * chosen by the payload. onMessageReceived reads the required keys message, title, schoolId,
 * studentId, sectionId, classId and activityName, plus the optional url and tab, and passes them
 * to sendNotification. sendNotification builds the launch intent, makes sure the notification
 * channel exists on Android 8 and later, and posts the notification.
 */
package com.galrarel.achiever974.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.galrarel.achiever974.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try{
            // Messages with an empty data map are ignored; only the data payload drives a
            // notification.
            if (remoteMessage.getData().size() > 0) {
                Log.d("MSG", "From: " + remoteMessage.getFrom());
                Log.d("MSG", "Message data payload: " + remoteMessage.getData());
                Map<String, String> messagedata = remoteMessage.getData();
                JSONObject jsondata= new JSONObject(messagedata);
                // getString throws JSONException when any of these required keys is missing, and
                // the catch below only prints it, so no notification is shown.
                String notificationbody= jsondata.getString("message");
                String notificationtitle=jsondata.getString("title");
                String schoolid=jsondata.getString("schoolId");
                String studentid=jsondata.getString("studentId");
                String sectionid=jsondata.getString("sectionId");
                String classid=jsondata.getString("classId");
                String screen=jsondata.getString("activityName");
                String url = "";
                if(jsondata.has("url")){
                    url =jsondata.getString("url");
                }
                int tab = 0;
                if(jsondata.has("tab")){
                    // tab arrives as a string; a non-numeric value such as "x" throws
                    // NumberFormatException, which is caught below and also drops the
                    // notification.
                    tab = Integer.parseInt(jsondata.getString("tab"));
                }
                sendNotification(notificationtitle,notificationbody,studentid,screen,tab,sectionid,classid,schoolid,url);
            }

        }catch (NullPointerException e) {
                        e.printStackTrace();
        }catch (Exception e) {
                        e.printStackTrace();
        }
    }


    private void sendNotification(String notificationTitle, String notificationBody, String studentid, String screen, int tab,
            String sectionid, String classid, String schoolid, String url) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The class name is the package name with activityName appended directly, so activityName
        // must begin with its own separator, e.g. ".activity.StudentList" gives
        // "com.galrarel.achiever974.activity.StudentList".
        ComponentName componentName = new ComponentName("com.galrarel.achiever974","com.galrarel.achiever974"+screen);
        intent.setComponent(componentName);
        intent.putExtra("isNotification", true);
        intent.putExtra("schoolId", schoolid);
        intent.putExtra("studentId", studentid);
        intent.putExtra("sectionId", sectionid);
        intent.putExtra("classId", classid);
        intent.putExtra("activityName", screen);
        intent.putExtra("tab", tab);
        intent.putExtra("url", url);
        // The request code is the low 8 bits of the current time, 0 to 255 (e.g. 1000 ms gives
        // 1000 & 255 = 232), so notifications a multiple of 256 ms apart share a code, and
        // FLAG_UPDATE_CURRENT then gives the older pending intent the newer extras.
        int requestCode = (int) (System.currentTimeMillis() & 0xff);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the builder refers to its id; below Android 8 there
            // are no channels and NotificationCompat does not use the id.
            createNotificationChannel(notificationManager);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The same channel id is registered again here with default importance; registering an
            // existing id does not change its importance.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), importance);
            notificationManager.createNotificationChannel(notificationChannel);
            // The id is always 0, so each new notification replaces the one still shown instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        // The channel is built with high importance but lowered to default before it is
        // registered, and its lock-screen visibility is public.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
