/*
 * Shows the signed-in Parse user's wishlist in a grid, filled by ApiChannel.WishlistTask through a
 * shared list and adapter. In normal mode, tapping an item opens ProductActivity with that
 * product's data. The edit menu item switches the grid into modal multi-choice mode; there a tap
 * checks an item, and the delete action removes the checked items from the list and sends one
 * DELETE request per item. Leaving the action mode restores the menu items and the normal click
 * listener. Without a current user, onCreate sets up no list, adapter or click listener.
 */
package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends Activity {

    private GridView wishlistGridView;
    private ProductItemAdapter wishlistAdapter;
    private ArrayList<JSONObject> wishlistList;
    private Menu mainMenu;
    /**
     * Kept as a field so both the delete menu item and onDestroyActionMode can put back the normal
     * open-product behaviour after edit mode replaces it.
     */
    private AdapterView.OnItemClickListener wishlistClickListener = new OnItemClickClass();

    @Override
    public void onResume() {
        super.onResume();
        // The Mixpanel instance is fetched again on every resume and stored in the shared
        // App.mixpanel field.
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        wishlistGridView = (GridView) findViewById(R.id.wishlistGridView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (ParseUser.getCurrentUser() != null) {
            wishlistList = new ArrayList<JSONObject>();
            // The same list object goes to the adapter and to the task below, so both work on one
            // set of items.
            wishlistAdapter = new ProductItemAdapter(wishlistGridView.getContext(),
                    R.layout.product_expanded_list_item, wishlistList, true);
            wishlistGridView.setAdapter(wishlistAdapter);
            // The callback only hides the progress bar; the list and adapter are handed to the
            // task itself.
            ApiChannel.WishlistTask sTask = new ApiChannel.WishlistTask(new ApiChannel.OnTaskCompleted() {
                public void onTaskCompleted(ArrayList<JSONObject> list) {
                    progressBar.setVisibility(View.GONE);
                }
            }, wishlistAdapter, wishlistList, false);
            sTask.execute(ParseUser.getCurrentUser().getObjectId());
            wishlistGridView.setOnItemClickListener(wishlistClickListener);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wishlist, menu);
        // Kept so the edit and delete items can be shown or hidden later, from outside this
        // callback.
        mainMenu = menu;

        // Looks up the platform's own action bar title view by name; getIdentifier returns 0 when
        // no such id exists, which skips the styling.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The title is stretched to the full screen width, with a 50 px right margin, so
                // that centring it centres it on the screen.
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
        boolean r;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            WishlistActivity.this.finish();
            r = true;
        } else if (id == R.id.action_delete) {
            // Pressing delete from the options menu ends edit mode: it restores the open-product
            // listener and swaps delete back to edit.
            wishlistGridView.setOnItemClickListener(wishlistClickListener);
            mainMenu.findItem(R.id.action_delete).setVisible(false);
            mainMenu.findItem(R.id.action_edit).setVisible(true);
            r = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_edit) {
            Log.d("edit", "tapped");
            mainMenu.findItem(R.id.action_delete).setVisible(true);
            mainMenu.findItem(R.id.action_edit).setVisible(false);

            for (int i = 0; wishlistList != null && i < wishlistList.size(); i++) {

                Log.d(String.valueOf(i), wishlistGridView.getItemAtPosition(i).toString());
            }

            wishlistGridView.setDrawSelectorOnTop(true);
            wishlistGridView.setSelector(this.getResources().getDrawable(R.drawable.bg_blur));

            // In this mode, checking an item starts the contextual action mode, which drives the
            // listener set below.
            wishlistGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

            wishlistGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {

                    Log.d("item changed", String.valueOf(position));

                    // The title shows the current count, for example three checked items give "3
                    // Selected".
                    final int checkedCount = wishlistGridView.getCheckedItemCount();
                    mode.setTitle(checkedCount + " Selected");


                    wishlistAdapter.toggleSelection(position);

                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean r;
                    switch (item.getItemId()) {
                        case R.id.action_delete:

                            SparseBooleanArray selected = wishlistGridView.getCheckedItemPositions();

                            Log.d("Let's delete", String.valueOf(wishlistGridView.getCheckedItemCount()));
                            // SparseBooleanArray keeps its keys in ascending order, so this walks
                            // from the highest checked position down. Removing later items first
                            // leaves lower positions pointing at the same entries; for example
                            // with positions 1 and 3 checked, removing 1 first would make position
                            // 3 refer to the old item 4.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                Log.d("it", String.valueOf(i));
                                // Positions that were checked and then unchecked can still be
                                // present with a false value, so they are skipped here.
                                if (selected.valueAt(i)) {
                                    JSONObject selecteditem = wishlistAdapter.getItem(selected.keyAt(i));
                                    wishlistList.remove(selecteditem);

                                    try {
                                        if (ParseUser.getCurrentUser() != null) {
                                            // Each DELETE runs in the background, one after the
                                            // other. The path is built from the user id and the
                                            // item's EAN. Failures are only logged, and the item
                                            // has already been removed from the local list.
                                            new ApiChannel.DeleteRequest().execute("/wishlist/" + ParseUser.getCurrentUser().getObjectId() + "/" + selecteditem.getString("EAN"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            mainMenu.findItem(R.id.action_edit).setVisible(true);

                            Log.d("washlist", String.valueOf(wishlistList.size()));

                            mode.finish(); // Action picked, so close the CAB
                            r = true;
                            break;
                        default:
                            r = false;
                            break;
                    }

                    return r;
                }


                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate the menu for the CAB
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.main, menu);
                    menu.findItem(R.id.action_delete).setVisible(true);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the action mode's menu was not changed.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Here you can make any necessary updates to the activity when
                    // the CAB is removed. By default, selected items are deselected/unchecked.
                    Log.d("Remove seleciton", ":(");
                    // Runs both after a delete and when the user leaves the action mode; it
                    // reverts the menu and puts back the listener that opens ProductActivity.
                    mainMenu.findItem(R.id.action_delete).setVisible(false);
                    mainMenu.findItem(R.id.action_edit).setVisible(true);

                    wishlistAdapter.removeSelection();
                    wishlistGridView.setOnItemClickListener(wishlistClickListener);
                }

            });


            // While editing, a plain tap checks the item instead of opening it, which also starts
            // the action mode if none is active.
            wishlistGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    wishlistGridView.setItemChecked(position, true);
                }
            });
            r = super.onOptionsItemSelected(item);

        } else
            r = super.onOptionsItemSelected(item);
        return r;

    }

    private class OnItemClickClass implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Intent myIntent = new Intent(v.getContext(), ProductActivity.class);
            // The product is sent as its JSON string, and the extras below are added only if the
            // object already holds Java boolean and String arrays under these keys.
            myIntent.putExtra("product", wishlistList.get(position).toString());
            try {
                // get throws JSONException for a missing key; it is caught and logged, the extras
                // already added stay, and the activity still starts.
                boolean[] h = (boolean[]) wishlistList.get(position).get("hazards");
                boolean[] a = (boolean[]) wishlistList.get(position).get("alerts");
                myIntent.putExtra("hazards", h);
                myIntent.putExtra("alerts", a);
                myIntent.putExtra("allergens", (boolean[]) wishlistList.get(position).get("allergens"));
                myIntent.putExtra("isWishlist", true);
                myIntent.putExtra("label", (String[]) wishlistList.get(position).get("label"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The view's own context starts the activity, so it opens even when some extras were
            // not added.
            v.getContext().startActivity(myIntent);
        }
    }

}
