/*
 * Shows the about screen. It refreshes the shared analytics client on each resume, logs one view
 * event at creation, stacks three slide layouts into one container, and wires a button that opens
 * a web page in the browser. The action bar gets an up arrow that closes the screen, and its title
 * is restyled and centered across the screen width.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class AboutUsActivity extends Activity {

	@Override
	public void onResume() {
		super.onResume();

		// Reassigns the shared App.mixpanel on every resume, so analytics calls made elsewhere use
		// the instance fetched with this activity's context.
		App.mixpanel = MixpanelAPI.getInstance(this,
				getString(R.string.mixpanel_token));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_aboutus);

		ApiChannel.trackAboutUsViewEvent();

		LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.aboutUsContainer);
		// Inflating with a null parent drops each slide's root layout params, so the container
		// gives it default ones; the order of these three calls is the order on screen.
		layoutContainer.addView(getLayoutInflater().inflate(
				R.layout.fragment_aboutus_slide1, null));
		layoutContainer.addView(getLayoutInflater().inflate(
				R.layout.fragment_aboutus_slide2, null));
		layoutContainer.addView(getLayoutInflater().inflate(
				R.layout.fragment_aboutus_slide3, null));

		// ACTION_VIEW with a web URI hands the page to whatever browser the system picks.
		findViewById(R.id.btnReadMore).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.brand.example"));
						startActivity(browserIntent);
					}

				});

		TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setTypeface(App.helveticaType);

		TextView title2 = (TextView) findViewById(R.id.title2);
		title2.setTypeface(App.helveticaType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about_us, menu);

		// Titlebar text
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// getIdentifier returns 0 when the platform has no such id, so the styling is skipped
		// rather than looking up an invalid view.
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(getResources().getColor(R.color.CosmBrown));
				title.setTypeface(App.helveticaType, Typeface.BOLD);
				// Stretch the title over the full screen width to center it
				LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title
						.getLayoutParams();
				// The cast above needs the title's parent to be a LinearLayout, otherwise it
				// throws ClassCastException; the title is then widened to the full screen width so
				// CENTER gravity places the text mid-screen.
				txvPars.gravity = Gravity.CENTER_HORIZONTAL;
				DisplayMetrics metrics = getResources().getDisplayMetrics();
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
		boolean result = false;
		int id = item.getItemId();

		// Cancel
		if (id == android.R.id.home) {
			finish();
			result = true;
		} else {

			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
