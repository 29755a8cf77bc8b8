/*
 * Walks the start-up path. Each screen is built from the intent the previous one started, read
 * through UiWait.nextStarted, so the tests follow SplashScreen, then TermsActivity, then
 * MainActivity in the order the app chooses. Further tests cover the no-network dialog on launch
 * and the two modes of the terms screen.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and terms. */
public class LaunchTest extends FreshApp {

    /**
     * A first run goes to terms with needsAgreement "YES". Agreeing opens MainActivity, with four
     * pager pages and the static fragmentProfile set. A second SplashScreen in the same test goes
     * straight to MainActivity, so the agreement is remembered.
     */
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

    @Test
    public void offlineLaunchOffersToTryAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the splash shows "Network error!". Its neutral button starts
        // SplashScreen again and finishes the current one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Network error!", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(SplashScreen.class.getName(), UiWait.nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * With "YES", Disagree swaps in the must-agree text and neither starts a screen nor finishes.
     * With "NO", both buttons are gone and the normal info text shows.
     */
    @Test
    public void termsMustBeAgreedOnlyWhenAsked() throws Exception {
        TermsActivity asked = Robolectric.buildActivity(TermsActivity.class, new Intent().putExtra("needsAgreement", "YES")).setup().get();
        asked.findViewById(R.id.btnDisagree).performClick();
        UiWait.settle(200);
        assertEquals(asked.getString(R.string.activity_terms_mustAgreeText), Screen.text(asked.getWindow().getDecorView(), R.id.infoText));
        assertNull(shadowOf(asked).getNextStartedActivity());
        assertFalse(asked.isFinishing());

        TermsActivity shown = Robolectric.buildActivity(TermsActivity.class, new Intent().putExtra("needsAgreement", "NO")).setup().get();
        assertEquals(shown.getString(R.string.activity_terms_infoText), Screen.text(shown.getWindow().getDecorView(), R.id.infoText));
        assertEquals(View.GONE, shown.findViewById(R.id.btnAgree).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btnDisagree).getVisibility());
    }
}
