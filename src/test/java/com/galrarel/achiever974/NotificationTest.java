/*
 * Robolectric tests of push notifications and of the splash screen's routing. A data message
 * handed to the messaging service must post one notification whose tap opens the named screen. A
 * new token must be stored and sent at app start. The splash must send a notification's link or
 * screen name to a browser, to a web screen, to the named activity on its tab, or elsewhere.
 * receive builds the service and reads back what NotificationManager holds, and splashWith starts
 * the splash with the extras a notification carries.
 */
package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.galrarel.achiever974.PushNotification.FirebaseIDService;
import com.galrarel.achiever974.PushNotification.MyFirebaseMessagingService;
import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.HomeActivity;
import com.galrarel.achiever974.activity.SplashActivity;
import com.galrarel.achiever974.activity.StudentList;
import com.galrarel.achiever974.activity.WebActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends ServerTestBase {

    /**
     * A complete data message. Removing classId alone is enough to make the service post nothing.
     */
    private static Map<String, String> message() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Sports day is on Friday.");
        data.put("title", "Circular");
        data.put("schoolId", "gvs974");
        data.put("studentId", "101");
        data.put("sectionId", "1");
        data.put("classId", "5");
        data.put("activityName", ".activity.HomeActivity");
        data.put("tab", "7");
        return data;
    }

    private static List<Notification> receive(Map<String, String> data) {
        // setupService runs the service's creation as the platform would, before the message is
        // handed to it.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("school@fcm.googleapis.com").setData(data).build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read from the shadow, which returns the notifications posted so far in this test.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void dataMessagePostsANotificationThatOpensItsScreen() {
        List<Notification> posted = receive(message());
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Circular", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sports day is on Friday.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the app's default channel string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The pending intent's saved intent is what a tap opens. '.activity.HomeActivity' resolves
        // against the app package to the full class name, and the tab '7' arrives as the int 7.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.galrarel.achiever974.activity.HomeActivity", open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("tab", 0));
        assertEquals("101", open.getStringExtra("studentId"));
    }

    @Test
    public void messageMissingAKeyPostsNothing() {
        Map<String, String> data = message();
        data.remove("classId");
        assertTrue(receive(data).isEmpty());
    }

    @Test
    public void newTokenIsStoredAndSentAsRegidOnlyWhenItChanges() {
        FirebaseIDService service = Robolectric.setupService(FirebaseIDService.class);
        // A new token is saved as FCMtoken, flagged as not yet on the server, and copied to the
        // Setting preferences under RId.
        service.onNewToken("token-1");
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(service);
        assertEquals("token-1", defaults.getString("FCMtoken", ""));
        assertFalse(defaults.getBoolean("IsFCMtokenonserver", true));
        assertEquals("token-1", service.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("RId", ""));

        // Starting the app sends AppInit, and its latest record's regid must be the stored token.
        startApp();
        List<JsonObject> inits = server.records("AppInit");
        assertEquals("token-1", inits.get(inits.size() - 1).get("regid").getAsString());

        // With the flag set and Config.RId changed, handing over the same token again must leave
        // both untouched.
        defaults.edit().putBoolean("IsFCMtokenonserver", true).commit();
        Config.RId = "sent";
        service.onNewToken("token-1");
        assertTrue(defaults.getBoolean("IsFCMtokenonserver", false));
        assertEquals("sent", Config.RId);
    }

    private static SplashActivity splashWith(String activityName, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("url", url);
        // tab is passed as the string "3", and the tests read it back as the int 3.
        intent.putExtra("tab", "3");
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void notificationLinksOpenInABrowserOrInTheApp() {
        // ExternalBrowser turns the url into a plain ACTION_VIEW intent with that address as its
        // data.
        Intent external = Screens.nextIntent(splashWith("ExternalBrowser", "https://www.example.com/Sports"));
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.example.com/Sports", external.getDataString());

        // InternalBrowser opens WebActivity and passes the address as the Url extra.
        Intent internal = Screens.nextIntent(splashWith("InternalBrowser", "https://www.example.com/Sports"));
        assertEquals(WebActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://www.example.com/Sports", internal.getStringExtra("Url"));

        // A link that is not http or https does not go to WebActivity, and the splash starts
        // AddStudentActivity instead.
        Intent notWeb = Screens.nextIntent(splashWith("InternalBrowser", "ftp://www.example.com/sports"));
        assertEquals(AddStudentActivity.class.getName(), notWeb.getComponent().getClassName());
    }

    @Test
    public void notificationOpensTheNamedScreenOnItsTab() {
        // With an account signed in, the splash opens the screen named by activityName and passes
        // the tab on as an int.
        openHome("A1001", "pass1001");
        Intent intent = Screens.nextIntent(splashWith(".activity.HomeActivity", ""));
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("tab", 0));
        HomeActivity home = (HomeActivity) Screens.start(intent);
        // The home pager opens on the page given by the tab extra.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());

        // A screen this app doesn't have leads to the student list instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent landing = Screens.nextIntent(splashWith(".activity.NoSuchActivity", ""));
        assertEquals(StudentList.class.getName(), landing.getComponent().getClassName());
    }
}
