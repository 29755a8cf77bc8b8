package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;


public class LaunchTest extends FreshApp {

    @Test
    public void firstRunAgreesToTermsThenSecondRunGoesToMain() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent terms = UiWait.nextStarted(splash);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("YES", terms.getStringExtra("needsAgreement"));

        TermsActivity termsActivity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        ((Button) termsActivity.findViewById(R.id.btnAgree)).performClick();
        Intent main = UiWait.nextStarted(termsActivity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewPager pager = (ViewPager) mainActivity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(MainActivity.fragmentProfile);

        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), UiWait.nextStarted(again).getComponent().getClassName());
    }
}
