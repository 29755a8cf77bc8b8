/*
 * Shows the user's profile tab. When no Parse user is signed in it shows a login button; otherwise
 * it shows the profile header, the action items, the user's face, hair and scalp types, and up to
 * ten recent notifications from the local Parse datastore. newInstance fills two static JSON
 * dictionaries that pair entries of four string arrays with the same-index entries of their _en
 * arrays, and refreshFragment uses the reverse dictionary to turn stored user values into display
 * text. onCreateView binds every view, calls refreshFragment and then notificationsManager.
 * Tapping a type "1" notification searches for the product by EAN and opens ProductActivity.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {
	
	private Button btnlogin;
	/**
	 * Public and static so code outside this fragment, such as MyAlertsActivity.saveUserToParse,
	 * can reach them; each onCreateView overwrites them with the newest view's widgets.
	 */
	public static ImageView userImage;
	public static TextView userFirstName;
	private ViewPager mViewPager;
	private Activity thatActivity;
	private RelativeLayout profileActionsContainer;
	private RelativeLayout profileHead;
	private RelativeLayout profileBack;
	private TextView type1, type2, type3;
	private NotificationItemAdapter notificationsAdapter;
	private ArrayList<JSONObject> notificationsList;
	private ArrayList<JSONObject> notificationProduct;
	private View rootView;
	/**
	 * dictionary maps an entry of a plain array to the entry at the same index in its _en array,
	 * and dictionaryReverse maps the other way. Both are static, so repeated newInstance calls put
	 * the same keys again and overwrite them rather than duplicating. If two arrays hold the same
	 * entry, the array processed later wins.
	 */
	public static JSONObject dictionary = new JSONObject();
	public static JSONObject dictionaryReverse = new JSONObject();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Copied from static MainActivity fields when the fragment is created, so those must
	    // already be set.
	    this.mViewPager = MainActivity.mViewPager;
	    this.thatActivity = MainActivity.thatActivity;
	}
	
	/**
	 * Needs Resources to build the dictionaries before any view exists, and refreshFragment relies
	 * on them. Each _en array must be at least as long as its partner or the loop throws
	 * ArrayIndexOutOfBoundsException; for example, index 2 of the face array is paired with index
	 * 2 of its _en array.
	 */
	public static FragmentProfile newInstance(Resources res) {
		FragmentProfile myFragment = new FragmentProfile();

	    Bundle args = new Bundle();
	    myFragment.setArguments(args);
	    
	    // dictionary
	    String[] es = res.getStringArray(R.array.string_array_face_skin_type);
		String[] en = res.getStringArray(R.array.string_array_face_skin_type_en);
		for(int i=0; i<es.length; i++) {
			try {
				dictionary.put(es[i], en[i]);
				dictionaryReverse.put(en[i], es[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		es = res.getStringArray(R.array.string_array_body_skin_type);
		en = res.getStringArray(R.array.string_array_body_skin_type_en);
		for(int i=0; i<es.length; i++) {
			try {
				dictionary.put(es[i], en[i]);
				dictionaryReverse.put(en[i], es[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		es = res.getStringArray(R.array.string_array_scalp_type);
		en = res.getStringArray(R.array.string_array_scalp_type_en);
		for(int i=0; i<es.length; i++) {
			try {
				dictionary.put(es[i], en[i]);
				dictionaryReverse.put(en[i], es[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		es = res.getStringArray(R.array.string_array_hair_type);
		en = res.getStringArray(R.array.string_array_hair_type_en);
		for(int i=0; i<es.length; i++) {
			try {
				dictionary.put(es[i], en[i]);
				dictionaryReverse.put(en[i], es[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		    
		Log.d("build fp", dictionary.toString());
	    return myFragment;
	  }
	
	  public View onCreateView(final LayoutInflater inflater,
						ViewGroup container, Bundle savedInstanceState) {
	
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(
						R.layout.fragment_user_profile, container, false);
		
		btnlogin=(Button)rootView.findViewById(R.id.loginButton);
		userFirstName=(TextView)rootView.findViewById(R.id.profileName);	
		userImage = (ImageView)rootView.findViewById(R.id.Alerts_profileImage);		
		profileHead = (RelativeLayout)rootView.findViewById(R.id.profileLayout);
		profileActionsContainer=(RelativeLayout)rootView.findViewById(R.id.profile_actions_container);
		
		// Starts in the logged-out layout; refreshFragment switches it once it checks the current
		// user.
		btnlogin.setVisibility(View.VISIBLE);
		profileHead.setVisibility(View.GONE);
		profileHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
		        Intent intent = new Intent(context, ProfileInfoActivity.class);
		        context.startActivity(intent);
			}
		});
		
		userFirstName.setTypeface(App.helveticaType);
		
		TextView label = (TextView) rootView.findViewById(R.id.label);
		label.setTypeface(App.helveticaType);
		
		TextView label1 = (TextView) rootView.findViewById(R.id.label1);
		label1.setTypeface(App.helveticaType);
		
		TextView label2 = (TextView) rootView.findViewById(R.id.label2);
		label2.setTypeface(App.helveticaType);
		
		TextView label3 = (TextView) rootView.findViewById(R.id.label3);
		label3.setTypeface(App.helveticaType);
		
		TextView label4 = (TextView) rootView.findViewById(R.id.label4);
		label4.setTypeface(App.helveticaType);
		
		type1 = (TextView) rootView.findViewById(R.id.type1);
		type1.setTypeface(App.helveticaType);
		
		type2 = (TextView) rootView.findViewById(R.id.type2);
		type2.setTypeface(App.helveticaType);
		
		type3 = (TextView) rootView.findViewById(R.id.type3);
		type3.setTypeface(App.helveticaType);
		
		Button btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
		btnUpdate.setTypeface(App.helveticaType);
		
		profileBack = (RelativeLayout) rootView.findViewById(R.id.loginBack);
		// This padding (10 top, 20 bottom) belongs to the logged-out layout; refreshFragment sets
		// it to 0 when a user is present.
		profileBack.setPadding(0, 10, 0, 20);
			
		
		btnlogin.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						inflater.getContext().startActivity(new Intent(inflater.getContext(),LoginCenterActivity.class));
					}
		});
		
		// Must run after all the fields above are assigned, because refreshFragment dereferences
		// them. notificationsAdapter is still null on this first call, so nothing is notified.
		refreshFragment();
		
		if(ParseUser.getCurrentUser()!=null) {
			try {
				// This is a blocking fetch on the calling thread, and it runs after
				// refreshFragment has already read the user fields, so freshly fetched values
				// appear only on a later refresh.
				ParseUser.getCurrentUser().fetchIfNeeded();
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		
		
        rootView.findViewById(R.id.itemMyAlerts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inflater.getContext().startActivity(new Intent(inflater.getContext(), MyAlertsActivity.class));
			}
		});
        
        rootView.findViewById(R.id.itemWashBag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inflater.getContext().startActivity(new Intent(inflater.getContext(), WashbagActivity.class));
			}
		});
        
        rootView.findViewById(R.id.itemWishList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inflater.getContext().startActivity(new Intent(inflater.getContext(), WishlistActivity.class));
			}
		});
        
        TextView settingsLabel = (TextView)rootView.findViewById(R.id.labelSettings);
        settingsLabel.setTypeface(App.helveticaType);
        
        rootView.findViewById(R.id.itemSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inflater.getContext().startActivity(new Intent(inflater.getContext(), SettingsActivity.class));
			}
		});
		
        // Called last because it needs rootView and fills the list asynchronously.
        notificationsManager();
		return rootView;
	}
	
	/**
	 * Resets the shared static views to an empty name and the placeholder photo.
	 */
	protected void clearUser() {
		userFirstName.setText("");
		userImage.setImageResource(R.drawable.nophoto);
	}
	
	protected void showuserImageWithURI(Bitmap bitmap) {
		userImage.setImageBitmap(bitmap);
		
	}

	/**
	 * Switches between the two layouts. For a signed-in user, each stored type value is looked up
	 * as a key in dictionaryReverse. If a value is not a key, getString throws, and because one
	 * try covers all three lookups, the remaining type fields are left unchanged.
	 */
	protected void refreshFragment() {
		Log.d("Refresh Fragment", this.getClass().toString());
		if(notificationsAdapter != null) {
			notificationsAdapter.notifyDataSetChanged();
		}
		if(ParseUser.getCurrentUser()!=null) {
			profileBack.setPadding(0, 0, 0, 0);
			btnlogin.setVisibility(View.INVISIBLE);
			profileHead.setVisibility(View.VISIBLE);
			profileActionsContainer.setVisibility(View.VISIBLE);
			
			Log.d("reverse dict", dictionaryReverse.toString());
			Log.d("dict", dictionary.toString());
			try {
				if(ParseUser.getCurrentUser().getString("faceType") != null)
					type1.setText(dictionaryReverse.getString(ParseUser.getCurrentUser().getString("faceType")));
				if(ParseUser.getCurrentUser().getString("hairType") != null)
					type2.setText(dictionaryReverse.getString(ParseUser.getCurrentUser().getString("hairType")));
				if(ParseUser.getCurrentUser().getString("scalpType") != null)
					type3.setText(dictionaryReverse.getString(ParseUser.getCurrentUser().getString("scalpType")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Hands the shared static image and name views over to be filled, passing false as the
			// flag.
			MyAlertsActivity.saveUserToParse(userImage,userFirstName,false);
		}
		else{
			Log.d("User is null", "current user");
			profileBack.setPadding(0, 10, 0, 20);
			btnlogin.setVisibility(View.VISIBLE);
			profileHead.setVisibility(View.GONE);
			profileActionsContainer.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Sets up the notifications list and its click handler, then loads the rows asynchronously
	 * from the local datastore.
	 */
	private void notificationsManager() {
		
		TextView notificationsLabel = (TextView) rootView.findViewById(R.id.notifications_txt_label);
        notificationsLabel.setTypeface(App.helveticaType);
		
		final ListView notificationsListView = (ListView) rootView.findViewById(R.id.notifications_lv_listView);
		Button btnViewAll = (Button) rootView.findViewById(R.id.notifications_btn_viewAll);
		btnViewAll.setTypeface(App.helveticaType);
		final ProgressBar progressBarNotifications = (ProgressBar) rootView.findViewById(R.id.progressBarNotifications);
		
		// The adapter is later built over this same list, so click positions index the same rows
		// that are displayed.
		notificationsList = new ArrayList<JSONObject>();	
		
		notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Only type "1" rows respond to a tap; other types are ignored.
					if(notificationsList.get(position).getString("type").equals("1")) {
						progressBarNotifications.setVisibility(View.VISIBLE);
						// Passed to SearchTask as the list it fills. The callback then reads the
						// first product from this list, so it expects at least one result.
						notificationProduct = new ArrayList<JSONObject>();
						ApiChannel.SearchTask sTask = new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
							@Override
							public void onTaskCompleted(ArrayList<JSONObject> results) {
								progressBarNotifications.setVisibility(View.GONE);
								Intent myIntent = new Intent(progressBarNotifications.getContext(), ProductActivity.class);
								myIntent.putExtra("product", notificationProduct.get(0).toString());
								try {
									// The casts assume the search stored these values as raw
									// boolean[] and String[] objects inside the JSONObject.
									boolean[] h = (boolean[])notificationProduct.get(0).get("hazards");
									boolean[] a = (boolean[])notificationProduct.get(0).get("alerts");
									myIntent.putExtra("hazards",h);
									myIntent.putExtra("alerts", a);
									myIntent.putExtra("label", (String[])notificationProduct.get(0).get("label"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
				        		progressBarNotifications.getContext().startActivity(myIntent);
							}
						}, null, notificationProduct, false);
						// The query is the row's EAN with "?limit=1" appended, so only one product
						// is requested.
						sTask.execute(new String[]{notificationsList.get(position).getString("EAN")+"?limit=1"});
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
		// load notifications from the local Parse datastore
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Notifications");
		// Reads only objects already pinned on the device; no network request is made here.
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> res, ParseException e) {
				// On an error, the list and adapter are left as they were.
				if(e == null) {
					notificationsList.clear();
					// only add 10 items
					int notificationsShown = 10;
					// The datastore returns the oldest first: reversed, the loop keeps the newest
					// notificationsShown, newest first.
					res = new ArrayList<ParseObject>(res);
					Collections.reverse(res);
					// Stops at whichever limit comes first: 25 results give 10 rows, while 4
					// results give 4.
					for (int i = 0; i != res.size() && i != notificationsShown; i++) {
						String type = res.get(i).getString("type");
						
						try {
							if(type.equals("1")) {
								// Only type "1" rows keep their EAN, which the click handler needs
								// for the search.
								notificationsList.add(new JSONObject().put("type", type).put("data", res.get(i).getString("data")).put("EAN", res.get(i).getString("EAN")));
							}
							else {
								notificationsList.add(new JSONObject().put("type", type).put("data", res.get(i).getString("data")));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					
					
					// A new adapter is created on each load, but it wraps notificationsList, so
					// notifyDataSetChanged in refreshFragment redraws these rows.
					notificationsAdapter = new NotificationItemAdapter(notificationsListView.getContext(), R.layout.notifications_list_item, notificationsList);
					notificationsListView.setAdapter(notificationsAdapter);
				}
				
			}
			
		});
	}
	
	/**
	 * Renders each notification as an icon, a text label and an arrow, chosen by the row's "type".
	 */
	private class NotificationItemAdapter extends ArrayAdapter<JSONObject> {
		
		private final List<JSONObject> data;
		private final Context mContext;
		private final int layoutResourceId;
		
	    public NotificationItemAdapter(Context context, int resource, List<JSONObject> objects) {
	        super(context, resource, objects);
            data = objects;
            mContext = context;
            layoutResourceId = resource;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        ViewHolder holder;

	        if (view == null) {
                // Casts the context to Activity; it comes from the ListView, so the list must live
                // in an Activity context.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.notification_img_icon);
                holder.label = (TextView) view.findViewById(R.id.notification_txt_label);
                holder.label.setTypeface(App.helveticaType);
                holder.arrow = (ImageView) view.findViewById(R.id.notification_img_arrow);
                // Hidden on creation; getView sets it again for every row because recycled views
                // keep the previous row's state.
                holder.arrow.setVisibility(View.INVISIBLE);
	               
                view.setTag(holder);
	        } else {
                holder = (ViewHolder) view.getTag();
            }
	        
	        try {
	        	String type = data.get(position).getString("type");
	        	
	        	holder.label.setText(data.get(position).getString("data"));
	        	// Each branch sets both the icon and the arrow so a recycled view never shows the
	        	// previous row's state: "0" shows the cosmetic icon, "1" shows the makeup icon
	        	// with an arrow marking it as tappable, and any other type clears the icon.
	        	if(type.equals("0")) {
	        		holder.icon.setImageResource(R.drawable.cosm_icon_rounded_small);
	        		holder.arrow.setVisibility(View.INVISIBLE);
	        	}
	        	else if (type.equals("1")) {
	        		holder.icon.setImageResource(R.drawable.search_icon_makeup);
	        		holder.arrow.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		holder.icon.setImageResource(0);
	        		holder.arrow.setVisibility(View.INVISIBLE);
	        	}
	        } catch (JSONException e) {
				e.printStackTrace();
			}

	        return view;
	    }

	    /**
	     * Stored with setTag so a recycled row skips repeating its findViewById lookups.
	     */
	    private class ViewHolder {
	    	ImageView icon;
	    	TextView label;
	    	ImageView arrow;
	    }
	}
	
}
