/*
 * Turns a list of JSON product objects into list rows and keeps a set of selected positions.
 * getView reuses rows through a ViewHolder and pads them by position. In expanded mode it fills
 * name, brand, image, a formatted price and a status icon chosen from the "INCI", "h", "allg" and
 * "a" fields; in compact mode it only sets the brand. Callers change the selection with
 * toggleSelection, selectView and removeSelection, each of which redraws the list, and read it
 * back through getSelectedIds.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItemAdapter extends ArrayAdapter<JSONObject>
{
    Context mContext;
    int layoutResourceId;
    /**
     * Fixed at construction: true binds the full row through the holder, false writes only the
     * brand into txtBrandMin.
     */
    Boolean expandedDetails;
    /**
     * The same list handed to ArrayAdapter; getView and getItem index straight into it by
     * position.
     */
    List<JSONObject> data = null;
    /**
     * Holds only selected positions, each mapped to true; a deselected position is deleted rather
     * than stored as false.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Defaults to false, which leaves the layout's own name color in place.
     */
    private Boolean flagBlur = false;

    public ProductItemAdapter(Context context, int layoutResourceId, List<JSONObject> data, Boolean expandedDetails) {
        super(context, layoutResourceId, data);
        mSelectedItemsIds = new SparseBooleanArray();
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.data = data;
        this.expandedDetails = expandedDetails;
    }

    /**
     * Replaces the array instead of clearing it, so an array obtained earlier from getSelectedIds
     * keeps its old entries.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so later selectView calls show up in it until removeSelection swaps
     * it out.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * get returns false for a missing key, so an unselected position becomes selected and a
     * selected one is removed.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void setFlagBlur(Boolean b){
        flagBlur = b;
    }

    /**
     * Storing only true values keeps the array's size equal to the number of selected positions.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.txtName = (TextView) row.findViewById(R.id.txtNameMax);
            // The flag is read only while a row is inflated, so it must be set before the list
            // builds its rows; a recycled row keeps the color it was created with.
            if(flagBlur) {
                holder.txtName.setTextColor(Color.parseColor("#dcdcdc"));
            }
            holder.txtBrand = (TextView) row.findViewById(R.id.txtBrandMax);
            holder.imageView = (ImageView) row.findViewById(R.id.prodImageView);
            holder.imgStatus = (ImageView) row.findViewById(R.id.prodStatusImageView);
            holder.txtPrice = (TextView) row.findViewById(R.id.txtProdPrice);
            holder.txtPrice.setTypeface(App.helveticaType);
            holder.txtBrand.setTypeface(App.helveticaType);
            holder.txtName.setTypeface(App.helveticaType);

            holder.layerBlur = (LinearLayout) row.findViewById(R.id.layerBlur);

            // The holder stored as the tag lets a recycled convertView skip the findViewById
            // lookups on later calls.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        // Even positions get left padding and odd positions get right padding, in pixels, also
        // when a row is reused at another position.
        if( position % 2 == 0 )
            row.setPadding( 15, 0, 0, 0 );
        else
            row.setPadding( 0, 0, 15, 0 );

        try
        {
            // A missing key anywhere below throws into the outer catch, and the views not yet set
            // keep whatever this recycled row showed before.
            JSONObject obj = data.get(position);

            if(expandedDetails) {
                holder.txtName.setText(obj.getJSONObject("name").getString("USA"));
                holder.txtBrand.setText(obj.getString("brand"));
                // Picasso loads asynchronously, and a new load into the same ImageView replaces
                // any pending request from the row's previous position.
                Picasso.with(mContext).load(obj.getString("image")).into(holder.imageView);

                try {
                    String price = obj.getJSONObject("affiliate").getJSONObject("main").getString("price");

                    // An empty price clears the price text. Otherwise a single digit after a comma
                    // is padded, so "12,5" becomes "12,50 " plus the currency. "5" has no comma
                    // and stays "5".
                    if(!price.equals("")) {
                        String[] p = price.split(",");
                        if (p.length > 1 && p[p.length - 1].length() == 1)
                            price += "0";

                        price += " " + obj.getJSONObject("affiliate").getJSONObject("main").getString("cur");
                        holder.txtPrice.setText(price);
                    }
                    else holder.txtPrice.setText("");
                }
                catch (JSONException e){
                    // A missing "affiliate", "main", "price" or "cur" key only blanks the price;
                    // the icon logic below still runs.
                    holder.txtPrice.setText("");
                }

                // Icon choice, traced: empty INCI gives pending; h true, a true and allg false
                // gives toxic_personal; h and allg true give toxic_allergen, or its personal form
                // when a is true; h false and allg true give allergen or allergen_personal; only a
                // true gives personal; all false gives safe.
                if(obj.getJSONArray("INCI").length() == 0) {
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_pending));
                }
                else if(obj.getBoolean("h")){
                    if(obj.getBoolean("a") && !obj.getBoolean("allg"))
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic_personal));
                    else if(obj.getBoolean("allg")) {
                        if (obj.getBoolean("a"))
                            holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic_allergen_personal));
                        else
                            holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic_allergen));
                    }
                    else
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic));
                }
                else if(obj.getBoolean("allg")) {
                    if (obj.getBoolean("a"))
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen_personal));
                    else
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen));
                }
                else if(obj.getBoolean("a"))
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_personal));
                else
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_safe));
            }
            else {
                // Compact rows look this view up on every call because the holder does not cache
                // txtBrandMin.
                TextView txtBrand = (TextView) row.findViewById(R.id.txtBrandMin);
                txtBrand.setText(obj.getString("brand"));
            }
        }
        catch (Exception ignored) { }

        // The row is returned even when binding stopped part way, for example on a position past
        // the end of data.
        return row;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtBrand;
        TextView txtPrice;
        ImageView imageView;
        ImageView imgStatus;
        LinearLayout container;
        LinearLayout layerBlur;
    }

    @Override
    public JSONObject getItem( int position ) {
        return data.get( position );
    }

    /**
     * True as soon as any string appears in both lists, compared with equals, so case and spacing
     * must match; an empty list on either side gives false.
     */
    private boolean checkAgainstHazards( List<String> a, List<String> b ){
        for( String obj : a ){
            for( String obj2 : b ){
                if( obj.equals( obj2 ))
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks every ingredient of every entry in ApiChannel.hazards and upper-cases each before the
     * contains check, so b must already hold upper-case names. An entry without an "ingredients"
     * array is logged and skipped.
     */
    private boolean checkVsHazards( List<String> b ){
        for( int h = 0; h < ApiChannel.hazards.length(); h++ ) {
            try {
                JSONArray list = ApiChannel.hazards.getJSONObject( h ).getJSONArray("ingredients");
                for( int x = 0; x < list.length(); x++ ) {
                    if (b.contains(list.getString(x).toUpperCase())) {
                        return true;
                    }
                }
            }
            catch( JSONException e ){
                e.printStackTrace();
            }
        }
        return false;
    }
}
