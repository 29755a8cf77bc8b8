/*
 * Stand-in for Facebook sign-in through Parse (a sign-in service that can't be had here). A log-in
 * or link opens the Facebook log-in screen for a result, as the real one does; the result that comes
 * back through onActivityResult is the user's answer: RESULT_OK with the Facebook profile's fields
 * as extras ("id", "name", "email", ...) signs in (or links) on parse-server with authData
 * "facebook", anything else is a cancel. The profile is then what GraphRequest answers for "me".
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final String AUTH_TYPE = "facebook";

    private static LogInCallback pendingLogIn;
    private static ParseUser pendingLinkUser;
    private static SaveCallback pendingLink;

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        ParseUser.registerAuthenticationCallback(AUTH_TYPE, new AuthenticationCallback() {
            @Override
            public boolean onRestore(Map<String, String> authData) {
                AccessToken.restore(authData);
                return true;
            }
        });
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        pendingLogIn = callback;
        pendingLink = null;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public static void linkWithReadPermissionsInBackground(ParseUser user, Activity activity, Collection<String> permissions, SaveCallback callback) {
        pendingLogIn = null;
        pendingLinkUser = user;
        pendingLink = callback;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        final LogInCallback logIn = pendingLogIn;
        final SaveCallback link = pendingLink;
        pendingLogIn = null;
        pendingLink = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
            if (logIn != null) {
                logIn.done(null, null);
            } else if (link != null) {
                link.done(new ParseException(ParseException.OTHER_CAUSE, "Facebook log-in cancelled"));
            }
            return true;
        }
        AccessToken token = AccessToken.signIn(data.getExtras());
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        if (logIn != null) {
            ParseUser.logInWithInBackground(AUTH_TYPE, authData).continueWith(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> task) {
                    logIn.done(task.getResult(), (ParseException) task.getError());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else if (link != null) {
            pendingLinkUser.linkWithInBackground(AUTH_TYPE, authData).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    link.done((ParseException) task.getError());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        return true;
    }
}
