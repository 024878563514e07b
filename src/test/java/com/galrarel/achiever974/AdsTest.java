package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galrarel.achiever974.activity.AdsActivity;
import com.galrarel.achiever974.activity.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends ServerTestBase {

    private static String file(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void countedEventsShowTheStudentsAdsInTurnAndTrackThem() {
        HomeActivity home = openHome("A1001", "pass1001");
        View next = page(home, 0).findViewById(R.id.button_next);

        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        Screens.settle();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        next.performClick();
        Intent ad = Screens.nextIntent(home);
        assertEquals(AdsActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("ad-books.png", file(ad.getStringExtra("Url")));
        Screens.idleUntil(() -> server.records("AppAdtracker").size() == 1);
        JsonObject tracked = server.records("AppAdtracker").get(0);
        assertEquals("1", tracked.get("adid").getAsString());
        assertEquals("2", tracked.get("TYPE").getAsString());

        AdsActivity adScreen = (AdsActivity) Screens.start(ad);
        View webView = adScreen.findViewById(R.id.webView);
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("https://www.example.com/books", Screens.nextIntent(adScreen).getDataString());
        adScreen.findViewById(R.id.imageView_cross).performClick();
        assertTrue(adScreen.isFinishing());

        // The first ad's "next" is 2: the third event after it shows the second ad.
        next.performClick();
        next.performClick();
        Screens.settle();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        next.performClick();
        assertEquals("ad-uniforms.png", file(Screens.nextIntent(home).getStringExtra("Url")));
    }
}
