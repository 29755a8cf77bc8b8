/*
 * Static helpers that tests use to read and tap what a screen shows. find and findText walk a view
 * tree depth-first. rows waits through UiWait until a list has a given number of rows. The
 * remaining helpers read a row's text, its drawable's resource id or the product names behind an
 * adapter.
 */
package com.alraren.pgclient;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: reads and taps what a screen shows. */
final class Screen {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Screen() {
    }

    /** Waits until the list shows the given number of rows. */
    static ListAdapter rows(final ListView list, final int count) throws Exception {
        return UiWait.until(new Callable<ListAdapter>() {
            public ListAdapter call() {
                // Returns the adapter only when its count is exactly the one asked for, and null
                // otherwise. A list that grows past that count never matches.
                return list.getAdapter() != null && list.getAdapter().getCount() == count ? list.getAdapter() : null;
            }
        });
    }

    /** The first view of the given type in the tree, such as an action view in the action bar. */
    static <T extends View> T find(View root, Class<T> type) {
        // Pre-order and depth-first: the root is checked before its children, and children go in
        // index order. The result is null if nothing in the tree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view showing the given text in the tree. */
    static View findText(View root, String text) {
        // Needs an exact, case-sensitive match on the whole text. The first match in depth-first
        // order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        // The Robolectric shadow of a drawable records the resource id it was loaded from, which
        // lets tests compare icons by id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<String> names(ListAdapter adapter) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // JSON product items give their USA name. Any other item is turned into text with
            // String.valueOf.
            names.add(item instanceof JSONObject ? ((JSONObject) item).getJSONObject("name").getString("USA") : String.valueOf(item));
        }
        return names;
    }
}
