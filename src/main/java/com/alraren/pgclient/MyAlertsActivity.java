/*
 * Shows the signed-in user's personal ingredient alerts and the ready-made ingredient lists they
 * subscribe to, using Parse queries and static lists held on ApiChannel. onCreate builds an outer
 * ListView whose header is a fixed layout and whose footer contains a second ListView.
 * loadSubscriptionAlerts fills the outer list through showSubsList, and loadPersonalAlerts fills
 * the footer list through showAlertList, both from asynchronous Parse callbacks. Tapping a
 * subscription opens an ingredients screen for that list, and the action bar switches the footer
 * list into multi-select so alerts can be deleted and the shorter list written back to Parse.
 * saveUserToParse copies Facebook profile data onto the Parse user and can trigger the same
 * reloads.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlertsActivity extends Activity {

    /**
     * Static so that the static loaders and show methods, which run from Parse callbacks and from
     * saveUserToParse, can reach the views. alertlistView is the outer list of subscriptions;
     * alertlistViewFooter is the list inside the footer that shows personal alerts. Each onCreate
     * replaces both.
     */
    public static ListView alertlistView, alertlistViewFooter;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists; the edit, done and delete
     * handlers switch their visibility to move between plain and multi-select modes.
     */
    private MenuItem editItem, deleteItem, doneItem;
    /**
     * Object id of the user's first Alertlist record, set by loadPersonalAlerts and appended to
     * the share text.
     */
    static private String userIdList;
    private Activity thatActivity;
    private Context that = this;
    /**
     * Resources of the most recently created instance, kept static so the static blur method can
     * build a drawable.
     */
    static private Resources resources;
    /**
     * Picture address shared by the nested callbacks in saveUserToParse.
     */
    static private String pictureURL;

    /**
     * While true, saveUserToParse does not overwrite the image view or the first-name text, so a
     * profile edited in the app keeps its values. Being static, it keeps its value across
     * instances for the life of the process.
     */
    public static Boolean userEdited = false;

    @Override
    public void onResume(){
        super.onResume();
        // Initiate Mixpanel
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onStop(){
        super.onStop();
        loadPersonalAlerts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alerts);

        // add back arrow for previous activity to action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        thatActivity = this;
        // Stored statically for blur, which has no instance to call getResources on.
        resources = getResources();

        ApiChannel.trackProfileEvent();

        LayoutInflater inflater = getLayoutInflater();

        alertlistView = (ListView) findViewById(R.id.listViewAlerts);
        // The header takes position 0 of alertlistView, which is why the click handler ignores
        // position 0 and reads readyMadeLists at position - 1.
        View header = inflater.inflate(R.layout.activity_my_alerts_header, null);
        alertlistView.addHeaderView(header);

        View footer =  inflater.inflate(R.layout.activity_my_alerts_footer, null);
        // The personal-alert list lives inside the footer, so it sits below all subscription rows;
        // showAlertList sets its height explicitly from its measured rows.
        alertlistViewFooter = (ListView) footer.findViewById(R.id.listViewAlertsFooter);
        alertlistView.addFooterView(footer);

        // Both loads are asynchronous; the rows appear only when their Parse callbacks call
        // showAlertList and showSubsList.
        loadPersonalAlerts();
        loadSubscriptionAlerts();

        alertlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the header, and taps are ignored while no subscriptions are
                // loaded. Example: the second subscription row is position 2 and reads
                // readyMadeLists index 1.
                if (position != 0 && ApiChannel.readyMadeLists.size() != 0) {
                    // Only a logged-in Parse user can open a list; otherwise the tap does nothing.
                    if (ParseUser.getCurrentUser() != null) {
                        Log.d("Clicked alertlist", ApiChannel.readyMadeLists.get(position - 1).toString());

                        Intent myIntent = new Intent(v.getContext(), IngredientsViewActivity.class);

                        try {
                            // "inci" holds the list's ingredients as a List, sent on as JSON
                            JSONArray inci = new JSONArray((List<String>) ApiChannel.readyMadeLists.get(position - 1).get("inci"));
                            // The receiving screen gets the ingredients as a JSON array string
                            // under "list" and the list's "name" from the same readyMadeLists
                            // entry.
                            myIntent.putExtra("list", inci.toString());
                            myIntent.putExtra("name", ApiChannel.readyMadeLists.get(position-1).getString("name"));
                            // Three flag arrays, each as long as the ingredient list and all
                            // false, so no ingredient is marked as a hazard, alert or allergen.
                            // Example: a list of 12 ingredients sends three 12-element arrays of
                            // false.
                            boolean[] hazards = new boolean[inci.length()];
                            Arrays.fill(hazards, false);
                            boolean[] alerts = new boolean[inci.length()];
                            Arrays.fill(alerts, false);
                            boolean[] allergens = new boolean[inci.length()];
                            Arrays.fill(allergens, false);
                            myIntent.putExtra("hazards", hazards);
                            myIntent.putExtra("alerts", alerts);
                            myIntent.putExtra("allergens", allergens);
                        } catch (JSONException e) {
                            // The activity is still started below, with only the extras that were
                            // added before the exception.
                            e.printStackTrace();
                        }
                        v.getContext().startActivity(myIntent);

                    }
                }
            }
        });

        Button btnAddAlert = (Button) findViewById(R.id.btnNewAlert);
        btnAddAlert.setTypeface(App.helveticaType);

        Button btnShareAlert = (Button) findViewById(R.id.btnShare);
        btnShareAlert.setTypeface(App.helveticaType);
        btnShareAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text ends with userIdList, the Alertlist object id from
                // loadPersonalAlerts; before that query returns, string concatenation appends the
                // text "null".
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm using the Glowcheck app to analyse my cosmetics ingredients. Check out my personal alerts at http://share.glowcheck.example/l/?"+userIdList);
                // A plain-text type lets the system offer apps that accept shared text.
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnAddAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Adding alerts needs a Parse user; without one a dialog explains this instead of
                // opening AddAlertActivity.
                if (ParseUser.getCurrentUser() != null) {
                    Intent i = new Intent(v.getContext(), AddAlertActivity.class);
                    v.getContext().startActivity(i);
                } else {
                    new AlertDialog.Builder(v.getContext()).setTitle("Notice!").setMessage(
                                    "You have to be logged in to add Personal Alerts!").setNeutralButton("Ok",null).show();
                }
            }
        });

    }

    /**
     * When the Graph branch runs, it requests the "me" node asynchronously; its callback copies
     * profile fields onto the current Parse user, saves it, links the installation, replaces the
     * stored profile image with the downloaded Facebook picture, and fills the given image and
     * name views unless userEdited. Otherwise the views are filled from values already on the
     * Parse user and nothing is saved. refreshLists adds a reload and redraw of both lists after
     * the save starts.
     */
    public static void saveUserToParse(final ImageView userImageView, final TextView userFirstName, final boolean refreshLists) {
        Log.d("", "Saving user to parse");
        // The Graph request is made when there is no Parse user or there is a Facebook token; the
        // else branch runs only for a Parse user without a token.
        if (ParseUser.getCurrentUser() == null || AccessToken.getCurrentAccessToken() != null) {
            GraphRequest req =
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me",
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse graphResponse) {
                                    Log.d("Response from facebook",graphResponse.toString());
                                    if (graphResponse != null) {
                                        // The parsed profile, null when the request produced no
                                        // JSON body.
                                        JSONObject user = graphResponse.getJSONObject();
                                        // Without a Parse user there is no one to copy the profile to
                                        if (user != null && ParseUser.getCurrentUser() != null) {
                                            try {
                                                // pictureURLSmall, built from the Graph user id, is
                                                // what the image view loads below; pictureURL is
                                                // cleared and then taken from the nested picture
                                                // data in the response.
                                                pictureURL = "https://graph.facebook.com/" + user.getString("id") + "/picture?type=large&return_ssl_resources=1";
                                                String pictureURLSmall = "https://graph.facebook.com/" + user.getString("id") + "/picture?type=large&return_ssl_resources=1";
                                                pictureURL = "";
                                                try {
                                                    // The "picture" field comes from the request
                                                    // parameters below, at 800 by 600. If it is missing,
                                                    // getJSONObject throws JSONException, which jumps to
                                                    // the outer catch and skips every field copy below,
                                                    // though the user is still saved.
                                                    pictureURL = user.getJSONObject("picture").getJSONObject("data").getString("url");
                                                    Log.d("Picture url", pictureURL);

                                                    // Change profile picture on parse, to new version from fb
                                                    new ApiChannel.getBitmapFromURL() {
                                                        // The download runs in the background. A failed
                                                        // download leaves the Parse picture unchanged.
                                                        @Override
                                                        protected void onPostExecute(byte[] prof) {
                                                            if (prof != null && ParseUser.getCurrentUser() != null) {
                                                                // The file is named after the Parse username
                                                                // plus ".jpg" and saved with the user.
                                                                ParseFile file = new ParseFile(ParseUser.getCurrentUser().getUsername() + ".jpg", prof);
                                                                // This put is saved by its own saveInBackground when
                                                                // the download finishes, separately from the user
                                                                // save further down.
                                                                ParseUser.getCurrentUser().put("profileImage", file);
                                                                ParseUser.getCurrentUser().saveInBackground();
                                                            }
                                                        }
                                                    }.execute(pictureURL);

                                                } catch (NullPointerException e1) {
                                                    // Only a NullPointerException is caught here, so the
                                                    // name and field copies below still run.
                                                    Log.d("Can't get user picture", e1.toString());
                                                }
                                                // if user not edited profile in app loading picture from Facebook or Parse
                                                if (!userEdited) {
                                                    Log.d("Edit", "import pic from fb");
                                                    // A stored Parse image takes precedence: when the
                                                    // file has a URL, pictureURL is replaced with it for
                                                    // the second load below.
                                                    if (ParseUser.getCurrentUser().get("profileImage") != null) {
                                                        Log.d("Get picture from parse", "");
                                                        ParseFile fileObject = (ParseFile) ParseUser.getCurrentUser().get("profileImage");
                                                        if (fileObject.getUrl() != null) {

                                                            pictureURL = fileObject.getUrl();
                                                        }
                                                    }
                                                    Log.d("Loading picture", pictureURL);
                                                    // The Graph picture goes into the image view; the
                                                    // second load fetches pictureURL into a Target that
                                                    // only logs the outcome and does not place the
                                                    // bitmap in any view.
                                                    Picasso.with(userImageView.getContext()).load(pictureURLSmall).into(userImageView);
                                                    Picasso.with(userImageView.getContext()).load(pictureURL).into(new Target() {

                                                        @Override
                                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                            // loaded bitmap is here (bitmap)
                                                            Log.d("TAG", "OK");
                                                        }

                                                        @Override
                                                        public void onBitmapFailed(Drawable errorDrawable) {
                                                            Log.d("TAG", "FAILED");
                                                        }

                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                                            Log.d("TAG", "Prepare Load");
                                                        }
                                                    });
                                                }
                                                // user name and picture will be taken from parse
                                                if (ParseUser.getCurrentUser().getString("name") != null) {
                                                    String name = ParseUser.getCurrentUser().getString("name");
                                                    // The first name is the text before the first space,
                                                    // and a name without spaces is shown whole. Example:
                                                    // "Ana Maria Lopes" shows "Ana". This reads the name
                                                    // already on Parse, before the Facebook name is
                                                    // copied just below.
                                                    String[] separated = name.split(" ");
                                                    userFirstName.setText(separated[0]);
                                                }

                                                // optString with a null fallback returns null only
                                                // when the key is absent, so each field is copied
                                                // only when Facebook returned it and otherwise the
                                                // stored Parse value stays.
                                                if (user.optString("name", null) != null) {
                                                    ParseUser.getCurrentUser().put("name", user.getString("name"));
                                                }
                                                if (user.optJSONObject("location") != null) {
                                                    // Location is a JSON object; only its "name" string
                                                    // is stored.
                                                    ParseUser.getCurrentUser().put("location", user.getJSONObject("location").getString("name"));
                                                }
                                                if (user.optString("gender", null) != null) {
                                                    ParseUser.getCurrentUser().put("gender", user.getString("gender"));
                                                }
                                                if (user.optString("birthday", null) != null) {
                                                    ParseUser.getCurrentUser().put("birthday", user.getString("birthday"));
                                                }
                                                if (user.optString("email", null) != null) {
                                                    Log.d("user email saved", user.getString("email"));
                                                    ParseUser.getCurrentUser().put("email", user.getString("email"));
                                                }
                                                if (user.optString("relationship_status", null) != null) {
                                                    // The Graph field relationship_status is stored
                                                    // under the Parse key "relationships".
                                                    ParseUser.getCurrentUser().put("relationships", user.getString("relationship_status"));
                                                }
                                                if (user.optString("locale", null) != null) {
                                                    ParseUser.getCurrentUser().put("locale", user.getString("locale"));
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            // Saved whether or not the copying above threw, so
                                            // fields copied before a JSONException are kept.
                                            ParseUser.getCurrentUser().saveInBackground();

                                            // Points this device's Parse installation at the
                                            // current user; the callback only logs, whatever the
                                            // result.
                                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                            installation.put("user", ParseUser.getCurrentUser());
                                            installation.saveInBackground(new SaveCallback() {
                                                public void done(ParseException e) {
                                                    Log.d("installation updated!", "");
                                                }
                                            });
                                            // The loaders run in the background, so the two show
                                            // calls here redraw with whatever ApiChannel holds
                                            // now; each loader's callback redraws again when its
                                            // query returns.
                                            if (refreshLists) {
                                                loadPersonalAlerts();
                                                loadSubscriptionAlerts();
                                                showSubsList();
                                                showAlertList();
                                            }
                                        } else {
                                            Log.e("Facebook", "Fail! graphResponse returns Null user");
                                        }

                                    }
                                }
                            });
            Bundle parameters = new Bundle();
            // Selects the profile fields the callback reads, with the picture sized 800 by 600.
            parameters.putString("fields", "picture.width(800).height(600), email, birthday, name, first_name, location, gender, relationship_status, locale");
            req.setParameters(parameters);
            // Returns at once; everything in the callback above happens when the response arrives.
            req.executeAsync();
        } else {
            // Without a token, the views are only filled from Parse values, and only while the
            // user has not edited their profile in the app.
            if (!userEdited) {
                if (ParseUser.getCurrentUser().get("profileImage") != null) {
                    ParseFile fileObject = (ParseFile) ParseUser.getCurrentUser().get("profileImage");
                    // This local shadows the static pictureURL, which is left unchanged here.
                    String pictureURL = fileObject.getUrl();
                    Picasso.with(userImageView.getContext()).load(pictureURL).into(userImageView);
                }
                if (ParseUser.getCurrentUser().getString("name") != null) {
                    String name = ParseUser.getCurrentUser().getString("name");
                    String[] separated = name.split(" ");
                    userFirstName.setText(separated[0]);
                }
            }
        }
    }

    /**
     * Copies the part of bkg lying under the view into a bitmap of the view's measured size and
     * sets it as the view's background. Translating the canvas by the view's left and top puts
     * that region at the origin: a 200 by 50 view at (40, 100) gets bkg pixels 40 to 239 across
     * and 100 to 149 down. The view must already be measured with a nonzero size, since
     * createBitmap rejects zero dimensions.
     */
    private static void blur(Bitmap bkg, View view) {
        Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.translate(-view.getLeft(), -view.getTop());
        canvas.drawBitmap(bkg, 0, 0, null);

        view.setBackgroundDrawable(new BitmapDrawable(resources, overlay));
    }

    /**
     * Does nothing until onCreate has set the footer list. The new adapter wraps
     * ApiChannel.personalAlertsVisible itself, and the footer height is set to the sum of row
     * heights plus one divider between each pair of rows. Example: 3 rows of 48 px with 1 px
     * dividers give 144 + 2 = 146 px; with no rows, Math.max keeps the divider term at 0.
     */
    public static void showAlertList() {
        // Set up the ListView
        if (alertlistViewFooter !=null) {
            Log.d("Refresh Alert List", "");
            ApiChannel.adapter = new ArrayAdapter<String>(alertlistViewFooter.getContext(), android.R.layout.simple_list_item_1, ApiChannel.personalAlertsVisible);
            alertlistViewFooter.setAdapter(ApiChannel.adapter);
            // set list height the same as content height
            int totalHeight = 0;
            for (int k = 0; k < ApiChannel.adapter.getCount(); k++) {
                // Each row is built fresh and measured with measure(0, 0), which passes
                // UNSPECIFIED specs so a row reports its natural height.
                View listItem = ApiChannel.adapter.getView(k, null, alertlistViewFooter);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = alertlistViewFooter.getLayoutParams();
            params.height = totalHeight + (alertlistViewFooter.getDividerHeight() * Math.max(0, ApiChannel.adapter.getCount() - 1));
            alertlistViewFooter.setLayoutParams(params);
            // Makes the outer list lay the footer out again at its new height.
            alertlistViewFooter.requestLayout(); // important!
        }
    }

    /**
     * Replaces the outer list's adapter with subscription names; the header and footer stay
     * attached. Row n + 1 must match readyMadeLists index n for the click handler, which holds
     * because loadSubscriptionAlerts appends to both lists in the same loop pass.
     */
    public static void showSubsList() {
        // Set up the ListView
        if (alertlistView !=null) {
            Log.d("Refresh Sub List", "");
            ApiChannel.adapterSubs = new ArrayAdapter<String>(alertlistView.getContext(), android.R.layout.simple_list_item_1, ApiChannel.subscriptionNames);
            alertlistView.setAdapter(ApiChannel.adapterSubs);
        }
    }

    /**
     * Repeats the sizing step of showAlertList without rebuilding the adapter, so
     * ApiChannel.adapter and alertlistViewFooter must already be set.
     */
    public static void calculateFooterHeight (){
        int totalHeight = 0;
        for (int k=0; k<ApiChannel.adapter.getCount(); k++) {
            View listItem = ApiChannel.adapter.getView(k, null, alertlistViewFooter);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = alertlistViewFooter.getLayoutParams();
        params.height = totalHeight + (alertlistViewFooter.getDividerHeight()*(ApiChannel.adapter.getCount()-1));
        alertlistViewFooter.setLayoutParams(params);
        alertlistViewFooter.requestLayout(); // important!
    }

    /**
     * Looks up the current user's Alertlist record and uses only the first result.
     * personalAlertsVisible gets a copy of its stored names and is what the footer shows, while
     * personalAlerts gets the same names plus every translation. The callback always ends with
     * showAlertList, also after an error.
     */
    public static void loadPersonalAlerts (){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Alertlist");
        query.whereEqualTo("fromUser", ParseUser.getCurrentUser());

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> alertList, ParseException e) {
                if (e == null) {
                    if (alertList.size() > 0) {
                        ParseObject p = alertList.get(0);
                        // userIdList is the id the share button appends.
                        userIdList = p.getObjectId();
                        if (p.getList ("ingredientList") != null){
                            // personalAlerts is the list read from the record, and the visible
                            // list is a separate copy, so translations appended to personalAlerts
                            // below do not become extra rows.
                            ApiChannel.personalAlerts = p.getList ("ingredientList");
                            ApiChannel.personalAlertsVisible = new ArrayList<String>();
                            for (String item:ApiChannel.personalAlerts) {
                                ApiChannel.personalAlertsVisible.add(item);
                           }
                        }  else {
                            ApiChannel.personalAlertsVisible = new ArrayList<String>();
                        }
                        // The translations object maps an alert name to a JSON array of other
                        // names, each appended to personalAlerts. Example: {"parfum":
                        // ["fragrance"]} gives personalAlerts [parfum, fragrance] and visible
                        // [parfum]. The loop rereads the size on each pass, so appended names are
                        // looked up too, and names without an entry throw a JSONException that is
                        // ignored.
                        if (p.getJSONObject("ingredientList_translations")!=null){
                            ApiChannel.personalAlertsTranslation = p.getJSONObject("ingredientList_translations");
                            for (int i = 0; i <ApiChannel.personalAlerts.size(); i++){
                                    try {
                                        for (int t = 0; t < ApiChannel.personalAlertsTranslation.getJSONArray(ApiChannel.personalAlerts.get(i)).length(); t ++){
                                            ApiChannel.personalAlerts.add(ApiChannel.personalAlertsTranslation.getJSONArray(ApiChannel.personalAlerts.get(i)).getString(t));
                                        }
                                    } catch (JSONException e1) {
                                    }
                            }
                        } else {
                            // An empty map gives the delete handler and the log line an object to
                            // use.
                            ApiChannel.personalAlertsTranslation = new JSONObject();
                        }

                    } else {
                        // No record yet: all three personal lists start empty.
                        ApiChannel.personalAlerts = new ArrayList<String>();
                        ApiChannel.personalAlertsVisible = new ArrayList<String>();
                        ApiChannel.personalAlertsTranslation = new JSONObject();
                    }

                } else {
                    // On a query error the ApiChannel lists keep their earlier values and are
                    // still logged and shown.
                    Log.d("score", "Error: " + e.getMessage());
                }
                Log.d("Personal Alerts Loaded!", ApiChannel.personalAlerts.toString());
                Log.d("Personal Alerts Visible", ApiChannel.personalAlertsVisible.toString());
                Log.d("Personal Alerts Translations", ApiChannel.personalAlertsTranslation.toString());
                showAlertList();
            }
        });
    }

    /**
     * Empties readyMadeLists at once, then queries the user's ListSubscriptions; include("list")
     * brings each subscribed list's fields in the same response. The callback fills readyMadeLists
     * along with three parallel lists: all ingredients, list object ids and display names.
     */
    public static void loadSubscriptionAlerts () {
        if (ApiChannel.readyMadeLists !=null) {
            // Because it is cleared before the query runs, the click handler ignores taps until
            // the callback refills it.
            ApiChannel.readyMadeLists.clear();
        } else {
            ApiChannel.readyMadeLists = new ArrayList<JSONObject>();
        }

        // and check if there are items on Parse
        final ParseQuery<ParseObject> query;
        query = ParseQuery.getQuery("ListSubscriptions");
        query.whereEqualTo("user",ParseUser.getCurrentUser());
        // get related list
        query.include("list");
        // and run query
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> subsList, ParseException e) {
                if (e == null) {
                    if (subsList.size() > 0) {
                        // obtain all ready made lists, set to which user is subscribed separately
                        ArrayList<String> selectedItems = new ArrayList<String>();
                        ArrayList<String> selectedItemObjects = new ArrayList<String>();
                        ArrayList<String> selectedItemNames = new ArrayList<String>();
                        // Cleared again at callback time so the list holds only the lists from
                        // this response.
                        ApiChannel.readyMadeLists.clear();

                        Log.d(this.getClass().toString(), "LoadSubcrisptions Parse callback");
                        for (int m =0; m < subsList.size();m++) {
                            // list to populate the sub list view
                            ArrayList <String>ingredientArray = (ArrayList) subsList.get(m).getParseObject ("list").getList("ingredientList");
                            ArrayList <String> aux = new ArrayList<String>();

                            for (int j = 0; j < ingredientArray.size(); j++) {
                                // selectedItems collects the ingredients of all subscribed lists
                                // in one flat list, duplicates included; aux holds only this
                                // list's ingredients for its readyMadeLists entry.
                                selectedItems.add(ingredientArray.get(j).toString());
                                aux.add(ingredientArray.get(j).toString());
                            }

                            try {
                                // Each entry is {"name", "inci"}, read back by the click handler;
                                // entry m matches outer row m + 1.
                                ApiChannel.readyMadeLists.add(new JSONObject().put("name", subsList.get(m).getParseObject("list").getString("name"))
                                                .put("inci", aux)
                                );
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            selectedItemObjects.add(subsList.get(m).getParseObject("list").getObjectId());
                            // Display names come from "name_zh" when the device language is "zh",
                            // while readyMadeLists keeps "name", which is the title the
                            // ingredients screen receives. This needs MainActivity.thatActivity to
                            // be set.
                            if (MainActivity.thatActivity.getResources().getConfiguration().locale.getLanguage().equals("zh")){
                                selectedItemNames.add(subsList.get(m).getParseObject("list").get("name_zh").toString());
                            } else {
                                selectedItemNames.add(subsList.get(m).getParseObject("list").get("name").toString());
                            }

                        }
                        // safe selected items
                        ApiChannel.subscriptionAlerts = selectedItems;
                        // List object ids, in the same order as the names.
                        ApiChannel.subscriptionObjects = selectedItemObjects;
                        ApiChannel.subscriptionNames = selectedItemNames;
                    } else {
                        // No subscriptions: all three lists are emptied.
                        ApiChannel.subscriptionNames = new ArrayList<String>();
                        ApiChannel.subscriptionAlerts = new ArrayList<String>();
                        ApiChannel.subscriptionObjects = new ArrayList<String>();
                    }
                } else {
                    // some error or no internet
                    ApiChannel.subscriptionNames = new ArrayList<String>();
                    ApiChannel.subscriptionAlerts = new ArrayList<String>();
                    ApiChannel.subscriptionObjects = new ArrayList<String>();
                }
                Log.d("Subs List Loaded!", ApiChannel.subscriptionNames.toString());
                // Redraws the outer list in every case; after an error it shows no rows.
                showSubsList();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_alerts, menu);

        // Looks up the platform action-bar title view by its system identifier name; when the id
        // is 0 or the view is not found, the title is left unstyled.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        // add back arrow for previous activity to action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                // The cast requires the title's layout params to be LinearLayout params.
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams)title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Spans the title across the full screen width and centers it, with a 50 px right
                // margin.
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams (txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);
            }
        }

        editItem = menu.findItem(R.id.action_edit);
        // if no alert is added disable edit switch
        if (editItem != null) {
            // Edit is offered only when personalAlerts has entries at the time the menu is built;
            // that list also counts translations.
            if (ApiChannel.personalAlerts != null && ApiChannel.personalAlerts.size()>0){
                editItem.setVisible(true);
            } else {
                editItem.setVisible(false);
            }
            // Kept for the handlers; their starting visibility comes from the menu resource.
            deleteItem = menu.findItem(R.id.action_delete);
            doneItem = menu.findItem(R.id.action_done);
        } else {
            if (editItem != null) {
                editItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen.
            finish();

        } else {
            if (item.getItemId() == R.id.action_edit) {
                // turn edit and multi select on
                editItem.setVisible(false);
                doneItem.setVisible(true);
                deleteItem.setVisible(true);

                ApiChannel.adapter = new ArrayAdapter<String>(alertlistViewFooter.getContext(), android.R.layout.simple_list_item_multiple_choice, ApiChannel.personalAlertsVisible) ;
                alertlistViewFooter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                alertlistViewFooter.setAdapter(ApiChannel.adapter);

            } else {
                if (item.getItemId() == R.id.action_done) {
                    // set done and delete to not visible
                    deleteItem.setVisible(false);
                    doneItem.setVisible(false);
                    editItem.setVisible(true);

                    // return listview to simple item
                    ApiChannel.adapter = new ArrayAdapter<String>(alertlistViewFooter.getContext(), android.R.layout.simple_list_item_1, ApiChannel.personalAlertsVisible);
                    alertlistViewFooter.setAdapter(ApiChannel.adapter);

                } else {
                    if (item.getItemId() == R.id.action_delete) {

                        // will remove the selected items from list & parse
                        SparseBooleanArray checked = alertlistViewFooter.getCheckedItemPositions();
                        final ArrayList<String> selectedItems = new ArrayList<String>();
                        Log.d ("list", ApiChannel.personalAlerts.toString());
                        Log.d ("list visible", ApiChannel.personalAlertsVisible.toString());
                        for (int i = 0; i < checked.size(); i++) {
                            // skip positions that were unchecked again
                            if (!checked.valueAt(i)) {
                                continue;
                            }
                            // Item position in adapter
                            int position = checked.keyAt(i);
                            // Add the item and its translations
                            selectedItems.add(ApiChannel.adapter.getItem(position).toString());
                            try {
                                // The item's translations are also added to the removal list and
                                // its entry dropped from the map. Items without one throw, and the
                                // exception is ignored.
                                JSONArray translations = ApiChannel.personalAlertsTranslation.getJSONArray(ApiChannel.adapter.getItem(position).toString());
                                for (int t = 0; t < translations.length(); t++) {
                                    selectedItems.add(translations.getString(t));
                                }
                                ApiChannel.personalAlertsTranslation.remove(ApiChannel.adapter.getItem(position).toString());
                            } catch (JSONException e) { }

                        }
                        Log.d("My Alerts", "Removing " + selectedItems.toString());
                        // removeAll drops every occurrence of each selected string. Example:
                        // deleting "parfum" with translation "fragrance" removes both from
                        // personalAlerts and "parfum" from the visible list.
                        ApiChannel.personalAlerts.removeAll(selectedItems);
                        ApiChannel.personalAlertsVisible.removeAll(selectedItems);
                        // Fetches the user's Alertlist record again to write the result back; the
                        // list is redrawn only after the save succeeds, and otherwise nothing is
                        // redrawn and the menu stays in edit mode.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Alertlist");
                        query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                        query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> alertList, ParseException e) {
                                if (e == null) {
                                    if (alertList.size() > 0) {
                                        ParseObject p = alertList.get(0);
                                        // Only the original names are stored, and the trimmed
                                        // translation map is stored separately, the same form
                                        // loadPersonalAlerts reads back.
                                        p.put("ingredientList", ApiChannel.personalAlertsVisible);
                                        p.put("ingredientList_translations",ApiChannel.personalAlertsTranslation);
                                        p.saveInBackground(new SaveCallback() {
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // refresh list
                                                    ApiChannel.adapter = new ArrayAdapter<String>(alertlistViewFooter.getContext(), android.R.layout.simple_list_item_1, ApiChannel.personalAlertsVisible);
                                                    alertlistViewFooter.setAdapter(ApiChannel.adapter);
                                                    // set list height the same as content height
                                                    int totalHeight = 0;
                                                    for (int k=0; k<ApiChannel.adapter.getCount(); k++) {
                                                        View listItem = ApiChannel.adapter.getView(k, null, alertlistViewFooter);
                                                        listItem.measure(0, 0);
                                                        totalHeight += listItem.getMeasuredHeight();
                                                    }
                                                    ViewGroup.LayoutParams params = alertlistViewFooter.getLayoutParams();
                                                    params.height = totalHeight + (alertlistViewFooter.getDividerHeight()*(ApiChannel.adapter.getCount()-1));
                                                    alertlistViewFooter.setLayoutParams(params);
                                                    alertlistViewFooter.requestLayout();

                                                    deleteItem.setVisible(false);
                                                    doneItem.setVisible(false);
                                                    // Edit stays hidden once no alerts remain.
                                                    if (ApiChannel.personalAlerts.size()>0) {
                                                        editItem.setVisible(true);
                                                    } else {
                                                        editItem.setVisible(false);
                                                    }
                                                }
                                            }
                                        });

                                    }


                                }
                            }
                        });

                    }
                    // Delete and any other item also go to the base implementation, whose result
                    // is returned.
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }

        // Home, edit and done return true.
        return handled;
    }


}
