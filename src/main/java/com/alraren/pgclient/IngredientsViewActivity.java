/*
 * Shows one product's ingredient list, read from the launching intent's extras, with a status icon
 * and label lines on each row for hazards, allergens and personal alerts. onCreate parses the
 * "list" extra into names and binds them through IngredientItemAdapter. The adapter also gets
 * boolean and label arrays that are read by the same row position. Tapping a row opens
 * BrowserActivity with that ingredient and either a "wiki" flag or the index of its group in
 * ApiChannel.hazards. On a Chinese-language device, a request fetches translations, and its reply
 * swaps in a new adapter and click listener built on the translated names.
 */
package com.alraren.pgclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientsViewActivity extends Activity {

	/**
	 * Ingredient names in display order. This stays null when the "list" extra is exactly "[]",
	 * and then no adapter, click handler or translation request is set up.
	 */
	private List<String> inciArray;
	/**
	 * Refers to the activity itself so the anonymous callbacks below can reach its resources.
	 */
	private Context that = this;
	
	@Override
	public void onResume() {
		super.onResume();

		// Fetches the analytics instance into the shared App field on every resume, using the
		// token from string resources.
		App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingredients_view);
        ApiChannel.trackIngredientsViewEvent();
		restoreActionBar();
		getActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras must carry "name" and "list"; a missing "list" makes the equals check below
        // throw.
        final Bundle extras = getIntent().getExtras();       
        Log.d(this.getClass().toString(), extras.getString("name"));
        this.setTitle(extras.getString("name"));
        // Only the exact text "[]" counts as empty.
        if(!extras.getString("list").equals("[]")){
            inciArray = new ArrayList<String>();
	        try {
	        	JSONArray tmp = new JSONArray(extras.getString("list"));
	        	for(int i=0; i<tmp.length(); i++)
	        		inciArray.add(tmp.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
				
				// Fallback parse for text that is not valid JSON. For example, ['A', "B"] loses
				// its quotes and brackets, leaving A, B, which splits into "A" and " B". The
				// leading space is kept here and trimmed later in the translation lookup.
				inciArray = Arrays.asList(extras.getString("list").replaceAll("\"", "")
		        		.replaceAll("'", "").replace("[", "").replace("]", "")
		        		.replace("\\/", "/").replace("\n", "").replace("\r", "")
		        		.replace("\\N", "").replace("\\R", "").split(","));
			}
	        
	        
	        final ListView lv = (ListView) findViewById(R.id.INCIlistView);
	        // These arrays, together with "alerts", are read by the same index as inciArray, so
	        // they must list the ingredients in the same order; any of them may be null.
	        final boolean hzds[] = extras.getBooleanArray("hazards");
	        final boolean allg[] = extras.getBooleanArray("allergens");
	        final String[] label = extras.getStringArray("label");
	        IngredientItemAdapter arrayAdapter = new IngredientItemAdapter(lv.getContext(), R.layout.ingredient_list_item, inciArray, hzds, extras.getBooleanArray("alerts"), label, allg); // an ArrayAdapter
	        lv.setAdapter(arrayAdapter);
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            Intent myIntent = new Intent(view.getContext(), BrowserActivity.class);
		            myIntent.putExtra("ing", inciArray.get(position));
		            // Null flag arrays, or a row that is neither hazard nor allergen, send the
		            // "wiki" flag. Otherwise the browser gets the hazard group index, which is -1
		            // when no group lists the name.
		            if(hzds == null || allg == null || !(hzds[position] || allg[position])){
		            	myIntent.putExtra("wiki", "true");
		            }else{
		            	int hazardIndex = checkIngredientVsHazards(inciArray.get(position));
		            	myIntent.putExtra("hazardIndex", hazardIndex);
		            }
		            startActivity(myIntent);
				}
	        	
	        });
	        
	        Log.d("Inci bef", inciArray.toString());
	        // Translation is requested only when the device language code is "zh".
	        if(that.getResources().getConfiguration().locale.getLanguage().equals("zh")){
		    		 ApiChannel.GetRequest rawData = new ApiChannel.GetRequest(new ApiChannel.OnTaskCompleted() {
							
							@Override
							public void onTaskCompleted(ArrayList<JSONObject> result) {
								if(result != null){
									Log.e("Start", "translation");
									// Maps each ingredient id to its Chinese name. An entry
									// without a "locale.zh" string is skipped on its own, so the
									// other entries are still used.
									JSONObject dict = new JSONObject();
									try {
										// Only the first result object's "data" array is read; any
										// exception from here on leaves the untranslated list on
										// screen.
										JSONArray data = result.get(0).getJSONArray("data");
										for(int i=0;i<data.length();i++){
											try {
												dict.put(data.getJSONObject(i).getString("_id"), data.getJSONObject(i).getJSONObject("locale").getString("zh"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										final List<String> translated = new ArrayList<String>();
										for(String ing:inciArray)
											try {
											// The lookup uses the trimmed name, so the spaces left
											// by the fallback split still match. A name with no
											// translation is kept as it is, so translated keeps
											// inciArray's length and order and the flag arrays
											// still line up.
											translated.add(dict.getString(ing.trim()));	
											} catch (JSONException e) {
												translated.add(ing);
											}
										IngredientItemAdapter arrayAdapter = new IngredientItemAdapter(lv.getContext(), R.layout.ingredient_list_item, translated, hzds, extras.getBooleanArray("alerts"), label, allg); // an ArrayAdapter
								        lv.setAdapter(arrayAdapter);
								        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									            Intent myIntent = new Intent(view.getContext(), BrowserActivity.class);
									            myIntent.putExtra("ing", translated.get(position));
									            if(hzds == null || allg == null || !(hzds[position] || allg[position])){
									            	myIntent.putExtra("wiki", "true");
									            }else{
									            	// The hazard search uses the untranslated name at
									            	// the same position, while "ing" carries the
									            	// translated one.
									            	int hazardIndex = checkIngredientVsHazards(inciArray.get(position));
									            	myIntent.putExtra("hazardIndex", hazardIndex);
									            }
									            startActivity(myIntent);
									        }
									        	
									     });
						            }catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						});
		    		 // The translated list replaces the shown one when the request answers.
		    		 rawData.execute(System.getProperty("skincheck.translation", "http://api.ingredients.example") + "/translation/inci/" + URLEncoder.encode(TextUtils.join(",", inciArray).replaceAll(" ", "%20")));
	        }
        }        
    }

    /**
     * Builds each ingredient row: the upper-cased name, one text line per label, and a single
     * status icon. The icon is chosen from flag arrays that are indexed by the row position.
     */
    public class IngredientItemAdapter extends ArrayAdapter<String> {

        Context mContext;
        int layoutResourceId;
        List<String> data = null;
        boolean[] inciHazards;
        boolean[] inciAlerts;
        boolean[] inciAllergens;
        String[] label;

        public IngredientItemAdapter(Context context, int layoutResourceId, List<String> data, boolean[] inciHazards, boolean[] inciAlerts, String[] label, boolean[] inciAllergens) {
            super(context, layoutResourceId, data);

            this.data = data;
            mContext = context;
            this.layoutResourceId = layoutResourceId;
            this.inciHazards = inciHazards;
            this.inciAlerts = inciAlerts;
            this.inciAllergens = inciAllergens;
            this.label = label;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused. Inflation casts mContext to Activity, so the adapter must
            // be given an activity context.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.txtIngredient)).setText(data.get(position).toUpperCase());
            ((TextView) convertView.findViewById(R.id.txtIngredient)).setTypeface(App.helveticaType);
            LinearLayout labelContainer = ((LinearLayout) convertView.findViewById(R.id.labelContainer));
            // Recycled rows still hold the previous row's labels, so they are cleared before new
            // ones are added.
            labelContainer.removeAllViews();
           
            try {
	            if((label != null) && (!label[position].equals("[]"))){
	            	// Each label entry must be wrapped in one character at each end. For example,
	            	// "[A;B]" is cut to "A;B", prefixed with a space and split on ';', which gives
	            	// " A Alert!" and "B Alert!".
	            	String[] items = (" "+label[position].substring(1, label[position].length()-1)).split(";");
	            	for(int s=0;s<items.length;s++){
	            		TextView txtLabel =new TextView(convertView.getContext());
	            		txtLabel.setText(items[s] + " Alert!");
	            		txtLabel.setGravity(Gravity.RIGHT);
	            		txtLabel.setTextColor(Color.parseColor("#FF672F92"));
	            		labelContainer.addView(txtLabel);
	            		
	            	}        	
	            }
	            // Priority order is allergen, then hazard, then alert only. The first two branches
	            // use the personal icon variant when the row's alert flag is also set. The final
	            // branch clears the image because a recycled row may still show an old icon.
	            if((inciAllergens != null) && (inciAllergens[position])){
	                if(inciAlerts[position])
	                    ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen_personal));
	                else
	                    ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen));
	            }else if((inciHazards != null) && (inciHazards[position])){
	                if(inciAlerts[position]) 
	                    ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic_personal));
	                else
	                    ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic));
	            }else if((inciAlerts != null) && (inciAlerts[position])){
	                ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_personal));
	            }else 
	                ((ImageView) convertView.findViewById(R.id.imgIngredientStatus)).setImageDrawable(null);
            }catch(ArrayIndexOutOfBoundsException e){
            	// This catch is reached when a flag or label array is shorter than the list. The
            	// row keeps its name and any labels added before the failure.
            	e.printStackTrace();
            	Log.d("bug", position + data.get(position).toString());
            }
            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ingredients_view, menu);
        restoreActionBar();
		// Looks up the platform's own action bar title view by resource name. A result of 0 means
		// it was not found, and the styling is skipped.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) {
		    	title.setTextColor(getResources().getColor(R.color.CosmBrown));
		    	title.setTypeface(App.helveticaType , Typeface.BOLD);	
		    	LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams)title.getLayoutParams();
		    	txvPars.gravity = Gravity.CENTER_HORIZONTAL;
		        DisplayMetrics metrics = getResources().getDisplayMetrics();
		        // The title is stretched to the full screen width with a 50-pixel right margin,
		        // and its text is centered within that space.
		        txvPars.width=metrics.widthPixels;
		        txvPars.rightMargin=50;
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

        // The action bar's up button simply closes this activity.
        if(id==android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Returns true if any entry equals the name, ignoring case; an empty list gives false.
     */
    private boolean checkIngredientHazards(List<String> ingredients, String ingredient){
        for(String i: ingredients)
            if(i.toUpperCase().equals(ingredient.toUpperCase()))
                return true;
        return false;
    }
        
    /**
     * Returns the index of the first hazard group whose "ingredients" array contains the name,
     * ignoring case, or -1 if there is none. A group whose JSON cannot be read is skipped, and the
     * search goes on with the next group.
     */
    private int checkIngredientVsHazards(String ingredient) {
	    	for(int h=0; h< ApiChannel.hazards.length(); h++){
	    		try {
	    			final JSONArray list = ApiChannel.hazards.getJSONObject(h).getJSONArray("ingredients");
	    			for(int x=0;x<list.length();x++)
	    				if(list.getString(x).toUpperCase().equals(ingredient.toUpperCase()))
	    					return h;
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	return -1;
	}
    
}
