/*
 * Shows one product, passed in as a JSON string extra, and lets the user toggle it in a wishlist
 * and a washbag, share it, open its ingredient list or store link, and browse recommended
 * products. onCreate parses the product once into the product field and then sets up the views
 * from it inside a single try block, so a missing key stops the rest of the setup. The toggle
 * state lives in one-element boolean arrays that the click listeners capture. Server calls use
 * paths built from the Parse user id and the product EAN. The recommendation list is shared by its
 * adapter and a background task that fills it, and analytics events reuse warningInt, which is
 * derived from the h and a flags.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single product. Every listener it installs reads the product field, so that field
 * must be set before any of them can run.
 */
public class ProductActivity extends Activity {

    /**
     * Instance created with the activity. onCreate itself calls the static ApiChannel members and
     * nested request types rather than this instance.
     */
    private ApiChannel channel = new ApiChannel();
    /**
     * Parsed from the "product" extra in onCreate. Listeners read EAN, brand, name.USA, INCI and
     * affiliate from it later, on click.
     */
    private JSONObject product;
    /**
     * Replaced in onCreate by the list that the recommendation adapter and task share. After that,
     * every change to it shows up in the list view.
     */
    private ArrayList<JSONObject> recommendedProducts = new ArrayList<JSONObject>();
    private ListView listView;
    /**
     * Kept so the item click listener can start an activity; inside that listener, this refers to
     * the listener and not the activity.
     */
    private Context that = this;
    /**
     * Set only when the product has an affiliate object; the buy click handler reads its main.url.
     */
    private JSONObject affiliate;
    /**
     * Code from 0 to 4 computed once in onCreate from the h and a flags. Every analytics event
     * sends it as a string.
     */
    private int warningInt = 0;
    /**
     * Ensures the recommendations-scrolled event is sent at most once per activity instance,
     * however often onScroll fires.
     */
    private boolean flagRecommendationsViewed = false;
    /**
     * Label inside the confirmation banner; each wishlist or washbag add sets it to a random
     * phrase from congratsList.
     */
    private TextView congratsLabel;

    @Override
    public void onResume() {
        super.onResume();
        // Gets the Mixpanel instance again on every resume and stores it in the shared App field,
        // using the token from string resources.
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    /**
     * Phrases for the confirmation banner; filled in onCreate and picked at random on each add.
     */
    private ArrayList<String> congratsList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(this.getClass().toString(), "STARTED");

        // Turns on the up arrow; onOptionsItemSelected handles its android.R.id.home event by
        // finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_product);

        listView = (ListView) findViewById(R.id.listViewRelated);

        View header = getLayoutInflater().inflate(R.layout.activity_product_header, null);
        // The header is added as non-selectable, so taps on it never reach the item click
        // listener. It takes position 0, so recommendations start at position 1, which onScroll
        // relies on.
        listView.addHeaderView(header, null, false);

        // Kept final because the ingredient click listeners pass its hazards, alerts, allergens
        // and label arrays on to the next screen.
        final Bundle extras = getIntent().getExtras();

        // change fonts
        TextView shareTV = (TextView) header.findViewById(R.id.textViewRecommend);
        shareTV.setTypeface(App.helveticaType);
        TextView buyTV = (TextView) header.findViewById(R.id.buyTextView);
        buyTV.setTypeface(App.helveticaType);
        TextView recommendTitle = (TextView) header.findViewById(R.id.RecommendTitle);
        recommendTitle.setTypeface(App.helveticaType);

        // Nine phrases. Random.nextInt(size) later picks an index from 0 to 8, so each add shows
        // one of them.
        congratsList.add("Great Find!");
        congratsList.add("Success!");
        congratsList.add("Voila!");
        congratsList.add("Added Successfully!");
        congratsList.add("High Five!");
        congratsList.add("Cool!");
        congratsList.add("Awesome!");
        congratsList.add("Muy Bien!");
        congratsList.add("Bueno!");

        final RelativeLayout congratsContainer = (RelativeLayout) findViewById(R.id.toast_container);
        // Hidden at start; an add shows it, and the background thread hides it again.
        congratsContainer.setVisibility(View.GONE);
        this.congratsLabel = (TextView) findViewById(R.id.toast_txt_success);
        this.congratsLabel.setTypeface(App.helveticaType);


        // Any exception here, such as a missing "name" or "EAN" key or an absent "product" extra,
        // jumps to the final catch. The views set up after the failing line are then left without
        // text or listeners.
        try {
            // The extra must hold a JSON object string with, at least, name.USA, EAN, brand, INCI,
            // h, a and allg, because the code below reads them with get calls that throw when a
            // key is missing.
            this.product = new JSONObject(extras.getString("product"));

            setTitle(this.product.getJSONObject("name").getString("USA"));

            /*
            Product is inside a Washbag
             */

            final boolean[] isWashbag = {false};

            // Uses one-element arrays so the anonymous click listeners can flip the flag while the
            // captured reference stays final. A missing extra reads as false.
            if ( extras.getBoolean("isWashbag")){
                isWashbag[0] = true ;
            }

            final boolean[] isWishlist = {false};

            if ( extras.getBoolean("isWishlist")){
                isWishlist[0] = true ;
            }

            /*
            If opened from the wishlist, color the wishlist button
             */

            final ImageButton btnWish = (ImageButton) header.findViewById(R.id.btnWish);


            if( isWishlist[0]){
                // The background is a filled circle when the product is already in the wishlist
                // and an outlined circle otherwise, both drawn by createBitMap in the wishlist
                // color.
                btnWish.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.wishlist), true) ));
                btnWish.setImageDrawable(getResources().getDrawable(R.drawable.added_wishlist));

            }else{
                btnWish.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.wishlist), false)));

            }

            // A single toast is built once and reused by both toggle buttons when no Parse user is
            // logged in. It shows at the top, centered.
            final Toast loginToast= Toast.makeText(this, "Please, log in first.", Toast.LENGTH_LONG);
            loginToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP,0,0);


            /*
            Toggle the product in the wishlist
            Change Button color and flags
             */
            btnWish.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     // Without a logged-in user, the click only shows the toast,
                                     // and neither the button nor the flag changes.
                                     if(ParseUser.getCurrentUser() == null) {
                                         loginToast.show();
                                     }else{

                                         try {

                                             // Removal updates the button first, sends the delete
                                             // request in the background and clears the flag.
                                             if (isWishlist[0]) {
                                                 btnWish.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.wishlist), false)));
                                                 btnWish.setImageDrawable(getResources().getDrawable(R.drawable.add_wishlist));

                                                 if(ParseUser.getCurrentUser()!=null) {
                                                     // The path has the form /wishlist/<user
                                                     // objectId>/<EAN>. If EAN is missing, the
                                                     // JSONException skips the line that clears the flag,
                                                     // so the button shows removed while the flag still
                                                     // reads true.
                                                     new ApiChannel.DeleteRequest().execute("/wishlist/" + ParseUser.getCurrentUser().getObjectId() + "/" + product.getString("EAN"));
                                                 }

                                                 isWishlist[0] = false;

                                             } else {
                                                 // Adding redraws the button as filled before the
                                                 // request is sent, so the UI changes even if the PUT
                                                 // later fails.
                                                 btnWish.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.wishlist), true)));
                                                 btnWish.setImageDrawable(getResources().getDrawable(R.drawable.added_wishlist));

                                                 // Runs the PUT on its own thread because get()
                                                 // blocks until the request finishes, which must not
                                                 // happen on the UI thread.
                                                 Thread productSending = new Thread()
                                                 {
                                                     public void run()
                                                     {
                                                         try
                                                         {


                                                             if(ParseUser.getCurrentUser()!=null) {
                                                                 // Same path form as the delete. get() waits for the
                                                                 // result, so the banner delay below starts only
                                                                 // after the server has answered or failed.
                                                                 new ApiChannel.PutRequest().execute("/wishlist/" + ParseUser.getCurrentUser().getObjectId() + "/"  + product.getString("EAN")).get();
                                                             }
                                                         }
                                                         catch (InterruptedException ignored) {}
                                                         catch (ExecutionException e){e.printStackTrace();}
                                                         catch (JSONException e){e.printStackTrace();}

                                                         finally
                                                         {
                                                             try {
                                                                 // Runs in finally, so the banner stays up for at
                                                                 // least one more second after the request, whether
                                                                 // it succeeded or threw.
                                                                 sleep(1000);
                                                             } catch (InterruptedException e) {
                                                                 e.printStackTrace();
                                                             }
                                                             // View changes must happen on the UI thread, so
                                                             // hiding the banner is posted there from this worker
                                                             // thread.
                                                             runOnUiThread(new Runnable()
                                                             {
                                                                 public void run()
                                                                 {
                                                                     congratsContainer.setVisibility(View.GONE);

                                                                 }
                                                             });
                                                         }
                                                     }
                                                 };


                                                 // Picks an index from 0 to size minus 1, so any
                                                 // phrase in the list can appear.
                                                 congratsLabel.setText(congratsList.get(new Random().nextInt(congratsList.size())));
                                                 congratsContainer.setVisibility(View.VISIBLE);
                                                 productSending.start();
                                                 // The flag becomes true as soon as the thread
                                                 // starts, without waiting for the PUT result. A
                                                 // second tap before the request finishes therefore
                                                 // takes the removal branch.
                                                 isWishlist[0] = true;
                                             }

                                         } catch (JSONException e) {e.printStackTrace();}
                                     }
                                 }
            });


            /*
            If opened from the washbag, color the washbag button
             */

            final ImageButton btnWash = (ImageButton) header.findViewById(R.id.btnWash);

            // The washbag button follows the same pattern as the wishlist button, using the
            // washbag color and drawables and the /washbag/ path.
            if( isWashbag[0]){
                btnWash.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.washbag), true)));
                btnWash.setImageDrawable(getResources().getDrawable(R.drawable.added_washbag));

            }else{
                btnWash.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.washbag), false)));

            }



            /*
            Toggle the product in the washbag
            Change Button color and flags
             */


            btnWash.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {

                                           // Same login gate as the wishlist button, and it shares
                                           // the same toast.
                                           if(ParseUser.getCurrentUser() == null) {
                                               loginToast.show();
                                           }else{
                                               try {

                                                   if (isWashbag[0] ) {
                                                       btnWash.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.washbag), false)));
                                                       btnWash.setImageDrawable(getResources().getDrawable(R.drawable.add_washbag));

                                                       if(ParseUser.getCurrentUser()!=null) {
                                                           // The path has the form /washbag/<user
                                                           // objectId>/<EAN>, sent without waiting. The flag is
                                                           // then cleared, unless building the path threw.
                                                           new ApiChannel.DeleteRequest().execute("/washbag/" + ParseUser.getCurrentUser().getObjectId() + "/" + product.getString("EAN"));
                                                       }

                                                       isWashbag[0] = false;

                                                   } else {

                                                       btnWash.setBackgroundDrawable(new BitmapDrawable(getResources(), createBitMap(getResources().getColor(R.color.washbag), true)));
                                                       btnWash.setImageDrawable(getResources().getDrawable(R.drawable.added_washbag));

                                                       // A blocking PUT plus a one-second delay on a worker
                                                       // thread, then the banner is hidden on the UI
                                                       // thread, as for the wishlist.
                                                       Thread productSending = new Thread()
                                                       {
                                                           public void run()
                                                           {
                                                               try
                                                               {


                                                                   if(ParseUser.getCurrentUser()!=null) {
                                                                       new ApiChannel.PutRequest().execute("/washbag/" + ParseUser.getCurrentUser().getObjectId() + "/" + product.getString("EAN")).get();
                                                                   }
                                                               }
                                                               catch (InterruptedException ignored) {}
                                                               catch (ExecutionException e){e.printStackTrace();}
                                                               catch (JSONException e){e.printStackTrace();}

                                                               finally
                                                               {
                                                                   try {
                                                                       sleep(1000);
                                                                   } catch (InterruptedException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                                   runOnUiThread(new Runnable()
                                                                   {
                                                                       public void run()
                                                                       {
                                                                           congratsContainer.setVisibility(View.GONE);

                                                                       }
                                                                   });
                                                               }
                                                           }
                                                       };


                                                       congratsLabel.setText(congratsList.get(new Random().nextInt(congratsList.size())));
                                                       congratsContainer.setVisibility(View.VISIBLE);
                                                       productSending.start();
                                                       // Set right after the thread starts, not when the
                                                       // server confirms the add.
                                                       isWashbag[0] = true;
                                                   }
                                               } catch (JSONException e) {e.printStackTrace();}
                                           }
                                       }});

            // Maps the h and a flags to warningInt. h and a gives 4, h alone gives 2, a alone
            // gives 3, and neither gives 0. For example, h=true and a=false gives 2.
            if (this.product.getBoolean("h")) {
                if (this.product.getBoolean("a")) {
                    warningInt = 4;
                } else {
                    warningInt = 2;
                }
            } else {
                if (this.product.getBoolean("a")) {
                    warningInt = 3;
                } else {
                    warningInt = 0;
                }
            }
            // Sends a product-shown event with the EAN, brand, warning code, the number of INCI
            // entries and a "brand - name" string. For a product with 12 INCI entries,
            // selectedInciCount is "12".
            ApiChannel.trackProductShownEvent(new JSONObject()
                    .put("SearchEAN", this.product.getString("EAN"))
                    .put("Brand", this.product.getString("brand"))
                    .put("WarningInteger", String.valueOf(warningInt))
                    .put("selectedInciCount", String.valueOf(this.product.getJSONArray("INCI").length()))
                    .put("Name", this.product.getString("brand") + " - " + this.product.getJSONObject("name").getString("USA")));

            ((TextView) findViewById(R.id.txtName)).setText(this.product.getJSONObject("name").getString("USA"));
            ((TextView) findViewById(R.id.txtName)).setTypeface(App.helveticaType);
            ((TextView) findViewById(R.id.txtBrand)).setText(this.product.getString("brand"));
            ((TextView) findViewById(R.id.txtBrand)).setTypeface(App.helveticaType);



            ((TextView) findViewById(R.id.product_txt_iHave)).setTypeface(App.helveticaType, Typeface.BOLD);
            ((TextView) findViewById(R.id.product_txt_iWant)).setTypeface(App.helveticaType, Typeface.BOLD);

            // getString throws rather than returning null when "image" is absent. A throw here
            // stops the rest of onCreate through the outer catch. When present, Picasso loads the
            // URL into the product image.
            if (this.product.getString("image") != null) {
                Picasso.with(this).load(this.product.getString("image")).into((ImageView) findViewById(R.id.prodImageView));
            }

            // Shares a plain-text link built from the product EAN through the system send intent.
            // If EAN is missing, the intent goes out without any text.
            findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    try {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://s3.share.example/p/?" + product.getString("EAN"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });


            // An empty INCI array means the ingredients are not known yet. This branch shows the
            // pending icon and text, and the other status rules are skipped.
            if (this.product.getJSONArray("INCI").length() == 0) {
                TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                txtStatus.setTypeface(App.helveticaType);
                ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_pending));
                ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_pending));
                txtStatus.setTextColor(Color.parseColor("#FFB3B3B3"));
                txtStatus.setText(getResources().getString(R.string.activity_product_btn_pending));
            } else {
                // The status below depends on h, then a, then allg. Each case sets the same small
                // icon, the large button background and the status text together, so those three
                // always match.
                Log.d("Opening product", this.product.toString());
                Log.d("Opening product inci", String.valueOf(this.product.getJSONArray("INCI")));
                // The h branch always colors the text with CosmBrown. Within it, a and allg choose
                // one of four drawables and strings.
                if (this.product.getBoolean("h")) {
                    TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                    txtStatus.setTypeface(App.helveticaType);
                    // With h and a true, allg chooses between the toxic-allergen-personal and
                    // toxic-personal resources.
                    if (this.product.getBoolean("a")) {
                        if (this.product.getBoolean("allg")) {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_toxic_allergen_personal));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_toxic_allergen_personal));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_toxic_allergen_personal));
                        } else {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_toxic_personal));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_toxic_personal));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_toxic_personal));
                        }
                    } else {
                        // With h true and a false, allg chooses between the toxic-allergen and
                        // plain toxic resources.
                        if (this.product.getBoolean("allg")) {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_toxic_allergen));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_toxic_allergen));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_toxic_allergen));
                        } else {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_toxic));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_toxic));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_toxic));
                        }
                    }
                    txtStatus.setTextColor(getResources().getColor(R.color.CosmBrown));
                } else {
                    // Without h, allg takes priority over a alone for the color. Both allg cases
                    // end in CosmBrown text.
                    if (this.product.getBoolean("allg")) {
                        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                        txtStatus.setTypeface(App.helveticaType);
                        ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_allergen));
                        ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_allergen));
                        txtStatus.setText(getResources().getString(R.string.activity_product_btn_allergen));

                        // This check overrides the allergen resources set just above. With a true
                        // the personal variant wins, and otherwise the plain allergen set is
                        // applied again.
                        if (this.product.getBoolean("a")) {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_allergen_personal));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_allergen_personal));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_allergen_personal));
                        } else {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_allergen));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_allergen));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_allergen));
                        }
                        txtStatus.setTextColor(getResources().getColor(R.color.CosmBrown));
                    } else {
                        // With neither h nor allg, a alone picks the personal status, and
                        // otherwise the product is shown as safe. Each uses its own fixed text
                        // color.
                        if (this.product.getBoolean("a")) {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_personal));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_personal));
                            TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                            txtStatus.setTypeface(App.helveticaType);
                            txtStatus.setTextColor(Color.parseColor("#FF672E92"));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_personal));
                        } else {
                            ((ImageView) findViewById(R.id.imgProductStatus)).setImageDrawable(getResources().getDrawable(R.drawable.product_safe));
                            ((Button) findViewById(R.id.bigImgProductStatus)).setBackgroundDrawable(getResources().getDrawable(R.drawable.product_safe));
                            TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                            txtStatus.setTypeface(App.helveticaType);
                            txtStatus.setTextColor(Color.parseColor("#ff18c873"));
                            txtStatus.setText(getResources().getString(R.string.activity_product_btn_safe));
                        }
                    }
                }
            }

            // Opens the ingredient screen, or shows a pending dialog when there are no
            // ingredients. The check compares the INCI array's string form with "[]", which is how
            // an empty JSON array prints.
            findViewById(R.id.inciLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (product.getString("INCI").equals("[]")) {
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(getResources().getString(R.string.activity_product_btn_pending_dialog_title))
                                    .setMessage(getResources().getString(R.string.activity_product_btn_pending_dialog_message))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Intent myIntent = new Intent(v.getContext(), IngredientsViewActivity.class);
                            myIntent.putExtra("name", product.getJSONObject("name").getString("USA"));
                            // These arrays are passed through from this activity's own extras and
                            // are not computed here. If the opener did not supply them, the next
                            // screen receives null.
                            myIntent.putExtra("hazards", extras.getBooleanArray("hazards"));
                            myIntent.putExtra("alerts", extras.getBooleanArray("alerts"));
                            myIntent.putExtra("allergens", extras.getBooleanArray("allergens"));
                            myIntent.putExtra("label", extras.getStringArray("label"));
                            // The ingredient list goes across as the JSON array string, so the
                            // next screen must parse it again.
                            myIntent.putExtra("list", product.getJSONArray("INCI").toString());
                            v.getContext().startActivity(myIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // The large status button does the same as the ingredient row. The only differences
            // are that its pending dialog uses fixed English strings instead of string resources
            // and it reads the list with getString.
            findViewById(R.id.bigImgProductStatus).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (product.getString("INCI").equals("[]")) {
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle("Product in analysis")
                                    .setMessage("We're analysing this product ingredients. Check this product later.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Intent myIntent = new Intent(v.getContext(), IngredientsViewActivity.class);
                            // getString on an array value returns its JSON text, so this sends the
                            // same string as toString on the array.
                            myIntent.putExtra("list", product.getString("INCI"));
                            myIntent.putExtra("name", product.getJSONObject("name").getString("USA"));
                            myIntent.putExtra("hazards", extras.getBooleanArray("hazards"));
                            myIntent.putExtra("alerts", extras.getBooleanArray("alerts"));
                            myIntent.putExtra("allergens", extras.getBooleanArray("allergens"));
                            myIntent.putExtra("label", extras.getStringArray("label"));
                            v.getContext().startActivity(myIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Whether an affiliate link exists is decided by whether the JSON lookups below
            // succeed. Any JSONException from affiliate, main or price selects the "Coming soon"
            // handler in the catch.
            LinearLayout buyLayout = (LinearLayout) findViewById(R.id.buyLayout);
            try {
                this.affiliate = this.product.getJSONObject("affiliate");
                // The price text is displayed as it is, apart from padding a single trailing
                // decimal digit and appending the currency.
                String price = this.affiliate.getJSONObject("main").getString("price");
                try {
                    // An empty price is shown empty, with no currency. Example: "12,5" splits into
                    // ["12","5"], and since the last part has one digit the result is "12,50".
                    // Then " " and the value of cur are appended.
                    if (!price.equals("")) {
                        String[] p = price.split(",");
                        // Only a comma is treated as the decimal separator. "12.5" has no comma,
                        // gives a single part and gets no zero added.
                        if (p.length > 1 && p[p.length - 1].length() == 1) {
                            price += "0";
                        }
                        // If cur is missing, the exception is caught here and the price is still
                        // shown without a currency.
                        price += " " + this.affiliate.getJSONObject("main").getString("cur");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                ((TextView) findViewById(R.id.txtPrice)).setText(price);
                // Records the click with hasAffiliate set to true, then opens the affiliate
                // main.url in BrowserActivity with the info and store extras.
                buyLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            ApiChannel.trackProductAffiliateClickEvent(new JSONObject()
                                    .put("SearchEAN", product.getString("EAN"))
                                    .put("Brand", product.getString("brand"))
                                    .put("Name", product.getJSONObject("name").getString("USA"))
                                    .put("WarningInteger", String.valueOf(warningInt))
                                    .put("hasAffiliate", true));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If main.url is missing, the exception is only logged and the browser
                        // activity still starts, without a url extra.
                        Intent myIntent = new Intent(v.getContext(), BrowserActivity.class);
                        try {
                            myIntent.putExtra("url", affiliate.getJSONObject("main").getString("url"));
                            myIntent.putExtra("info", "false");
                            myIntent.putExtra("store", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        v.getContext().startActivity(myIntent);
                    }
                });
            } catch (JSONException e1) {
                // Used when there is no affiliate data. It records the click with hasAffiliate set
                // to false and shows a dialog instead of opening a store.
                buyLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            ApiChannel.trackProductAffiliateClickEvent(new JSONObject()
                                    .put("SearchEAN", product.getString("EAN"))
                                    .put("Brand", product.getString("brand"))
                                    .put("Name", product.getJSONObject("name").getString("USA"))
                                    .put("WarningInteger", String.valueOf(warningInt))
                                    .put("hasAffiliate", false));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new AlertDialog.Builder(v.getContext())
                                .setTitle("Coming soon!")
                                .setMessage("We don't yet have the link to this product. But we will soon!")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            }

            // The initial capacity of 3 matches the number of recommendations kept below. The
            // adapter, the task and the callback all hold this same list object.
            this.recommendedProducts = new ArrayList<JSONObject>(3);
            // The adapter is built on recommendedProducts itself, so whatever the task puts into
            // that list is what the rows show.
            final ProductItemAdapter arrayAdapter = new ProductItemAdapter(listView.getContext(), R.layout.product_expanded_list_item, this.recommendedProducts, true);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // The callback ignores its own parameter and works on the shared recommendedProducts
            // list, which the task is also given.
            ApiChannel.getRecommendationsTask recommendationTask = new ApiChannel.getRecommendationsTask(new ApiChannel.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(ArrayList<JSONObject> recomendations) {
                    progressBar.setVisibility(View.GONE);
                    Log.d("recommendations size", String.valueOf(recommendedProducts.size()));
                    // When there are more than three results, picks three distinct ones at random.
                    // Lists of three or fewer are left as they are.
                    if (recommendedProducts.size() > 3) {
                        Log.d("Randomizing!", "recomend");
                        ArrayList<JSONObject> randomizedRecommendedProducts = new ArrayList<JSONObject>();
                        // Removing each picked item prevents picking it twice. For 7 items, the
                        // index is drawn from 7, then 6, then 5, leaving 3 chosen items.
                        for (int x = 0; x < 3; x++) {
                            int r = new Random().nextInt(recommendedProducts.size());
                            randomizedRecommendedProducts.add(recommendedProducts.get(r));
                            recommendedProducts.remove(r);
                        }
                        Log.d("rand size", String.valueOf(randomizedRecommendedProducts.size()));
                        // Clearing and refilling keeps the same list object, so the adapter still
                        // points at the list that now holds the three picks.
                        recommendedProducts.clear();
                        recommendedProducts.addAll(randomizedRecommendedProducts);
                    }
                }
            }, arrayAdapter, this.recommendedProducts, true);
            try {
                // The first argument is "category/<category>/<sub_category>" with each "/" inside
                // a name encoded as "%2F". For example, "Hair/Skin" becomes "Hair%2FSkin". The
                // second argument is the product EAN.
                recommendationTask.execute(new String[]{"category/" + this.product.getString("category").replace("/", "%2F") + "/" + this.product.getString("sub_category").replace("/", "%2F"), this.product.getString("EAN")});
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The adapter is attached right after the task starts, while the shared list may still
            // be empty and the progress bar is still showing.
            listView.setAdapter(arrayAdapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Position 0 is the header, so firstVisibleItem equal to 1 means the header
                    // has scrolled off and a recommendation is at the top. The flag limits the
                    // event to once.
                    if (firstVisibleItem == 1 && !flagRecommendationsViewed) {
                        flagRecommendationsViewed = true;
                        try {
                            ApiChannel.trackRecommendationsScrolledEvent(new JSONObject()
                                    .put("SearchEAN", product.getString("EAN"))
                                    .put("Brand", product.getString("brand"))
                                    .put("Name", product.getJSONObject("name").getString("USA"))
                                    .put("WarningInteger", String.valueOf(warningInt)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Opens another ProductActivity for the tapped recommendation. getItemAtPosition goes
            // through the list's header-aware adapter, so the header offset is already handled.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ApiChannel.trackProductRecommendationTappedEvent(new JSONObject()
                                .put("ProductEAN", product.getString("EAN")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                    // The recommendation's JSON text becomes the new screen's "product" extra, so
                    // it must carry the same keys this screen reads.
                    myIntent.putExtra("product", listView.getItemAtPosition(position).toString());
                    try {
                        // The arrays are read from the recommendation object with a cast. A
                        // JSONException from a missing key is only logged, so the intent can leave
                        // with some arrays unset.
                        myIntent.putExtra("hazards", (boolean[]) ((JSONObject) listView.getItemAtPosition(position)).get("hazards"));
                        myIntent.putExtra("alerts", (boolean[]) ((JSONObject) listView.getItemAtPosition(position)).get("alerts"));
                        myIntent.putExtra("allergens", (boolean[]) ((JSONObject) listView.getItemAtPosition(position)).get("allergens"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Uses the stored activity reference because this runs inside the listener.
                    that.startActivity(myIntent);
                }

            });

        } catch (Exception e) {
            // The single catch for the whole setup. Failures are only logged, and the screen stays
            // partly set up.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product, menu);
        // Looks up the platform's action bar title view by name. A result of 0 means no such id
        // exists, and the title is left unstyled.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                // Centers the title by making it as wide as the screen in pixels, with a fixed
                // right margin of 50. This cast requires the title's parent to use LinearLayout
                // params.
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);
            }
        }
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;
        // The up arrow enabled in onCreate closes this screen. All other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            out = true;
        } else out = super.onOptionsItemSelected(item);
        return out;
    }

    /**
     * Draws the circle used as a toggle button background, filled for the added state and outlined
     * otherwise, in the given color.
     */
    private Bitmap createBitMap(int myColor, boolean fill){

        // A 100 by 100 bitmap with an alpha channel, so the area outside the circle stays
        // transparent.
        Bitmap bitMap = Bitmap.createBitmap(100,100, Config.ARGB_8888);
        bitMap = bitMap.copy(bitMap.getConfig(), true); //to make it mutable

        Canvas canvas = new Canvas(bitMap);

        // create a paint in the given color
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(myColor);


        // The style is the only difference between the two states. The stroke width set below only
        // affects the outline.
        if(fill)
            paint.setStyle(Style.FILL); // filled circle
        else
            paint.setStyle(Style.STROKE); // outlined circle

        paint.setStrokeWidth(2); // set stroke width

        // Center (50,50) with radius 40 leaves a 10-pixel margin inside the 100-pixel square, so a
        // 2-pixel stroke is not clipped.
        canvas.drawCircle(50,50,40,paint); // Draw circle

        return bitMap;
    }
}
