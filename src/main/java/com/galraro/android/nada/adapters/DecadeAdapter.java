/*
 * Binds a list of strings to a RecyclerView, showing each with "s" appended, so "1980" shows as
 * "1980s". The row whose position equals the static OnboardingActivity.focusedPosition is drawn
 * white and selected, and all other rows are black. Each holder gets the adapter's click listener
 * at bind time.
 */
package com.galraro.android.nada.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.nada.R;
import com.galraro.android.nada.activity.OnboardingActivity;
import com.galraro.android.nada.viewholder.DecadeViewHolder;

import java.util.List;

public class DecadeAdapter  extends  RecyclerView.Adapter<DecadeViewHolder> {
    private List<String> mDataset;
    private RecyclerViewClickListener onClickListener;
    private Context context;

    public DecadeAdapter(Context context,  List<String> dataset, RecyclerViewClickListener onClickListener) {
        this.context = context;
        mDataset = dataset;
        this.onClickListener = onClickListener;
    }

    // Returns null when the index is out of range
    public String getItem(int index) {
        // An out-of-range index is caught and gives null instead of an exception.
        String item = null;
        try {
            item = mDataset.get(index);
        }
        catch (IndexOutOfBoundsException exception) {}
        return item;
    }

    @Override
    public DecadeViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        // create a new view
        View v = LayoutInflater.from(container.getContext())
                .inflate(R.layout.decade, container, false);
        DecadeViewHolder vh = new DecadeViewHolder(v);
        return vh;
    }

    // Replace the contents of the view and set listener
    @Override
    public void onBindViewHolder(DecadeViewHolder onBoardingViewHolder, int position) {
        // - get element from dataset at this position
        // - replace the contents of the view with that element
        String onBoardingItem = mDataset.get(position);
        onBoardingViewHolder.textViewDecade.setText(onBoardingItem + "s");
        // Both branches set the colour and the selected state, because a recycled holder may still
        // carry the focused look. A change to focusedPosition shows only on rows that are bound
        // again.
        if (OnboardingActivity.focusedPosition == position) {
            onBoardingViewHolder.textViewDecade.setTextColor(Color.WHITE);
            onBoardingViewHolder.textViewDecade.setSelected(true);
        } else {
            onBoardingViewHolder.textViewDecade.setTextColor(Color.BLACK);
            onBoardingViewHolder.textViewDecade.setSelected(false);
        }
        // Set on every bind, so each reused holder reports clicks to this adapter's listener.
        onBoardingViewHolder.onClickListener = onClickListener;
    }

    // Return the size of the dataset
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
