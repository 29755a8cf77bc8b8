package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the app under Robolectric as a tap on the launcher icon does,
 * App, then SplashScreen, follows the screens it opens, agreeing to the terms on a first run, and
 * prints each screen with its visible texts. Not part of the test run (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print(screen);
        while (true) {
            Intent next = UiWait.nextStarted(screen);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            UiWait.settle(3000);
            print(screen);
            if (screen instanceof TermsActivity) {
                System.out.println("-- tapping \"" + ((TextView) screen.findViewById(R.id.btnAgree)).getText() + "\"");
                screen.findViewById(R.id.btnAgree).performClick();
            } else {
                return;
            }
        }
    }

    private static void print(Activity screen) {
        List<String> texts = new ArrayList<String>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
