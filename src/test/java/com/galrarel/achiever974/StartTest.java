package com.galrarel.achiever974;

import static org.junit.Assert.assertEquals;

import com.galrarel.achiever974.activity.AddStudentActivity;
import com.galrarel.achiever974.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithoutStudentsAndServerOpensAddStudent() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AddStudentActivity.class.getName(), Screens.nextIntent(splash).getComponent().getClassName());
    }
}
