/*
 * Sets up process-wide state before any activity starts. A connectivity manager, the analytics
 * client and the bundled typeface are stored in static fields that the activities read. Parse is
 * started with a local datastore, crash reporting, push on the "global" channel, Facebook login
 * support and a default ACL with public read access.
 */
package com.alraren.pgclient;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

public class App extends Application {

	public static MixpanelAPI mixpanel;
	public static ConnectivityManager conMgr;
	private boolean mIsPositioning;
	private StringBuilder mSharedBuilder = new StringBuilder();
	public static Typeface helveticaType;

	private String mApiKey = "YOUR_API_KEY";
	private String mApiSecret = "YOUR_API_SECRET";
	private String mVenueId = "YOUR_VENUE_ID";
	private String mFloorId = "YOUR_FLOOR_ID";
	private String mFloorPlanId = "YOUR_FLOOR_PLAN_ID";

	@Override
	public void onCreate() {
		super.onCreate();

		conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		App.mixpanel = MixpanelAPI.getInstance(this,
				getString(R.string.mixpanel_token));

		Log.d("Starting", this.getClass().toString());

		// Loaded once here; the activities apply it to their titles through App.helveticaType.
		helveticaType = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeue.ttf");

		// The local datastore and crash reporting must be enabled before Parse.initialize, and the
		// Facebook utilities only after it.
		Parse.enableLocalDatastore(this);
		ParseCrashReporting.enable(this);
		Parse.initialize(this, getString(R.string.parse_app_id),
				getString(R.string.parse_client_id));

		// Saving the installation registers this device with Parse so that push channels such as
		// "global" can reach it.
		ParseInstallation.getCurrentInstallation().saveInBackground();

		Log.d("DeviceId", ParseInstallation.getCurrentInstallation()
				.getInstallationId());

		ParsePush.subscribeInBackground("global");

		ParseFacebookUtils.initialize(this.getApplicationContext());

		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);

		// The true argument also gives the current user read and write access on each new object.
		ParseACL.setDefaultACL(defaultACL, true);

		Log.d("Started", this.getClass().toString());

		Log.d("Locale", App.this.getResources().getConfiguration().locale
				.getLanguage());

		// getIdentifier returns 0 when no such string exists, and getString then throws
		// Resources.NotFoundException.
		Log.d("test", getResources().getString(
				getResources().getIdentifier("app_name", "string", getPackageName())));
	}

}
