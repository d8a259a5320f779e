/*
 * Shows stations as tiles in a RecyclerView, each with its name in the system language, drawn in
 * one given colour, and its cover loaded asynchronously over a stub image. onCreateViewHolder
 * inflates a tile and hands its holder the shared click listener; onBindViewHolder fills the tile
 * from the station at that position. A tap reports only the view and the adapter position, so
 * callers map it back to a station through getItem.
 */
package com.galraro.android.nada.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.R;
import com.galraro.android.util.TunedUtils;

import java.util.List;

/**
 * Station tiles (cover image and name) for the landing grids and rows. A tap is passed on with the
 * tile's adapter position; the caller reads the station back with getItem.
 */
public class StationGridAdapter extends RecyclerView.Adapter<StationGridAdapter.StationViewHolder> {

    private final Context context;
    private final List<StationModel> stations;
    private final int textColour;
    private final RecyclerViewClickListener onClickListener;

    /**
     * @param textColour colour of the station names
     */
    public StationGridAdapter(Context context, List<StationModel> stations, int textColour, RecyclerViewClickListener onClickListener) {
        this.context = context;
        this.stations = stations;
        this.textColour = textColour;
        this.onClickListener = onClickListener;
    }

    // Returns null when the index is out of range
    public StationModel getItem(int index) {
        StationModel item = null;
        try {
            item = stations.get(index);
        } catch (IndexOutOfBoundsException exception) {
        }
        return item;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        // The parent is passed for its layout params but the view is not attached, because the
        // RecyclerView attaches item views itself.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_station_grid, container, false);
        return new StationViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        StationModel station = stations.get(position);

        holder.stationName.setText(LanguageValueModel.getValueForSystemLanguage(station.getName(), context));
        holder.stationName.setTextColor(textColour);

        // The stub shows first so a recycled tile does not keep the previous station's cover.
        holder.stationImage.setImageResource(R.drawable.stub);
        TunedUtils.setImageViewAsync(holder.stationImage, LanguageValueModel.getValueForSystemLanguage(station.getCoverImage(), context), R.drawable.stub, null);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid; onBindViewHolder is asked only for positions below this
        // count, so it never reads the null list.
        return stations == null ? 0 : stations.size();
    }

    public static class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView stationImage;
        public TextView stationName;
        private final RecyclerViewClickListener onClickListener;

        public StationViewHolder(View itemView, RecyclerViewClickListener onClickListener) {
            super(itemView);
            // The views are looked up once per holder, so each bind sets them without searching
            // the tile again.
            this.stationImage = (ImageView) itemView.findViewById(R.id.stationGridImage);
            this.stationName = (TextView) itemView.findViewById(R.id.stationGridName);
            this.onClickListener = onClickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener the tile ignores taps.
            if (onClickListener != null) {
                // While the tile is being removed the position can be RecyclerView.NO_POSITION
                // (-1); getItem(-1) then catches the index error and returns null.
                onClickListener.onRecyclerViewItemClick(v, getAdapterPosition());
            }
        }
    }
}
