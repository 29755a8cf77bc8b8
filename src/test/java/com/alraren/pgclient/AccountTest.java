package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

/** Log in, sign up, Facebook and the forgotten password. */
public class AccountTest extends FreshApp {

    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    static LoginCenterActivity login() {
        return Robolectric.buildActivity(LoginCenterActivity.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.notificationText)).getText().toString();
    }

    static void waitForMessage(final Activity activity, final String text) throws Exception {
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return message(activity).equals(text);
            }
        });
    }

    static void waitUntilFinishing(final Activity activity) throws Exception {
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Signs a user up on parse-server, then logs out. */
    static String existingUser(String username, String email) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword("secret");
        user.setEmail(email);
        user.signUp();
        ParseUser.logOut();
        return user.getObjectId();
    }

    static LoginCenterActivity signUpScreen(String username, String email, String password) {
        LoginCenterActivity activity = login();
        activity.findViewById(R.id.signup).performClick();
        type(activity, R.id.username, username);
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.signup).performClick();
        return activity;
    }

    @Test
    public void signUpSwitchesModeAndShowsItsErrors() throws Exception {
        ServicesTest.startMain();
        LoginCenterActivity activity = login();
        assertEquals("Log in to SkinCheck", message(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
        activity.findViewById(R.id.signup).performClick();
        assertEquals("Sign up to SkinCheck", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.passwordForgot).getVisibility());
        activity.findViewById(R.id.login).performClick();
        assertEquals("Log in to SkinCheck", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordForgot).getVisibility());

        assertEquals("Please fill in all fields.", message(signUpScreen("", "x@example.com", "secret")));

        String taken = unique("taken");
        existingUser(taken, taken + "@example.com");
        LoginCenterActivity sameName = signUpScreen(taken, unique("other") + "@example.com", "secret");
        waitForMessage(sameName, "Username " + taken + " is already taken.");
        assertEquals(activity.getResources().getColor(R.color.warningRed), ((TextView) sameName.findViewById(R.id.notificationText)).getCurrentTextColor());
        assertTrue(sameName.findViewById(R.id.signup).isEnabled());
        waitForMessage(signUpScreen(unique("new"), taken + "@example.com", "secret"), taken + "@example.com is already taken.");
        waitForMessage(signUpScreen(unique("new"), "not an address", "secret"), "This email address is not valid.");
    }

    @Test
    public void signUpAndLogInLinkTheInstallationAndClose() throws Exception {
        // Before the main screen has made its profile page, a sign-up moves the pager to it
        MainActivity starting = Robolectric.buildActivity(MainActivity.class).create().get();
        String early = unique("early");
        waitUntilFinishing(signUpScreen(early, early + "@example.com", "secret"));
        assertEquals(2, starting.mViewPager.getCurrentItem());
        ServicesTest.startMain();
        String name = unique("fresh");
        LoginCenterActivity signUp = signUpScreen(name, name + "@example.com", "secret");
        waitUntilFinishing(signUp);
        final String id = ParseUser.getCurrentUser().getObjectId();
        assertEquals(View.VISIBLE, MainActivity.fragmentProfile.getView().findViewById(R.id.profileLayout).getVisibility());
        final String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject found = ParseAdmin.get("installations", "{\"installationId\":\"" + installation + "\"}");
                JSONObject user = found.getJSONArray("results").getJSONObject(0).optJSONObject("user");
                return user != null && id.equals(user.optString("objectId"));
            }
        });
        ParseUser.logOut();

        LoginCenterActivity wrong = login();
        type(wrong, R.id.username, name);
        type(wrong, R.id.password, "not the password");
        wrong.findViewById(R.id.login).performClick();
        waitForMessage(wrong, "Invalid username/password.");
        assertEquals(wrong.getResources().getColor(R.color.warningRed), ((TextView) wrong.findViewById(R.id.notificationText)).getCurrentTextColor());
        assertFalse(wrong.isFinishing());

        type(wrong, R.id.password, "secret");
        wrong.findViewById(R.id.login).performClick();
        waitUntilFinishing(wrong);
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    /** The Facebook log-in screen answers: the profile signs in, or (null) the user cancels. */
    static void facebookAnswers(final Activity activity, String id, String name, String email) throws Exception {
        facebookAnswers(activity, id == null ? null : profile(id, name, email));
    }

    static Intent profile(String id, String name, String email) {
        return new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", email)
                .putExtra("first_name", name.split(" ")[0]).putExtra("gender", "female").putExtra("birthday", "04/12/1990")
                .putExtra("location", "Lisbon, Portugal").putExtra("relationship_status", "Single").putExtra("locale", "en_US");
    }

    static void facebookAnswers(final Activity activity, Intent profile) throws Exception {
        ShadowActivity.IntentForResult request = UiWait.until(new Callable<ShadowActivity.IntentForResult>() {
            public ShadowActivity.IntentForResult call() {
                return shadowOf(activity).getNextStartedActivityForResult();
            }
        });
        assertEquals(ParseFacebookUtils.ACTION_LOGIN, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, profile == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, profile);
    }

    @Test
    public void facebookLogInCancelsSignsInOrLinksTheAccountOfItsEmail() throws Exception {
        ServicesTest.startMain();
        LoginCenterActivity cancelled = login();
        cancelled.findViewById(R.id.profile_FBbutton).performClick();
        assertFalse(cancelled.findViewById(R.id.login).isEnabled());
        facebookAnswers(cancelled, null, null, null);
        UiWait.settle(200);
        assertTrue(cancelled.findViewById(R.id.login).isEnabled());
        assertTrue(cancelled.findViewById(R.id.profile_FBbutton).isEnabled());
        assertNull(ParseUser.getCurrentUser());

        LoginCenterActivity first = login();
        first.findViewById(R.id.profile_FBbutton).performClick();
        String fionaId = unique("fb");
        String fionaEmail = unique("fiona") + "@example.com";
        // Her profile shares no location, birthday or relationship status
        Intent sparse = profile(fionaId, "Fiona Facebook", fionaEmail);
        sparse.removeExtra("location");
        sparse.removeExtra("birthday");
        sparse.removeExtra("relationship_status");
        facebookAnswers(first, sparse);
        waitUntilFinishing(first);
        assertTrue(ParseUser.getCurrentUser().isNew());
        // Her Facebook name, email and picture are saved on the user
        final String fionaPath = "users/" + ParseUser.getCurrentUser().getObjectId();
        JSONObject fiona = UiWait.until(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONObject user = ParseAdmin.get(fionaPath, null);
                return user.has("profileImage") && user.has("email") ? user : null;
            }
        });
        assertEquals("Fiona Facebook", fiona.getString("name"));
        assertEquals(fionaEmail, fiona.getString("email"));
        assertEquals("en_US", fiona.getString("locale"));
        ParseUser.logOut();
        // When she comes back, the profile shows her name
        LoginCenterActivity again = login();
        again.findViewById(R.id.profile_FBbutton).performClick();
        facebookAnswers(again, fionaId, "Fiona Facebook", fionaEmail);
        waitUntilFinishing(again);
        assertEquals("Fiona", ((TextView) MainActivity.fragmentProfile.getView().findViewById(R.id.profileName)).getText().toString());
        ParseUser.logOut();

        String username = unique("owner");
        String email = username + "@example.com";
        String ownerId = existingUser(username, email);
        String facebookId = unique("fb");
        LoginCenterActivity link = login();
        link.findViewById(R.id.profile_FBbutton).performClick();
        facebookAnswers(link, facebookId, "Owner Facebook", email);
        waitForMessage(link, link.getString(R.string.activity_login_reauthUser));
        assertEquals(username, ((TextView) link.findViewById(R.id.username)).getText().toString());
        assertTrue(link.findViewById(R.id.login).isEnabled());

        type(link, R.id.password, "secret");
        link.findViewById(R.id.login).performClick();
        facebookAnswers(link, facebookId, "Owner Facebook", email);
        waitUntilFinishing(link);
        assertEquals(ownerId, ParseUser.getCurrentUser().getObjectId());
        JSONObject owner = ParseAdmin.get("users/" + ownerId, null);
        assertEquals(facebookId, owner.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        assertEquals(0, ParseAdmin.get("users", "{\"authData.facebook.id\":\"" + facebookId + "\",\"objectId\":{\"$ne\":\"" + ownerId + "\"}}").getJSONArray("results").length());
    }

    @Test
    public void forgottenPasswordIsMailedOrFails() throws Exception {
        String username = unique("forgetful");
        final String email = username + "@example.com";
        existingUser(username, email);
        LoginCenterActivity login = login();
        login.findViewById(R.id.passwordForgot).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        LoginCenterPasswordForgot activity = Robolectric.buildActivity(LoginCenterPasswordForgot.class, forgot).setup().get();
        type(activity, R.id.email, email);
        activity.findViewById(R.id.sendButton).performClick();
        waitForMessage(activity, activity.getString(R.string.reset_password_sent));
        File[] mails = new File(System.getProperty("user.dir"), ".services/outbox").listFiles();
        boolean mailed = false;
        for (File mail : mails) {
            mailed |= mail.getName().endsWith(email + ".json");
        }
        assertTrue(mailed);

        type(activity, R.id.email, unique("nobody") + "@example.com");
        activity.findViewById(R.id.sendButton).performClick();
        waitForMessage(activity, activity.getString(R.string.reset_password_fail));
    }
}
