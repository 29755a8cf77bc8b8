/*
 * Lets the user pick alerts in two modes that share one ListView. At first it lists the ready-made
 * alert lists from Parse with a checkbox per row, and each checkbox click at once adds or removes
 * the user's ListSubscriptions record and updates ApiChannel's shared subscription lists. Typing
 * in the search box switches the list to ingredient search results with multiple choice; on submit
 * the checked ingredients and their translations are merged into ApiChannel's personal alert lists
 * and saved to the user's Alertlist, which is created if the user has none. MyAlertsActivity's
 * static list views are rebound with the new data before or as the screen closes.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAlertActivity extends Activity implements View.OnClickListener {

	Button submitButton;
	/**
	 * Used only by executeSearch, which takes its results from channel.searchIngredient.
	 */
	private ApiChannel channel = new ApiChannel();
	private final Context that = this;
	ListView listView;
	ArrayAdapter<String> adapterAdds;
	private ArrayList<String> ingredientList = new ArrayList<String>();
	/**
	 * The "dict" object of the latest search; onClick looks up each selected ingredient's
	 * translation array in it by name, so it must come from the search that produced the current
	 * list.
	 */
	private JSONObject translation = new JSONObject();
	/**
	 * One flag per ready-made list, indexed by row position. It is allocated only after the lists
	 * load, and each checkbox's change listener writes it before that checkbox's click listener
	 * reads it.
	 */
	protected boolean[] checkStates;
	private ArrayList<ParseObject> subscriptionList = new ArrayList<ParseObject>();
	public ArrayList<String> submissionListSelected = new ArrayList<String>();
	/**
	 * True while the list shows ready-made lists; executeSearch clears it, which makes onClick
	 * save the checked ingredients instead of only closing.
	 */
	boolean isSubslist;

	@Override
	public void onResume() {
		super.onResume();

		App.mixpanel = MixpanelAPI.getInstance(this,
				getString(R.string.mixpanel_token));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alert);

		// Starts in subscription mode; nothing sets it back to true once a search has run.
		isSubslist = true;

		listView = (ListView) findViewById(R.id.listView);

		LayoutInflater inflater = (LayoutInflater) that
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.footer_add_ingredients, null,
				false);

		// The footer is added before any adapter is set, which older platform versions require for
		// addFooterView.
		listView.addFooterView(footer);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		submitButton = (Button) findViewById(R.id.submitButton);

		submitButton.setOnClickListener(this);

		submitButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so normal click handling still
				// reaches onClick.
				return false;
			}

		});

		SearchManager searchManager = (SearchManager) this
				.getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setFocusable(false);

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		// With iconified-by-default off, the search field is shown expanded rather than as an
		// icon.
		searchView.setIconifiedByDefault(false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false lets the SearchView also carry out its default submit action.
				executeSearch(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// An emptied box does not search, so the last results stay shown.
				if (newText.length() > 0) {
					executeSearch(newText);
				}

				return false;
			}
		});

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Alertlist");
		query.whereEqualTo("Type", "readymade");
		// include fetches each list's fromUser object with the query, so the adapter can read its
		// name without another request.
		query.include("fromUser");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> alertList, ParseException e) {
				if (e == null) {

					for (int i = 0; i < alertList.size(); i++) {
						// subscriptionList is the array the adapter holds, so every list loaded is
						// shown by the adapter set last.
						subscriptionList.add(alertList.get(i));
						SubscriptionItemAdapter adapter = new SubscriptionItemAdapter(
								listView.getContext(), R.layout.subscription_item_list,
								subscriptionList);
						listView.setAdapter(adapter);
					}

					// Sized to the loaded lists so checkStates[position] is valid for every row;
					// on a failed query it is not allocated at all.
					checkStates = new boolean[subscriptionList.size()];
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStop runs whenever the screen leaves view, including after finish, so MyAlertsActivity
		// gets fresh subscription names whether or not the submit button was used.
		ApiChannel.readyMadeLists.clear();

		MyAlertsActivity.loadSubscriptionAlerts();
		ApiChannel.adapterSubs = new ArrayAdapter<String>(
				MyAlertsActivity.alertlistView.getContext(),
				android.R.layout.simple_list_item_1,
				ApiChannel.subscriptionNames);
		MyAlertsActivity.alertlistView.setAdapter(ApiChannel.adapterSubs);
	}

	private void executeSearch(final String query) {
		isSubslist = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The result must hold "data", an array of ingredient names, and "dict", keyed by
				// those names; a missing key is only logged, and the list then shows whatever
				// names were read before it.
				JSONObject output = channel.searchIngredient(query);

				ingredientList = new ArrayList<String>();

				try {
					translation = output.getJSONObject("dict");

					for (int i = 0; i < output.getJSONArray("data").length(); i++) {
						ingredientList.add(output.getJSONArray("data")
								.getString(i));
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

				Log.d("My Alerts", "showing " + ingredientList.toString());
				Log.d("My Alerts", "translation " + translation.toString());

				// A fresh adapter with the built-in multiple-choice row replaces the subscription
				// adapter, which is why onClick reads the selected names from adapterAdds.
				adapterAdds = new ArrayAdapter<String>(listView.getContext(),
						android.R.layout.simple_list_item_multiple_choice,
						ingredientList);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setAdapter(adapterAdds);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// readyMadeLists is emptied on both paths, as in onStop.
		ApiChannel.readyMadeLists.clear();

		if (isSubslist == true) {
			// Subscriptions were already saved row by row in the adapter, so this path only
			// refreshes MyAlertsActivity and closes.
			MyAlertsActivity.loadSubscriptionAlerts();
			ApiChannel.adapterSubs = new ArrayAdapter<String>(
					MyAlertsActivity.alertlistView.getContext(),
					android.R.layout.simple_list_item_1,
					ApiChannel.subscriptionNames);
			MyAlertsActivity.alertlistView.setAdapter(ApiChannel.adapterSubs);
			finish();

		} 

		else {
			SparseBooleanArray checked = listView.getCheckedItemPositions();

			final ArrayList<String> selectedItems = new ArrayList<String>();
			// The array can keep positions that were checked and then unchecked, with value false,
			// so each entry is tested. Example: {0:true, 2:false, 3:true} yields the names at
			// positions 0 and 3.
			for (int i = 0; i < checked.size(); i++) {
				// Item position in adapter
				int position = checked.keyAt(i);
				// Add item if it is checked
				if (checked.valueAt(i)) {
					selectedItems.add(adapterAdds.getItem(position));

				}

			}

			// The toast appears before the query, so it shows even when the save later fails.
			Toast.makeText(that, "Saving alerts", Toast.LENGTH_SHORT).show();

			ParseQuery<ParseObject> query = ParseQuery.getQuery("Alertlist");
			// No Type filter is applied: the first Alertlist owned by the user is updated, and a
			// new personal one is made only when the user owns none.
			query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> alertList, ParseException e) {
					if (e == null) {

						if (alertList.size() > 0) {
							// Update
							final ParseObject p = alertList.get(0);

							List<String> alertIngredients = p
									.getList("ingredientList");

							// When the stored list has no ingredientList field, none of the steps
							// below run and the screen stays open.
							if (alertIngredients != null) {

								for (int i = 0; i < selectedItems.size(); i++) {
									ApiChannel.personalAlertsVisible
											.add(selectedItems.get(i));
									ApiChannel.personalAlerts
											.add(selectedItems.get(i));

									try {
										// Each ingredient's translation array from the latest
										// search is stored under its name; an ingredient absent
										// from translation is only logged and gets no entry, so
										// the later getString for it is only logged as well.
										ApiChannel.personalAlertsTranslation
												.put(selectedItems.get(i),
														translation
																.getJSONArray(selectedItems
																		.get(i)));
									} catch (JSONException e1) {

										e1.printStackTrace();
									}

								}

								Log.d("My Alerts",
										"list visible "
												+ ApiChannel.personalAlerts
														.toString());
								Log.d("My Alerts",
										"add list parse "
												+ ApiChannel.personalAlertsVisible
														.toString());
								Log.d("My Alerts",
										"add translation "
												+ ApiChannel.personalAlertsTranslation
														.toString());

								// Only the new items' translations are added; the
								// others were added when they were saved or loaded.
								for (String item : selectedItems) {
									try {
										ApiChannel.personalAlerts
												.add(ApiChannel.personalAlertsTranslation
														.getString(item));
									} catch (JSONException e1) {

										e1.printStackTrace();
									}
								}

								// The whole merged visible list and translation map overwrite the
								// stored fields, not just the new items.
								p.put("ingredientList",
										ApiChannel.personalAlertsVisible);
								p.put("ingredientList_translations",
										ApiChannel.personalAlertsTranslation);
								p.saveInBackground(new SaveCallback() {

									@Override
									public void done(ParseException e) {
										if (e == null) {

											// This runs in the save callback, so MyAlertsActivity
											// is updated only after the server has accepted the
											// list.
											MyAlertsActivity
													.calculateFooterHeight();

											ApiChannel.adapter = new ArrayAdapter<String>(
													MyAlertsActivity.alertlistViewFooter
															.getContext(),
													android.R.layout.simple_list_item_1,
													ApiChannel.personalAlertsVisible);

											MyAlertsActivity.alertlistViewFooter
													.setAdapter(ApiChannel.adapter);
											int totalHeight = 0;

											for (int i = 0; i < ApiChannel.adapter
													.getCount(); i++) {
												View listItem = ApiChannel.adapter
														.getView(
																i,
																null,
																MyAlertsActivity.alertlistViewFooter);
												// measure(0, 0) passes UNSPECIFIED specs, so each
												// row reports its natural height.
												listItem.measure(0, 0);
												totalHeight += listItem
														.getMeasuredHeight();
											}

											ViewGroup.LayoutParams params = MyAlertsActivity.alertlistViewFooter
													.getLayoutParams();
											// Summing the row heights plus one divider between
											// each pair sizes the footer list to show every row at
											// once. Example: 3 rows of 48px with a 2px divider
											// give 144 + 2 × 2 = 148px.
											params.height = totalHeight
													+ (MyAlertsActivity.alertlistViewFooter
															.getDividerHeight() * (ApiChannel.adapter
															.getCount() - 1));
											MyAlertsActivity.alertlistViewFooter
													.setLayoutParams(params);
											MyAlertsActivity.alertlistViewFooter
													.requestLayout();

											// finish also leads to onStop, which rebinds
											// MyAlertsActivity's subscription list.
											finish();
										} else {
											e.printStackTrace();
											// On a failed save the screen stays open, so the user
											// can submit again.
											showSaveProblem();
										}

									}

								});

							}
						} else {
							// Insert
							for (int i = 0; i < selectedItems.size(); i++) {
								ApiChannel.personalAlerts.add(selectedItems
										.get(i));
								ApiChannel.personalAlertsVisible
										.add(selectedItems.get(i));
								try {
									ApiChannel.personalAlertsTranslation
											.put(selectedItems.get(i),
													translation
															.getJSONArray(selectedItems
																	.get(i)));
								} catch (JSONException e1) {

									e1.printStackTrace();
								}
							}

							// This loop covers every visible item, not only the ones just
							// selected.
							for (String item : ApiChannel.personalAlertsVisible) {
								try {
									ApiChannel.personalAlerts
											.add(ApiChannel.personalAlertsTranslation
													.getString(item));
								} catch (JSONException e1) {

									e1.printStackTrace();
								}
							}

							ParseObject p = new ParseObject("Alertlist");
							p.put("ingredientList",
									ApiChannel.personalAlertsVisible);
							p.put("ingredientList_translations",
									ApiChannel.personalAlertsTranslation);
							// fromUser is what the query above matches on, so later submits update
							// this record instead of making another.
							p.put("fromUser", ParseUser.getCurrentUser());
							// Type "personal" sets the record apart from the "readymade" lists
							// loaded in onCreate.
							p.put("Type", "personal");

							p.saveInBackground(new SaveCallback() {

								@Override
								public void done(ParseException e) {
									if (e == null) {

										// Unlike the update path, this one does not resize the
										// footer list after rebinding it.
										MyAlertsActivity.calculateFooterHeight();

										ApiChannel.adapter = new ArrayAdapter<String>(
												MyAlertsActivity.alertlistViewFooter
														.getContext(),
												android.R.layout.simple_list_item_1,
												ApiChannel.personalAlertsVisible);

										MyAlertsActivity.alertlistViewFooter
												.setAdapter(ApiChannel.adapter);

										finish();
									} else {
										Log.d("Error", "Saving AlertList "
												+ e.toString());
										showSaveProblem();
									}

								}

							});

						}

					} else {
						// A failed lookup saves nothing and keeps the screen open.
						Log.d("score", "Error: " + e.getMessage());
						showSaveProblem();
					}

				}

			});

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_add_alert, menu);

		// Titlebar text
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		// The title styling below works as on the other screens: it needs the platform title id
		// and a LinearLayout parent for the cast.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(getResources().getColor(R.color.CosmBrown));
				title.setTypeface(App.helveticaType, Typeface.BOLD);
				// Stretch the title over the full screen width to center it
				LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title
						.getLayoutParams();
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
		int id = item.getItemId();

		// Cancel
		if (id == android.R.id.home) {
			// finish is followed by the superclass call, whose result is returned for every item,
			// home included.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	// Adapter for the ready-made subscription lists
	public class SubscriptionItemAdapter extends ArrayAdapter<ParseObject> {
		/**
		 * Must be an Activity, because getView casts it to get the layout inflater.
		 */
		Context mContext;
		int layoutResourceId;
		ArrayList<ParseObject> data = null;

		public SubscriptionItemAdapter(Context context, int layoutResourceId,
				ArrayList<ParseObject> data) {
			super(context, layoutResourceId, data);
			this.data = data;
			this.mContext = context;
			this.layoutResourceId = layoutResourceId;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The parent must be a ListView for this cast; every row drawn is also marked checked
			// in that ListView.
			ListView mListView = (ListView) parent;
			mListView.setItemChecked(position, true);

			if (convertView == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				// A recycled row is reused as it is; only rows without one are inflated.
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			((TextView) convertView.findViewById(R.id.txtFromUser)).setText("by "
					+ data.get(position).getParseObject("fromUser")
							.get("name").toString());

			// Chinese locales read the _zh fields and any other language reads the base fields;
			// each field must be present, because toString is called on it.
			if (convertView.getContext().getResources().getConfiguration().locale
					.getLanguage().equals("zh") == true) {
				((TextView) convertView.findViewById(R.id.txtTitle))
						.setText(data.get(position).get("name_zh").toString());
				((TextView) convertView.findViewById(R.id.txtInfo)).setText(data
						.get(position).get("warningLabel_zh").toString());
			} else {
				((TextView) convertView.findViewById(R.id.txtTitle)).setText(data
						.get(position).get("name").toString());
				((TextView) convertView.findViewById(R.id.txtInfo)).setText(data
						.get(position).get("warningLabel").toString());

			}

			final CheckBox checkBox1 = (CheckBox) convertView
					.findViewById(R.id.checkbox1);

			// A recycled row's old listener must not see its new state, and
			// a row with no subscription starts unchecked.
			checkBox1.setOnCheckedChangeListener(null);
			checkBox1.setChecked(false);
			// A row is checked when its list's objectId is in ApiChannel.subscriptionObjects;
			// break stops at the first match so later iterations cannot uncheck it.
			for (int i = 0; i < ApiChannel.subscriptionObjects.size(); i++) {
				if (data.get(position).getObjectId()
						.equals(ApiChannel.subscriptionObjects.get(i))) {
					checkBox1.setChecked(true);
					break;
				} else {
					checkBox1.setChecked(false);
				}
			}

			// The listener reads the row position back from the tag
			checkBox1.setTag(position);

			checkBox1
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// The box is re-tagged on each bind, so the tag names the row it
							// currently shows, even after recycling.
							Integer pos = (Integer) buttonView.getTag();

							checkStates[pos] = isChecked;
						}
					});

			checkBox1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// CompoundButton toggles its state before calling its click listener, so
					// checkStates[position] already holds the new value when it is read here.
					final ParseObject subscription = subscriptionList
							.get(position);

					if (checkStates[position] == true) {
						ApiChannel.subscriptionObjects.add(subscription
								.getObjectId());
						ApiChannel.subscriptionNames.add(subscription
								.get("name").toString());
						
						// getList must return an ArrayList for this cast; each ingredient is
						// stored in subscriptionAlerts as its string form.
						ArrayList<?> alertList = (ArrayList<?>) subscription
						.getList("ingredientList");
						for(int j=0;j<alertList.size();j++){
							ApiChannel.subscriptionAlerts.add(alertList.get(j).toString());
						}

						// This query only checks for an existing record; the subscription record
						// is created in its callback when none is found.
						ParseQuery<ParseObject> deleteQuery = ParseQuery
								.getQuery("ListSubscriptions");
						deleteQuery.whereEqualTo("user",
								ParseUser.getCurrentUser());
						deleteQuery.whereEqualTo("list", subscription);
						deleteQuery.getFirstInBackground(new GetCallback<ParseObject>() {
							public void done(ParseObject object,
									ParseException e) {
								// Only a lookup that found no record makes one; an existing
								// record stays, and a failed lookup is reported.
								if (object == null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
									ParseObject listSub = new ParseObject(
											"ListSubscriptions");
									listSub.put("user", ParseUser
											.getCurrentUser());
									listSub.put("list", subscription);
									// The new record links the current user to this list; a failed
									// save only shows the notice, and the local lists keep the
									// subscription.
									listSub.saveInBackground(new SaveCallback() {

										@Override
										public void done(ParseException e) {
											if (e != null) {
												showSaveProblem();
											}

										}

									});

								} else if (object == null) {
									showSaveProblem();
								}

							}
						});
					} else if (checkStates[position] == false) {
						if (ApiChannel.subscriptionObjects.contains(subscription
								.getObjectId())) {
							// subscriptionObjects and subscriptionNames are parallel lists, so the
							// same index is removed from both.
							int position= ApiChannel.subscriptionObjects.indexOf(subscription
									.getObjectId());
							ApiChannel.subscriptionObjects.remove(position);
							ApiChannel.subscriptionNames.remove(position);
						
							
						}

						ParseQuery<ParseObject> deleteQuery = ParseQuery
								.getQuery("ListSubscriptions");
						deleteQuery.whereEqualTo("user",
								ParseUser.getCurrentUser());
						deleteQuery.whereEqualTo("list", subscription);
						deleteQuery.getFirstInBackground(new GetCallback<ParseObject>() {
							public void done(ParseObject object,
									ParseException e) {
								if (object == null) {
									Log.d("score",
											"The getFirst request failed.");
								} else {
									// deleteEventually removes the record once the server can be
									// reached, so unchecking also takes effect when offline.
									object.deleteEventually();
								}

							}
						});
					}

				}
			});

			return convertView;
		}
	}

	/** Tells the user that the alerts or a subscription could not be saved. */
	private void showSaveProblem() {
		// A neutral button with a null listener just dismisses the dialog.
		new AlertDialog.Builder(that).setTitle("Notice!")
				.setMessage("There was a problem saving the Alerts! Please try again.")
				.setNeutralButton("Ok", null).show();
	}

}
