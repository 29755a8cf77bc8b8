package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Shows the terms. With needsAgreement "YES" (from SplashScreen) the user must agree: the answer is
 * pinned locally as a TermsAgreement, which SplashScreen reads on the next start. With "NO" (from
 * Settings) the terms are only shown.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_view);

        final TextView infoText = (TextView) findViewById(R.id.infoText);
        infoText.setTypeface(App.helveticaType);
        Button btnAgree = (Button) findViewById(R.id.btnAgree);
        Button btnDisagree = (Button) findViewById(R.id.btnDisagree);

        if (!"YES".equals(getIntent().getStringExtra("needsAgreement"))) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            btnAgree.setVisibility(View.GONE);
            btnDisagree.setVisibility(View.GONE);
            return;
        }

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseObject agreement = new ParseObject("TermsAgreement");
                agreement.put("agreedToTerms", "YES");
                agreement.pinInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        startActivity(new Intent(TermsActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        });

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoText.setText(R.string.activity_terms_mustAgreeText);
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
