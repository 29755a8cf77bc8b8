/*
 * Lets a person log in, sign up, or log in through Facebook with a Parse account, then refreshes
 * the profile page and closes. One pair of buttons both switches between login and signup mode
 * (tracked by isLogin) and submits the current mode; the email field is shown only for signup.
 * Button-driven submits dim and disable all three buttons until a callback either finishes the
 * activity through showProfile or turns buttons back on. When a first Facebook login finds an
 * older account with the same email, the new account is deleted and shouldLinkUser makes the next
 * password login link Facebook to that older account through handleLink.
 */
package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCenterActivity extends Activity {

    /**
     * Facebook read permissions, filled in onCreate and passed both to the Facebook login and to
     * handleLink, so linking asks for the same scopes as logging in. Being static, the list is
     * shared by every instance of this activity.
     */
    public static List<String> permissions = new ArrayList<String>();

    private Context that = this;
    /**
     * Set in onCreate and handed to the ParseFacebookUtils calls, which need the Activity that
     * receives the Facebook result through onActivityResult.
     */
    private Activity thatActivity;
    public TextView email;
    public TextView username;
    public TextView password;
    public TextView notificationText;
    public Button passwordForgot;
    private Button signupButton;
    private Button loginButton;
    private ImageView btnFBlogin;
    /**
     * True in login mode, false in signup mode; decides whether a button tap switches mode or
     * submits, and which action the keyboard Done key runs.
     */
    private Boolean isLogin;
    /**
     * Set only when a first Facebook login finds an older account with the same email; handleLogin
     * then calls handleLink instead of finishing.
     */
    private Boolean shouldLinkUser = false;
    /**
     * Texts read at submit time; the signup callback uses emailtxt and usernametxt to build its
     * error messages.
     */
    private String emailtxt;
    private String usernametxt;
    private String passwordtxt;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the Facebook result to Parse so the callbacks given to
        // logInWithReadPermissionsInBackground and linkWithReadPermissionsInBackground can run.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gets the Mixpanel instance for the configured token on each resume and stores it in the
        // shared App field.
        App.mixpanel =  MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_view);

        ActionBar actionBar = getActionBar();
        // Shows the up arrow; its taps arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        //widgets and variables
        thatActivity=this;

        // Asks for relationship, birthday, location, likes and email access; email matters because
        // the new-user path reads it from the Graph response.
        permissions.add("user_relationships");
        permissions.add("user_birthday");
        permissions.add("user_location");
        permissions.add("user_likes");
        permissions.add("email");

        //widgets
        email = ((TextView)findViewById(R.id.email));
        username = ((TextView)findViewById(R.id.username));
        password = ((TextView)findViewById(R.id.password));
        notificationText = ((TextView)findViewById(R.id.notificationText));
        notificationText.setTypeface(App.helveticaType, Typeface.BOLD);
        passwordForgot = ((Button)findViewById(R.id.passwordForgot));

        // Hidden at start because the activity opens in login mode and only signup sends an email.
        email.setVisibility(View.GONE);

        // The keyboard Done action submits the current mode directly, without disabling the
        // buttons as the button handlers do; returning false lets the default Done handling run as
        // well.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isLogin){
                        handleLogin();
                    }else{
                        handleSignup();
                    }
                }
                return false;
            }
        });

        signupButton= ((Button) findViewById(R.id.signup));
        signupButton.setTypeface(App.helveticaType);
        loginButton = ((Button) findViewById(R.id.login));
        loginButton.setTypeface(App.helveticaType);
        // Starts in login mode, matching the hidden email field and the bold login button.
        isLogin = true;
        notificationText.setText(R.string.activity_login_loginToAlraren);
        loginButton.setTypeface(null, Typeface.BOLD);

        // In signup mode a tap submits; in login mode the first tap only switches to signup by
        // showing the email field, hiding password reset and bolding this button.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLogin){
                    //SIGN UP MODE
                    //disable buttons

                    btnFBlogin.setEnabled(false);
                    // Dims and disables all three buttons so no second request starts; the failure
                    // branches of the callbacks restore them to alpha 1.0.
                    btnFBlogin.setAlpha((float) 0.3);
                    loginButton.setEnabled(false);
                    loginButton.setAlpha((float) 0.3);
                    signupButton.setEnabled(false);
                    signupButton.setAlpha((float) 0.3);

                    //sign up user
                    handleSignup();
                }else{
                    email.setVisibility(View.VISIBLE);
                    passwordForgot.setVisibility(View.GONE);
                    notificationText.setText(R.string.activity_login_signupToAlraren);
                    isLogin = false;

                    signupButton.setTypeface(null, Typeface.BOLD);
                    loginButton.setTypeface(null, Typeface.NORMAL);

                    notificationText.setTextColor(getResources().getColor(R.color.black));
                }
            }
        });

        // Mirror of the signup button: submits in login mode, otherwise switches back to login
        // mode and hides the email field again.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLogin){

                    //disable all buttons
                    btnFBlogin.setEnabled(false);
                    btnFBlogin.setAlpha((float) 0.3);
                    loginButton.setEnabled(false);
                    loginButton.setAlpha((float) 0.3);
                    signupButton.setEnabled(false);
                    signupButton.setAlpha((float) 0.3);

                    //login
                    handleLogin();
                }else{
                    email.setVisibility(View.GONE);
                    passwordForgot.setVisibility(View.VISIBLE);
                    notificationText.setText(R.string.activity_login_loginToAlraren);
                    isLogin = true;

                    signupButton.setTypeface(null, Typeface.NORMAL);
                    loginButton.setTypeface(null, Typeface.BOLD);

                    notificationText.setTextColor(getResources().getColor(R.color.black));
                }

            }
        });

        // Facebook login works in either mode and starts at once on each tap.
        btnFBlogin = (ImageView)findViewById(R.id.profile_FBbutton);
        btnFBlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notificationText.setTextColor(getResources().getColor(R.color.black));
                notificationText.setText(R.string.activity_login_loggingIn);

                //disable all buttons
                btnFBlogin.setEnabled(false);
                btnFBlogin.setAlpha((float) 0.3);
                loginButton.setEnabled(false);
                loginButton.setAlpha((float) 0.3);
                signupButton.setEnabled(false);
                signupButton.setAlpha((float) 0.3);

                // The callback handles three cases: no user, a user created by this login, and a
                // returning user.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(thatActivity, permissions, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        // A null user restores the buttons whatever err holds; the notification
                        // keeps the logging-in text.
                        if (user == null) {

                            Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");

                            //enable all buttons
                            btnFBlogin.setEnabled(true);
                            btnFBlogin.setAlpha((float) 1.0);
                            loginButton.setEnabled(true);
                            loginButton.setAlpha((float) 1.0);
                            signupButton.setEnabled(true);
                            signupButton.setAlpha((float) 1.0);



                        }
                        else if (user.isNew()) {

                            Log.i("MyApp", "NEW User signed up and logged in through Facebook!");

                            // The request is only built here; its fields are set below, and this
                            // callback runs after executeAsync gets the response.
                            final GraphRequest req =  GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                                    "me", new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse graphResponse) {

                                            if(graphResponse!=null) {
                                                // This JSONObject shadows the ParseUser parameter
                                                // named user of the enclosing callback.
                                                JSONObject user = graphResponse.getJSONObject();

                                                try {
                                                    // A response without an email field makes getString
                                                    // throw JSONException; that catch only prints the
                                                    // trace, so the buttons stay disabled.
                                                    emailtxt = user.getString("email");
                                                    ParseQuery<ParseUser> q = ParseUser.getQuery();
                                                    q.whereEqualTo("email", user.getString("email"));
                                                    // Looks up the first account whose email equals the
                                                    // Facebook email.
                                                    q.getFirstInBackground(new GetCallback<ParseUser>() {
                                                        @Override
                                                        public void done(ParseUser oldUser, ParseException e) {
                                                            // No exception means a matching account was found;
                                                            // otherwise the fresh Facebook account is kept and
                                                            // the profile shown.
                                                            if (e == null) {

                                                                // Makes the next successful handleLogin call
                                                                // handleLink, which attaches Facebook to the older
                                                                // account.
                                                                shouldLinkUser=true;
                                                                // The new account is deleted with its own session, and
                                                                // only then does logOut end that session, so the
                                                                // existing account can log in.
                                                                try {
                                                                    ParseUser.getCurrentUser().delete();
                                                                } catch (ParseException e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                                ParseUser.logOut();

                                                                notificationText.setText(getResources().getString(R.string.activity_login_reauthUser));
                                                                // Prefills the older account's username so the
                                                                // person only needs its password; the login then
                                                                // runs through handleLogin with shouldLinkUser set.
                                                                username.setText(oldUser.getUsername());

                                                                // Only the login button comes back, so the next step
                                                                // must be a password login; Facebook and signup stay
                                                                // disabled.
                                                                loginButton.setEnabled(true);
                                                                loginButton.setAlpha((float) 1.0);

                                                            } else {
                                                                showProfile();
                                                                finish();

                                                            }
                                                        }
                                                    });

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                        }
                                    });

                            Bundle parameters = new Bundle();

                            // Requests these profile fields from the me node; the callback above
                            // reads only email.
                            parameters.putString("fields", "picture, email, birthday, name, first_name, location, gender, relationship_status, locale");
                            req.setParameters(parameters);
                            // Sent only after the parameters are set, so the response can carry
                            // the email field.
                            req.executeAsync();

                        }
                        else {
                            Log.d("MyApp", "User logged in through Facebook!");
                            // Returning Facebook user: refresh the profile and close the login
                            // screen.
                            showProfile();
                            finish();
                        }
                    }
                });
            }
        });

        passwordForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                // Opens the password reset screen; its button is hidden in signup mode.
                Intent intent = new Intent(view.getContext(), LoginCenterPasswordForgot.class);
                view.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Links the Facebook identity to the account handleLogin just logged in; reached only from
     * handleLogin when shouldLinkUser is set.
     */
    private void handleLink(){
        ParseFacebookUtils.linkWithReadPermissionsInBackground(ParseUser.getCurrentUser(), thatActivity, permissions, new SaveCallback() {
            @Override
            public void done(ParseException ex)
            {
                if (ex == null) {
                    // On success the user is saved, the installation's user field is pointed at
                    // this account so the device is tied to it, and the activity closes.
                    ParseUser.getCurrentUser().saveInBackground();

                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("user", ParseUser.getCurrentUser());
                    installation.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            Log.d("installation updated!", "");
                        }
                    });

                    Log.d("Success","linkWithReadPermissionsInBackground");

                    showProfile();
                    finish();
                }
                else
                {
                    // On failure all three buttons come back, and the logged-in account stays
                    // without a Facebook link.
                    Log.d("Error","Linking with FB " + ex.toString());

                    //enable all buttons
                    btnFBlogin.setEnabled(true);
                    btnFBlogin.setAlpha((float) 1.0);
                    loginButton.setEnabled(true);
                    loginButton.setAlpha((float) 1.0);
                    signupButton.setEnabled(true);
                    signupButton.setAlpha((float) 1.0);
                }
            }
        });

    }

    /**
     * Reads all three fields, checks only username and password locally, then signs up through
     * Parse; on success the new user is the current user used below.
     */
    private void handleSignup(){

        emailtxt = email.getText().toString();
        usernametxt = username.getText().toString();
        passwordtxt = password.getText().toString();
        notificationText.setText(R.string.activity_login_signingUp);
        Log.d("Signing-up for", usernametxt);

        // Only exact empty strings are rejected, so a username of spaces passes, and the email is
        // not checked here.
        if(passwordtxt.equals("") || usernametxt.equals("")) {

            notificationText.setText(R.string.activity_login_notValidInput);

            //enable all buttons
            btnFBlogin.setEnabled(true);
            btnFBlogin.setAlpha((float) 1.0);
            loginButton.setEnabled(true);
            loginButton.setAlpha((float) 1.0);
            signupButton.setEnabled(true);
            signupButton.setAlpha((float) 1.0);
        }else{
            ParseUser user = new ParseUser();
            user.setEmail(emailtxt);
            user.setUsername(usernametxt);
            user.setPassword(passwordtxt);

            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException ex) {
                    // Success mirrors handleLogin: save the user, attach the installation, refresh
                    // the profile, close.
                    if (ex == null) {

                            ParseUser.getCurrentUser().saveInBackground();


                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                            installation.put("user", ParseUser.getCurrentUser());
                            installation.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    Log.d("installation updated!", "");
                                }
                            });

                        showProfile();

                        finish();
                    } else {
                        Log.d("Signup fail", String.valueOf(ex.getCode()));
                        notificationText.setTextColor(getResources().getColor(R.color.warningRed));
                        // Known codes get a specific message: 125 the invalid email text, 202 the
                        // username plus the already-taken text, 203 the email plus the same text.
                        // Any other code leaves the signing-up text, now in red.
                        if (ex.getCode()==125){
                            notificationText.setText(getResources().getString(R.string.activity_login_notValidEmail));
                        }else if (ex.getCode()==202){
                            // For username anna this reads the username label, anna and the
                            // already-taken text, joined by single spaces.
                            notificationText.setText(getResources().getString(R.string.username) + " "+usernametxt+" "+getResources().getString(R.string.activity_login_alreadyTaken));
                        }else if (ex.getCode()==203){
                            notificationText.setText(emailtxt+" "+getResources().getString(R.string.activity_login_alreadyTaken));
                        }

                        //enable all buttons
                        btnFBlogin.setEnabled(true);
                        btnFBlogin.setAlpha((float) 1.0);
                        loginButton.setEnabled(true);
                        loginButton.setAlpha((float) 1.0);
                        signupButton.setEnabled(true);
                        signupButton.setAlpha((float) 1.0);
                    }
                }
            });
        }
    }

    /**
     * Logs in with username and password only; the email field is ignored even when visible, and
     * empty fields go to Parse unchecked.
     */
    private void handleLogin(){
        usernametxt = username.getText().toString();
        passwordtxt = password.getText().toString();
        notificationText.setText(R.string.activity_login_loggingIn);

        ParseUser.logInInBackground(usernametxt, passwordtxt, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (user != null) {

                    // A plain login saves the user, ties the installation to it and closes; a
                    // relink login instead continues in handleLink, which does those steps after
                    // linking.
                    if (!shouldLinkUser) {
                        ParseUser.getCurrentUser().saveInBackground();

                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.put("user", ParseUser.getCurrentUser());
                        installation.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                Log.d("installation updated!", "");
                            }
                        });

                        showProfile();
                        finish();
                    } else {
                        handleLink();
                    }

                } else {
                    // Shows the Parse exception message in red and restores all three buttons.
                    notificationText.setText(e.getMessage());
                    notificationText.setTextColor(getResources().getColor(R.color.warningRed));

                    //enable all buttons
                    btnFBlogin.setEnabled(true);
                    btnFBlogin.setAlpha((float) 1.0);
                    loginButton.setEnabled(true);
                    loginButton.setAlpha((float) 1.0);
                    signupButton.setEnabled(true);
                    signupButton.setAlpha((float) 1.0);

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the profile page. The profile fragment may not exist yet; in that case the pager
     * is moved to item 2 instead.
     */
    private static void showProfile() {
        if (MainActivity.fragmentProfile == null) {
            // Both branches read MainActivity's static fields, so mViewPager must be set whenever
            // fragmentProfile is still null.
            MainActivity.mViewPager.setCurrentItem(2);
        } else {
            MainActivity.fragmentProfile.refreshFragment();
        }
    }

}
