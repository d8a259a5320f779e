package com.galraro.android.nada.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Suggestion adapter for an AutoCompleteTextView. The suggestions come from the server already
 * matched to the typed text, so the filter passes every item through instead of matching prefixes
 * again.
 */
public class AutoAdapter<T> extends ArrayAdapter<T> {

    /**
     * The same list the ArrayAdapter shows, so the filter always reports what is on screen.
     */
    private final List<T> items;

    public AutoAdapter(Context context, int textViewResourceId, List<T> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Every item counts as a match whatever the constraint, so the server's list shows
                // unfiltered.
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no items the data set is invalidated rather than reported as changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
