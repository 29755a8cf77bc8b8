/*
 * Shows one of three screens, chosen in onCreate by the launch extras. A "wiki" extra of "true"
 * searches Wikipedia for the ingredient in "ing". A "url" extra loads that page with JavaScript
 * on. Without either, it swaps in a native hazard screen built from the ApiChannel.hazards entry
 * at "hazardIndex". That screen's citation links relaunch this activity with a "url" extra, so
 * they reach the url branch. A shared WebViewClient keeps link clicks inside the WebView and hides
 * the progress bar when a page finishes, and the up button closes the activity.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class BrowserActivity extends Activity {

    private WebView webview;
    private Bundle extras;
    private ProgressBar progressBar;

    @Override
    public void onResume() {
        super.onResume();
        // The Mixpanel instance is fetched again on every resume and stored in the shared App
        // field, where other code can reach it.
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_browser);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webview = (WebView) findViewById(R.id.webView);

        extras = getIntent().getExtras();
        // The "wiki" extra is a string, so it is compared to "true" after a null check. For
        // example, "Sodium Chloride" in "ing" becomes the search path "sodium_chloride".
        if (extras.getString("wiki") != null && extras.getString("wiki").equals("true")) {
            ApiChannel.trackReadDetailsSafeIngredientEvent();
            String url = "http://en.wikipedia.org/wiki/Special:Search/" + extras.getString("ing").toLowerCase().replace(" ", "_");
            // A device language of "zh" switches the same search to the Chinese Wikipedia site.
            if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                url = "http://zh.wikipedia.org/wiki/Special:Search/" + extras.getString("ing").toLowerCase().replace(" ", "_");
            }
            Log.d("url", url);
            webview.loadUrl(url);
        }
        else if (extras.getString("url") != null) {
            Log.d("url open", extras.getString("url"));
            // JavaScript is enabled only for pages opened by url, not for the Wikipedia search.
            webview.getSettings().setJavaScriptEnabled(true);
            // getBoolean returns false when "store" is absent, so only callers that set it get the
            // back button.
            if (extras.getBoolean("store")) {
                webview.loadUrl(extras.getString("url"));

                // The back button is shown only in store mode, and finishing returns to whatever
                // launched this activity.
                Button btnBack = (Button) findViewById(R.id.btn_back);
                btnBack.setTypeface(App.helveticaType);
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
            else if (extras.getString("url").contains(".pdf")) {
                webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(extras.getString("url")));
            } else {
                webview.loadUrl(extras.getString("url"));
            }
        }

        else {

            // The hazard screen loads no page, so the progress bar would never be hidden by
            // onPageFinished and is hidden here instead.
            progressBar.setVisibility(View.GONE);
            // getInt returns 0 when "hazardIndex" is missing, so the first hazard is shown.
            final int index = extras.getInt("hazardIndex");
            final String inciName = extras.getString("ing");
            ApiChannel.trackReadDetailsHazardeousIngredientEvent();

            try {
                // An index outside the array throws JSONException before the layout is swapped,
                // and the outer catch then leaves the browser layout showing.
                final JSONObject obj = ApiChannel.hazards.getJSONObject(index);

                // This replaces the browser layout, so every later findViewById in this branch
                // searches the hazard layout.
                setContentView(R.layout.activity_ingredients_hazard_info);

                ((TextView) findViewById(R.id.txtTitle)).setText(obj.getString("name"));
                ((TextView) findViewById(R.id.txtTitle)).setTypeface(App.helveticaType);
                // The "\r\n" pairs are removed, and the same text fills both the background and
                // abstract views.
                String bg = obj.getString("background").replaceAll("\r\n", "");
                ((TextView) findViewById(R.id.txtBackground)).setText(bg);
                ((TextView) findViewById(R.id.txtBackground)).setTypeface(App.helveticaType);
                ((TextView) findViewById(R.id.txtAbstract)).setText(bg);
                ((TextView) findViewById(R.id.txtAbstract)).setTypeface(App.helveticaType);

                LinearLayout citations = (LinearLayout) findViewById(R.id.citations);
                final JSONArray arr = obj.getJSONArray("citations");
                for (int i = 0; i < arr.length(); i++) {
                    TextView c = new TextView(this);
                    c.setText(arr.getJSONObject(i).getString("title"));
                    c.setTextColor(Color.BLUE);
                    // The anonymous listener needs a final copy of the loop index to know which
                    // citation it belongs to.
                    final int finalI = i;
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new activity gets only a "url" extra, so it takes the url branch
                            // and opens the citation page or PDF.
                            Intent myIntent = new Intent(v.getContext(), BrowserActivity.class);
                            ApiChannel.trackReadPDFHazardeousIngredientEvent();
                            try {
                                // A citation without a url opens nothing.
                                myIntent.putExtra("url", arr.getJSONObject(finalI).getString("url"));
                                v.getContext().startActivity(myIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    citations.addView(c);
                }

                // The ingredient details are optional. Any JSONException in this block hides their
                // container instead of aborting the rest of the screen.
                try {
                    JSONObject metadata = obj.getJSONObject("metadata");
                    // Metadata is keyed by the upper-cased ingredient name, so "glycerin" is
                    // looked up as "GLYCERIN".
                    final JSONObject inciInfo = metadata.getJSONObject(inciName.toUpperCase());

                    RelativeLayout inciContainer = (RelativeLayout) findViewById(R.id.hazard_container_inciInfo);
                    // The container is made visible only after the lookup above has succeeded.
                    inciContainer.setVisibility(View.VISIBLE);


                    TextView inciTitle = (TextView) findViewById(R.id.hazard_txt_inciName);
                    inciTitle.setTypeface(App.helveticaType);
                    inciTitle.setText(inciName);

                    TextView inciText = (TextView) findViewById(R.id.hazard_txt_inciInfo);
                    inciText.setTypeface(App.helveticaType);
                    inciText.setText(inciInfo.getString("data"));

                    LinearLayout sourcesContainer = (LinearLayout) findViewById(R.id.hazard_container_inciSources);

                    // A missing "citations" array hides just the sources heading, and the
                    // ingredient text stays visible.
                    try {
                        final JSONArray cit = inciInfo.getJSONArray("citations");

                        for (int i = 0; i < cit.length(); i++) {
                            TextView c = new TextView(this);
                            c.setText(cit.getJSONObject(i).getString("title"));
                            c.setTextColor(Color.BLUE);
                            final int finalI = i;
                            c.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent myIntent = new Intent(v.getContext(), BrowserActivity.class);
                                    ApiChannel.trackReadPDFHazardeousIngredientEvent();
                                    try {
                                        myIntent.putExtra("url", cit.getJSONObject(finalI).getString("url"));
                                        v.getContext().startActivity(myIntent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            sourcesContainer.addView(c);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Only the heading is hidden here. The sources container simply stays
                        // empty.
                        findViewById(R.id.hazard_txt_inciSources).setVisibility(View.GONE);
                    }
                }

                catch (JSONException e) {
                    e.printStackTrace();
                    findViewById(R.id.hazard_container_inciInfo).setVisibility(View.GONE);
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The client is attached after loadUrl in every branch. In the hazard branch, the webview
        // field still refers to the view from the replaced browser layout.
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The clicked url is loaded into this same WebView, so navigation never leaves the
                // activity for an external browser.
                view.loadUrl(url);

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // This runs after every finished page, including later link navigations. Once
                // hidden, the bar is never shown again.
                progressBar.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);


        // The platform's action bar title id is looked up by name. A result of 0 means no such id
        // exists, and the styling is skipped.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                // The cast expects the title's parent to give it LinearLayout parameters.
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The title is stretched to the full screen width with a 50-pixel right margin and
                // centered gravity, so the text sits near the middle of the bar.
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;

        // Handle item selection
        if (item.getItemId() == android.R.id.home ) {
            // The home/up button just finishes the activity, going back to the previous screen
            // rather than to a declared parent.
            finish();
        } else {
            b  = super.onOptionsItemSelected(item);
        }

        return b;
    }


}
