package com.alraren.pgclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Asks Parse to mail a password reset link to the given address.
 */
public class LoginCenterPasswordForgot extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password_forgot);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView email = (TextView) findViewById(R.id.email);
        final TextView notificationText = (TextView) findViewById(R.id.notificationText);
        notificationText.setTypeface(App.helveticaType);

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.requestPasswordResetInBackground(email.getText().toString().trim(), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        notificationText.setText(e == null ? R.string.reset_password_sent : R.string.reset_password_fail);
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
