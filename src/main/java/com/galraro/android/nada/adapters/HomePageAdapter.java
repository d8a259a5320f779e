/*
 * Binds PageItemModel entries to a RecyclerView, using each item's size as its view type. Sizes 1
 * and 3 inflate the small home_item layout, and every other size inflates the banner layout. Items
 * whose object type is "morelink", in any case, show a plain more tile. Other items show a title
 * and an image picked for the system language. Holders receive the click listener when they are
 * created.
 */
package com.galraro.android.nada.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.PageItemModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.viewholder.HomePageViewHolder;
import com.galraro.android.util.TunedUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomePageAdapter extends RecyclerView.Adapter<HomePageViewHolder> {
    /**
     * Listener given to the view holders that this adapter creates.
     */
    private RecyclerViewClickListener onClickListener;

    private List<PageItemModel> mDataset;
    private Context context;

    public HomePageAdapter(Context context, List<PageItemModel> dataset, RecyclerViewClickListener listener) {
        this.context = context;
        mDataset = dataset;
        onClickListener = listener;
    }

    // Returns null when the index is out of range
    public PageItemModel getItem(int index) {
        // An out-of-range index is caught and gives null.
        PageItemModel item = null;
        try {
            item = mDataset.get(index);
        }
        catch (IndexOutOfBoundsException exception) {}
        return item;
    }
    @Override
    public int getItemViewType(int position) {
        PageItemModel item = getItem(position);
        // The position must be in range, because a null item from getItem has no size.
        return item.getSize();
    }

    @Override
    public HomePageViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        // create a new view
        int layout;
        // For example, size 2 falls through to the banner layout.
        if(viewType == 1 || viewType == 3) {
            // small item
            layout = R.layout.home_item;
        }
        else {
            // banner
            layout = R.layout.home_item_banner;
        }
        View view = LayoutInflater.from(container.getContext())
                .inflate(layout, container, false);
        HomePageViewHolder viewHolder = new HomePageViewHolder(view, onClickListener);
        return viewHolder;
    }

    // Replace the contents of the view
    @Override
    public void onBindViewHolder(HomePageViewHolder homePageViewHolder, int position) {
        //Get element from your dataset at this position
        //Replace the contents of the view with that element
        PageItemModel item = mDataset.get(position);
        if(item.getObjectType().toLowerCase().equals("morelink")) {
            // A recycled holder's picture, or its load still on its way, is dropped.
            Picasso.with(context).cancelRequest(homePageViewHolder.imageView);
            homePageViewHolder.imageView.setImageDrawable(null);
            homePageViewHolder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.semi_transparent));
            homePageViewHolder.gradientLayout.setVisibility(View.GONE);
            homePageViewHolder.textViewTitle.setVisibility(View.GONE);
            homePageViewHolder.textViewMore.setVisibility(View.VISIBLE);
        }
        else {
            homePageViewHolder.textViewTitle.setVisibility(View.VISIBLE);
            homePageViewHolder.textViewTitle.setText(LanguageValueModel.getValueForSystemLanguage(item.getTitle(), context));
            // The stub is shown first, so a recycled holder never shows its old picture while the
            // async load is pending.
            homePageViewHolder.imageView.setImageResource(R.drawable.stub);
            TunedUtils.setImageViewAsync(homePageViewHolder.imageView, LanguageValueModel.getValueForSystemLanguage(item.getImage(), context), R.drawable.stub, null);
            // The gradient and more label are only reset when the inflated layout has a more
            // label.
            if(homePageViewHolder.textViewMore != null) {
                homePageViewHolder.gradientLayout.setVisibility(View.VISIBLE);
                homePageViewHolder.textViewMore.setVisibility(View.GONE);
            }
        }
    }

    // Return the size of the dataset
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
