/*
 * Array adapter for search hits that draws each row in one of two modes fixed at construction. In
 * empty mode a row shows only the placeholder text and is not clickable. Otherwise it shows the
 * hit's source name in the theme text colour, with an action label in the icon font. Clicking a
 * row forwards the source and the position to the abstract itemClicked, and subclasses also supply
 * itemSelected.
 */
package com.galraro.android.nada.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.model.SearchModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.viewholder.SearchViewHolder;

import java.util.List;

public abstract class SearchDetailsAdapter extends ArrayAdapter<SearchModel.Hit> {
	@SuppressWarnings("unused")
	private static final String TAG = "SearchDetailsAdapter";
	private Context context; 
	private int textViewResourceId;    
	private List<SearchModel.Hit> items;
    private Typeface customFont;
    private Boolean isEmpty;
	public SearchDetailsAdapter(Context context, int textViewResourceId, List<SearchModel.Hit> items, Boolean isEmpty) {
    		super(context, textViewResourceId, items);
    		this.textViewResourceId = textViewResourceId;
    		this.context = context;
    		this.items = items;
            this.isEmpty = isEmpty;

            // Empty mode allows at most one item, the placeholder row; for example, two items with
            // isEmpty true throw.
            if(items.size() > 1 && isEmpty) {
               throw new AssertionError( "Initialising empty search details adapter with more than one item" );
            }
            // The icon font is loaded once per adapter and reused for every row.
            this.customFont = Typeface.createFromAsset(context.getAssets(), "tunedicons.ttf");
	}
	@Override
    public View getView(int pos, View inView, ViewGroup parent) {
    		View view = inView;
    		final SearchViewHolder viewHolder;
    		// A new row is inflated without a parent, and its child views are cached in a
    		// SearchViewHolder tag. A reused row reads that tag back.
    		if (view == null) {
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			view = vi.inflate(textViewResourceId, null);
    			viewHolder = new SearchViewHolder();
                viewHolder.textViewTitle = (TextView) view.findViewById(R.id.title);
                viewHolder.textViewAction = (TextView) view.findViewById(R.id.itemAction);
                viewHolder.textViewEmpty = (TextView) view.findViewById(R.id.text_view_empty);
                view.setTag(viewHolder);
    		} else {
    			viewHolder =  (SearchViewHolder) inView.getTag();
    		}

            if (isEmpty) {
                view.setClickable(false);
                viewHolder.textViewEmpty.setVisibility(View.VISIBLE);
                viewHolder.textViewTitle.setVisibility(View.GONE);
                viewHolder.textViewAction.setVisibility(View.GONE);
            }
            else {
                viewHolder.textViewEmpty.setVisibility(View.GONE);
                viewHolder.textViewTitle.setVisibility(View.VISIBLE);
                viewHolder.textViewAction.setVisibility(View.VISIBLE);
                // Captured per bind; the click listener is replaced on each bind, so a reused row
                // reports its current position and hit.
                final int location = pos;
                final SearchModel.Hit hit = items.get(pos);
                if (hit != null) {
                    final TextView actionView = viewHolder.textViewAction;
                    if(actionView != null) {
                        actionView.setTypeface(customFont);
                    }
                    final TextView title = viewHolder.textViewTitle;
                    if (title != null) {
                        title.setText(hit.getSource().getName());
                        title.setSelected(true);
                        title.setTextColor(TunedTheme.getInstance(context).getColourMainText());
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClicked(v, hit.getSource(), location);
                        }
                    });
                    view.setClickable(true);
                }
            }

	    return view;
	}

    /**
     * Called when a search result row is clicked.
     */
    public abstract void itemClicked(View view, SearchModel.Source item, int pos);
    /**
     * Declared for subclasses, but nothing in this adapter calls it.
     */
    public abstract void itemSelected(View view);
}
