/*
 * Stores a freshly loaded category list in the shared ApiChannel.categoryList, then has the given
 * search fragment redraw its category list from it.
 */
package com.alraren.pgclient;

import java.util.ArrayList;

import org.json.JSONObject;

class CategoryReloadCallback
    implements ApiChannel.OnTaskCompleted
{

    final FragmentSearch fragment;

    @Override
    public void onTaskCompleted(ArrayList<JSONObject> arraylist)
    {
        ApiChannel.categoryList = arraylist;
        fragment.feedListViewWithCategories();
    }

    CategoryReloadCallback(FragmentSearch fragment)
    {
        this.fragment = fragment;
    }
}
