/*
 * A full-screen barcode scanner that passes a code to SearchActivity and then closes itself; the
 * code comes either from the camera or from the action-bar search box. The ZXing view is created
 * in onCreate, registered as result handler with its camera started in onResume, and stopped in
 * onPause. handleResult and the query listener build the same intent, differing only in the
 * isTyped flag. The menu also opens ScannerHistoryActivity.
 */
package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * This alias of this lets the anonymous query listener use the activity as intent context and
     * starter.
     */
    private  Activity that = this;
    private ApiChannel channel = new ApiChannel();


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);
        restoreActionBar();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        ApiChannel.trackScannerOpenEvent();

        // Two seconds after creation, this hides MainActivity's static loadingScanner view, which
        // is read only when the timer fires.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity.loadingScanner.setVisibility(View.GONE);
            }
        }, 2000);


    }

    public void restoreActionBar() {

        ActionBar actionBar = getActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);


    }
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
        // Each time the activity comes to the front, the shared App.mixpanel is replaced with an
        // instance for this activity.
        App.mixpanel = MixpanelAPI.getInstance(this,getString(R.string.mixpanel_token));

    }
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    /**
     * The scanner view calls this once a code is decoded; it passes the decoded text as EAN with
     * isTyped false, then finishes so that going back from search skips the scanner.
     */
    @Override
    public void handleResult(Result rawResult) {
        Log.v("res", rawResult.getText()); // Prints scan results
        Log.v("res2", rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        Intent myIntent = new Intent(that,SearchActivity.class);
        myIntent.putExtra("EAN",rawResult.getText());
        myIntent.putExtra("isTyped",false);
        that.startActivity(myIntent);

        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scanner, menu);

        SearchManager searchManager = (SearchManager)getSystemService (SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.barcodeSearch).getActionView();
        // The search box takes digits only and uses this activity's searchable configuration from
        // the SearchManager.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        searchView.setFocusable(false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Type barcode");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent myIntent = new Intent(that ,SearchActivity.class);
                myIntent.putExtra("EAN",query);
                myIntent.putExtra("isTyped",true);
                that.startActivity(myIntent);
                finish();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Center and style the system action bar title
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // getIdentifier returns 0 when the system has no such id, and findViewById may find no
        // view; either case leaves the title unstyled.
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The width is the screen width in pixels, for example 1080 on a 1080-pixel-wide
                // screen, with a fixed 50-pixel right margin.
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);


            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen. The history item opens on top but still falls through
        // to the superclass, whose result is returned.
        if(id==android.R.id.home){
            finish();
            return true;

        }
        if (id == R.id.action_history) {
            Intent myIntent = new Intent(
                    this,
                    ScannerHistoryActivity.class);
            this.startActivity(myIntent);


        }

        return super.onOptionsItemSelected(item);
    }
}
