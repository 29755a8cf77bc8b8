package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Each row shows a category's localized name and its "image" URL loaded into the row's image view.
 */
public class CategoryItemAdapter extends ArrayAdapter<JSONObject> {

    int layoutResourceId;
    Context mContext;
    ArrayList<JSONObject> data = null;
    private Resources resources;
    public CategoryItemAdapter(Context mContext, int layoutResourceId, ArrayList<JSONObject> data)
    {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        resources = mContext.getResources();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        if(row == null)
        {
            // mContext must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

        }

        // A name with no matching string resource (getIdentifier returns 0) shows as it is, and a
        // category without an image shows none, so a recycled row keeps nothing of its last one.
        try {
            // For example, "Hair Care/Men's, Kids" maps to the key "hair_care_men_s__kids".
            JSONObject obj = data.get(position);
            // The category name is turned into a string resource key for the localized label
            String translate = obj.getString("name").replaceAll(" ", "_").replaceAll("/", "_").replaceAll("'", "_").replaceAll(",", "_").toLowerCase();

            int label = resources.getIdentifier(translate, "string", mContext.getPackageName());
            ((TextView) row.findViewById(R.id.txtCat)).setText(label != 0 ? resources.getString(label) : obj.getString("name"));
            ((TextView) row.findViewById(R.id.txtCat)).setTypeface(App.helveticaType);
            Picasso.with(mContext).load(obj.optString("image", null)).into(((ImageView) row.findViewById(R.id.categoryImageView)));
        }
        catch (Exception e) {

        }
        return row;
    }

    @Override
    public JSONObject getItem(int position) {
        return data.get(position);
    }



}
