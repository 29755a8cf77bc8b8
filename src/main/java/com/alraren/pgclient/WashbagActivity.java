package com.alraren.pgclient;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * The washbag screen opened from the profile: FragmentWashbag on its own, reloaded each time the
 * screen comes to the front.
 */
public class WashbagActivity extends FragmentActivity {

    private FragmentWashbag fragmentWashbag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        fragmentWashbag = FragmentWashbag.newInstance();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragmentWashbag).commit();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The fragment's view exists from here on.
        fragmentWashbag.refreshFragment();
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
