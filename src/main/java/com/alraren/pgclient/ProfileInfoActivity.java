/*
 * Lets the signed-in Parse user edit name, username, profile picture and four type choices.
 * onCreate builds one radio group per entry of columns and a map from stored values to button ids,
 * then uses that map to check the user's saved choices. Picking an image puts a JPEG ParseFile on
 * the current user. The Done action checks that no other user holds the username, then
 * updateUserProfile writes the choices, name and username, saves in the background and closes the
 * screen. Labels become stored values through FragmentProfile's dictionary.
 */
package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoActivity extends Activity
{
    /**
     * Request code sent with the chooser and matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    private ImageView userImage;
    private TextView notificationText;
    private TextView username, name;
    private RelativeLayout container;
    /**
     * Filled by addOption in call order, so index i always belongs to columns.get(i).
     */
    private ArrayList<RadioGroup> radioGroupList = new ArrayList<RadioGroup>();

    /**
     * Maps each option's stored value (dictionary applied to its label) to the RadioButton id;
     * used only to restore saved choices in onCreate.
     */
    private JSONObject radioButtonMap = new JSONObject();

    // User columns, in the same order as the option sections added in onCreate
    private final List<String> columns = Arrays.asList(
            "faceType", "skinType", "scalpType", "hairType" );

    /**
     * Captured when the activity is instantiated, so FragmentProfile.dictionary must already be
     * loaded, and a later replacement of that static is not seen here.
     */
    private JSONObject dictionary = FragmentProfile.dictionary;
    private JSONObject dictionaryReverse = FragmentProfile.dictionaryReverse;

    private Boolean didChangeUsername = false;

    private String selectedImagePath;
    private Uri selectedImageUri;

    /**
     * Set in onActivityResult and handed to the profile fragment on Done; stays null if no image
     * was picked or decoding failed.
     */
    private Bitmap bitmap;

    @Override
    public void onResume(){
        super.onResume();
        // Reassigns App.mixpanel on each resume from this activity and the token in resources.
        App.mixpanel = MixpanelAPI.getInstance( this, getString( R.string.mixpanel_token ));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_profile_info);

        // With no signed-in user only the layout is shown and none of the view fields are bound.
        if( ParseUser.getCurrentUser() != null ) {

            userImage = (ImageView) findViewById(R.id.profileImage);

            // Shows the stored picture by URL; a new pick replaces it later through setImageURI.
            if (ParseUser.getCurrentUser().get("profileImage") != null) {
                ParseFile fileObject = (ParseFile) ParseUser.getCurrentUser().get("profileImage");

                String pictureURL = fileObject.getUrl();
                Picasso.with(userImage.getContext()).load(pictureURL).into(userImage);
            }

            container = (RelativeLayout) findViewById( R.id.profileLayout );
            // Tapping the profile area opens the image chooser, and the result arrives in
            // onActivityResult.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageIntent(SELECT_PICTURE);
                }
            });


            name = (TextView) findViewById(R.id.name);

            if( ParseUser.getCurrentUser().getString("name") != null )
                name.setText(ParseUser.getCurrentUser().getString("name"));

            username = (TextView) findViewById(R.id.username);

            if( ParseUser.getCurrentUser().getUsername() != null )
                username.setText(ParseUser.getCurrentUser().getUsername());

            // Initialize notification text
            notificationText = (TextView) findViewById(R.id.notificationText);
            notificationText.setTypeface(App.helveticaType);

            // Button inflation
            LinearLayout container = (LinearLayout) findViewById(R.id.container);
            // Each addOption call appends one header, one group and one radioGroupList entry.
            List<String> options = Arrays.asList(getResources().getStringArray(R.array.string_array_face_skin_type));
            addOption(container, getResources().getString(R.string.face_neck_skin_type), R.drawable.search_icon_face, options);
            options = Arrays.asList(getResources().getStringArray(R.array.string_array_body_skin_type));
            addOption(container, getResources().getString(R.string.body_skin_type), R.drawable.search_icon_bathandbody, options);
            options = Arrays.asList(getResources().getStringArray(R.array.string_array_scalp_type));
            addOption(container, getResources().getString(R.string.scalp_type), R.drawable.search_icon_fragrance, options);
            options = Arrays.asList(getResources().getStringArray(R.array.string_array_hair_type));
            addOption(container, getResources().getString(R.string.hair_type), R.drawable.search_icon_hair, options);

            Log.d("map", radioButtonMap.toString());
            // Has to run after all groups exist because it needs radioButtonMap filled. A saved
            // value that is missing from the map throws JSONException, which is logged, and that
            // group stays unchecked.
            for (String column : columns) {
                String option = ParseUser.getCurrentUser().getString(column);
                if (option != null) {
                    Log.d("Select opt", option);
                    try {
                        // Checking a button inside a RadioGroup unchecks its siblings, so each
                        // section ends with at most one option selected.
                        RadioButton rb = (RadioButton) findViewById(radioButtonMap.getInt(option));
                        if( rb != null )
                            rb.setChecked(true);
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds one section: an icon-and-label header followed by a RadioGroup with one button per
     * option label, both appended to container. Sizes are raw pixels, such as the 50 by 50 icon
     * and the 15 px label padding.
     */
    private void addOption( LinearLayout container, String sectionName, int sectionIcon, List<String> options ){

        // Create the section header
        LinearLayout header = new LinearLayout( this );
        header.setGravity( Gravity.CENTER_VERTICAL );

        // Create the icon
        ImageView icon = new ImageView( this );
        icon.setLayoutParams(new LinearLayout.LayoutParams( 50, 50 ));
        icon.setImageResource( sectionIcon );

        // Create the section name
        TextView label = new TextView( this );
        label.setPadding(15, 0 , 0, 0);
        label.setTypeface(App.helveticaType);
        label.setTextColor( getResources().getColor( R.color.CosmBrown ));
        label.setText(sectionName);

        header.addView( icon );
        header.addView( label );

        // Create the radio button group
        RadioGroup radioGroup = new RadioGroup( this );
        radioGroup.setBackgroundResource( R.color.white );

        // Add a button for each option
        for( String item : options ){
            RadioButton option = new RadioButton( this );
            option.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
            option.setText( item );
            option.setTextColor( getResources().getColor( R.color.CosmBrown ));
            option.setTypeface( App.helveticaType );
            option.setOnClickListener(new View.OnClickListener() { // Check the option when clicked
                @Override
                public void onClick(View v) { ((RadioButton) v).setChecked(true); }
            });
            // The button goes into the group before getId is read because RadioGroup gives a child
            // without an id a generated one; read any earlier, the map would get no usable id.
            radioGroup.addView( option );
            try {
                // A label that is missing from dictionary throws; it is logged, and that button
                // cannot be restored from a saved value.
                radioButtonMap.put(dictionary.getString(item), option.getId());
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }

        container.addView(header);
        container.addView(radioGroup);
        // Appended after the views so the list index matches section order.
        radioGroupList.add( radioGroup );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_info, menu);

        // Change title of action bar
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // setDisplayHomeAsUpEnabled shows the up arrow, handled as android.R.id.home in
        // onOptionsItemSelected.
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // getIdentifier returns 0 when the platform has no such id, and the styling is skipped.
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {

                // Set text color
                title.setTextColor( getResources().getColor( R.color.CosmBrown ));

                // Set bold font
                title.setTypeface( App.helveticaType, Typeface.BOLD );

                // Update the title margins
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams)title.getLayoutParams();
                // The cast assumes the title sits in a LinearLayout; its width becomes the screen
                // width in pixels, with a 50 px right margin.
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);

                // Centrar texto
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        // Closes without saving anything from the form.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_done) {

            // Clears any earlier message before validating again.
            notificationText.setText( "" );
            Log.d("username", username.getText().toString());
            if( username.getText().toString().equals( "" )) {
                notificationText.setText(R.string.activity_login_emptyusername);
            }
            else {
                // Looks for any user who already holds the typed username.
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("username", username.getText().toString());
                query.getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        Log.d("parseCall", "1");
                        if (e == null) {
                            // A match that is the current user itself passes, so an unchanged
                            // username can be saved.
                            if (user != null && !user.getObjectId().equals( ParseUser.getCurrentUser().getObjectId() )) {
                                notificationText.setText(R.string.activity_login_usernameTaken);
                            } else {
                                updateUserProfile();
                                // The decoded bitmap goes to the profile fragment only when a new
                                // picture was chosen in this visit.
                                if(bitmap != null)
                                    MainActivity.fragmentProfile.showuserImageWithURI(bitmap);
                                MainActivity.fragmentProfile.refreshFragment();
                                finish();
                            }
                        }
                        else{
                            // Parse reports a query with no match as an error rather than a null
                            // user, so a free username arrives here; other query errors follow the
                            // same path, and the profile is saved.
                            updateUserProfile();
                            if(bitmap != null)
                                MainActivity.fragmentProfile.showuserImageWithURI(bitmap);
                            MainActivity.fragmentProfile.refreshFragment();
                            finish();
                        }
                    }
                });
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the form into the current Parse user and starts a background save; it returns before
     * the save finishes.
     */
    private void updateUserProfile()
    {
        Log.d("updateUserProfile()", getClass().toString());

        ParseUser user = ParseUser.getCurrentUser();
        if( user != null ) {
            for( int i = 0; i < columns.size(); i++ ){
                    // -1 means nothing is checked, and that column keeps its stored value. For i =
                    // 0 the face group's checked label is mapped through dictionary and written to
                    // "faceType".
                    if( radioGroupList.get( i ).getCheckedRadioButtonId() != -1 ) {
                        Log.d("radioid", String.valueOf( radioGroupList.get( i ).getCheckedRadioButtonId() ));
                        Log.d("col:" + columns.get(i), String.valueOf(((RadioButton)findViewById(radioGroupList.get(i).getCheckedRadioButtonId())).getText()));
                        try {
                            // A label that is missing from dictionary throws, and only that column
                            // is skipped while the rest are still written.
                            user.put(columns.get(i), dictionary.getString( String.valueOf( ((RadioButton)findViewById(radioGroupList.get( i ).getCheckedRadioButtonId())).getText() )));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            }

            user.setUsername( username.getText().toString() );

            String nameUpdate = name.getText().toString();
            user.put("name", nameUpdate);
            // Shows the new name on the profile screen at once instead of waiting for a reload.
            FragmentProfile.userFirstName.setText( nameUpdate );

            // This save also sends any profileImage file put on the user in onActivityResult,
            // since nothing in this activity saves it there.
            user.saveInBackground();

        }
        else {
            Log.d("User info update error", "user is null");
        }

    }

    // Request image from the gallery
    private void openImageIntent( int requestCode ) {

        Intent intent = new Intent();
        // Any image MIME type is accepted, through a chooser of apps that can supply content.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored, leaving the previous image and
        // bitmap in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {

                // setImageURI shows the pick at once, before the slower decode below.
                selectedImageUri = data.getData();
                Log.d("Image Path : " + selectedImageUri, ".");
                userImage.setImageURI(selectedImageUri);

                // La imagen cambio!!
                MyAlertsActivity.userEdited = true;

                // Load the selected image
                bitmap = null;

                try {
                    // Decodes the full-size image; an IOException leaves bitmap null, so Done
                    // skips the fragment image update.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                    Log.d("bitmap", bitmap.toString());

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes at JPEG quality 80, so a PNG pick is also uploaded as JPEG bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Create the ParseFile
                    try {
                        // Named after the username, so "user1" gives "user1.jpg"; the file is only
                        // put on the user here and goes up with the next save.
                        ParseFile file = new ParseFile(ParseUser.getCurrentUser().getUsername() + ".jpg", byteArray);
                        ParseUser.getCurrentUser().put("profileImage", file);
                        FragmentProfile.userImage.setImageURI(selectedImageUri);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the file path column for a content URI through managedQuery, whose cursor the activity
     * manages. The URI must match a row, because the result of moveToFirst is not checked.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
}
