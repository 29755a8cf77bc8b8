/*
 * Turns JSON product objects into rows for the home screen, with the same ViewHolder reuse and
 * binding path as ProductItemAdapter but with no selection, no position padding and no name color
 * flag. In expanded mode getView fills name, brand, image, a price without currency and a status
 * icon. Otherwise it only sets the compact brand view. Each call reads the product at its position
 * from the list passed in, and a missing field quietly ends binding for that row.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItemAdapterHome extends ArrayAdapter<JSONObject>
{
    Context mContext;
    int layoutResourceId;
    /**
     * Fixed at construction: true selects the full row binding, false writes only the brand into
     * txtBrandMin.
     */
    Boolean expandedDetails;
    /**
     * Shared with ArrayAdapter and indexed directly by getView and getItem.
     */
    List<JSONObject> data = null;

    public ProductItemAdapterHome(Context context, int layoutResourceId, List<JSONObject> data, Boolean expandedDetails) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.data = data;
        this.expandedDetails = expandedDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // Needs an Activity context for its layout inflater; any other Context fails the cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.txtName = (TextView) row.findViewById(R.id.txtNameMax);
            holder.txtBrand = (TextView) row.findViewById(R.id.txtBrandMax);
            holder.imageView = (ImageView) row.findViewById(R.id.prodImageView);
            holder.imgStatus = (ImageView) row.findViewById(R.id.prodStatusImageView);
            holder.txtPrice = (TextView) row.findViewById(R.id.txtProdPrice);
            holder.txtPrice.setTypeface(App.helveticaType);
            holder.txtBrand.setTypeface(App.helveticaType);
            holder.txtName.setTypeface(App.helveticaType);

            // Caching the holder in the tag avoids repeating the five findViewById lookups when a
            // row is recycled.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        try
        {
            // An out-of-range position or a missing key falls to the outer catch, so views not yet
            // set keep the recycled row's old content.
            JSONObject obj = data.get(position);

            if(expandedDetails) {
                holder.txtName.setText(obj.getJSONObject("name").getString("USA"));
                holder.txtBrand.setText(obj.getString("brand"));
                Picasso.with(mContext).load(obj.getString("image")).into(holder.imageView);

                try {
                    String price = obj.getJSONObject("affiliate").getJSONObject("main").getString("price");

                    // No empty check or currency here: "" splits into one part, stays "" and
                    // blanks the text; "9,9" splits into "9" and "9" and becomes "9,90"; "9.9" has
                    // no comma and is shown as is.
                    String[] p = price.split(",");

                    if(p.length > 1 && p[p.length - 1].length() == 1)
                        price += "0";

                    holder.txtPrice.setText(price);
                }
                catch (JSONException e){
                    holder.txtPrice.setText("");
                }

                // Precedence is: empty INCI, then "allg" without "h", then "h" (with "allg" the
                // toxic-allergen icons), then "a", as in ProductItemAdapter.
                if(obj.getJSONArray("INCI").length() == 0) {
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_pending));
                }
                else if(obj.getBoolean("allg") && !obj.getBoolean("h")) {
                    if (obj.getBoolean("a"))
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen_personal));
                    else
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_allergen));
                }
                else if(obj.getBoolean("h")){
                    // Once "h" is true, "allg" chooses between the toxic-allergen pair and the
                    // plain toxic icons, and "a" picks the personal variant where one exists.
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
                else if(obj.getBoolean("a"))
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_personal));
                else
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_safe));
            }
            else {
                // Looked up on each call because the holder keeps no reference to the compact
                // brand view.
                TextView txtBrand = (TextView) row.findViewById(R.id.txtBrandMin);
                txtBrand.setText(obj.getString("brand"));
            }
        }
        catch (Exception ignored) { }

        // Returned even when the catch above cut binding short.
        return row;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtBrand;
        TextView txtPrice;
        ImageView imageView;
        ImageView imgStatus;
    }

    @Override
    public JSONObject getItem( int position ) {
        return data.get( position );
    }

    /**
     * True when any element of a equals any element of b, checked pair by pair with equals; either
     * list empty gives false.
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
     * Upper-cases each hazard ingredient before the contains check, so b must hold upper-case
     * names. An entry without an "ingredients" array is logged and skipped, and the scan moves on
     * to the next.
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
