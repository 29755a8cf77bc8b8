/*
 * Adapts a list of product JSON objects into grid or list rows, in one of two modes chosen at
 * construction. In expanded mode, getView fills the name, brand, image, price and a status icon
 * from each object. In the other mode it fills only a brand text. A ViewHolder kept in each row's
 * tag lets recycled rows skip repeated view lookups. Two private helpers test string lists for
 * shared entries, one against another list and one against the ingredient arrays in
 * ApiChannel.hazards.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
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

public class WishWashProductItemAdapter extends ArrayAdapter<JSONObject> {

    Context mContext;
    int layoutResourceId;
    List<JSONObject> data = null;


    /**
     * Chooses the branch in getView: true fills the full row through the holder, false fills only
     * the txtBrandMin view.
     */
    Boolean expandedDetails;
    /**
     * When true, getView makes each row's blur layer visible.
     */
    private final Boolean resetSelection;


    public WishWashProductItemAdapter(Context mContext, int layoutResourceId, List<JSONObject> objects,
                                      Boolean expandedDetails,
                                      Boolean resetSelection) {
        super(mContext, layoutResourceId, objects);

        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = objects;

        this.expandedDetails = expandedDetails;
        this.resetSelection = resetSelection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final ViewHolder holder;


        if (row == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.txtName = (TextView) row.findViewById(R.id.txtNameMax);
            holder.txtBrand = (TextView) row.findViewById(R.id.txtBrandMax);
            holder.imageView = (ImageView) row.findViewById(R.id.prodImageView);
            holder.imgStatus = (ImageView) row.findViewById(R.id.prodStatusImageView);
            holder.txtPrice = (TextView) row.findViewById(R.id.txtProdPrice);
            // Typefaces are applied only when a row is inflated, so recycled rows keep the font
            // they were given here.
            holder.txtPrice.setTypeface(App.helveticaType);
            holder.txtBrand.setTypeface(App.helveticaType);
            holder.txtName.setTypeface(App.helveticaType);

            holder.blur = (LinearLayout) row.findViewById(R.id.layerBlur);

            // Storing the holder as the tag is what lets the else branch below reuse the same
            // views without calling findViewById again.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        try {
            JSONObject obj = data.get(position);

            // This branch reads name.USA, brand, image, affiliate.main.price, INCI, h and a from
            // the object.
            if (expandedDetails) {

                holder.txtName.setText(obj.getJSONObject("name").getString("USA"));
                holder.txtBrand.setText(obj.getString("brand"));

                Picasso.with(mContext).load(obj.getString("image")).into(holder.imageView);

                try{
                    // If any part of affiliate.main.price is missing, the price text is cleared so
                    // a recycled row does not keep the previous product's price, and the rest of
                    // the row is still filled.
                    String price = obj.getJSONObject("affiliate").getJSONObject("main").getString("price");

                    // Only the text after the last comma is checked, and only when there is a comma.
                    // For example, "12,5" becomes "12,50", while "12,50" and "5" stay as they are.
                    String[] p = price.split(",");

                    if (p.length > 1 && p[p.length - 1].length() == 1) {
                        price += "0";
                    }

                    holder.txtPrice.setText(price);
                }catch (JSONException e){
                    holder.txtPrice.setText("");
                }


                // The checks run in order: an empty INCI array gives pending before h or a are
                // read; then h true with a true gives toxic_personal, h alone gives toxic, a alone
                // gives personal, and neither gives safe.
                if (obj.getJSONArray("INCI").length() == 0) {
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_pending));
                }else if(obj.getBoolean("h")){
                    if(obj.getBoolean("a")){
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic_personal));
                    }else
                        holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_toxic));
                }else if(obj.getBoolean("a")){
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_personal));
                }else{
                    holder.imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.product_safe));
                }

            }else{
                // This view is looked up on every call because the holder does not store it.
                TextView txtBrand = (TextView) row.findViewById(R.id.txtBrandMin);
                txtBrand.setText(obj.getString("brand"));
            }
        }catch (Exception e){}

        if(resetSelection){
            Log.d("bluring","true");
            holder.blur.setVisibility(View.VISIBLE);
        }

        return row;
    }

    @Override
    public JSONObject getItem(int position) {
        return data.get(position);
    }


    /**
     * Compares every pair with equals and returns true on the first match, so either list being
     * empty gives false.
     */
    private boolean checkAgainstHazards(List<String> a, List<String> b) {

        for (String object1 : a) {
            for (String object2 : b) {

                if (object1.equals(object2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each ingredient from ApiChannel.hazards is upper-cased before the lookup, so a match is
     * found only if b holds upper-case strings. An entry without an ingredients array is logged
     * and skipped.
     */
    private boolean checkVsHazards(List<String> b) {

        for (int h = 0; h < ApiChannel.hazards.length(); h++) {
            try {
                JSONArray list = ApiChannel.hazards.getJSONObject(h).getJSONArray("ingredients");

                for (int x = 0; x < list.length(); x++) {
                    if (b.contains(list.getString(x).toUpperCase())) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private static class ViewHolder {

        ImageView imgStatus;
        ImageView imageView;
        TextView txtName;
        TextView txtBrand;
        TextView txtPrice;

        LinearLayout blur;

    }
}
