/*
 * Shows the recently played stations as a vertical list of inflated rows, or an empty-state
 * message when there are none. onCreateView inflates the layout and binds the views in layout(),
 * and onActivityCreated then asks the host activity to populate the recently played list.
 * populateRecentStations rebuilds the rows from the stations it is given. Each row shows the
 * station's localized name and cover image and opens the station information when tapped.
 */
package com.galraro.android.nada.fragments.landing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.util.TunedUtils;
import com.galraro.android.util.Utils;

import java.util.List;

public class RecentFragment extends TunedFragment {

    private LinearLayout recentStationsList;
    private LinearLayout emptyGallery;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is inflated, and the list and empty-state fields stay null.
        if (container == null) {
            return null;
        }

        activity = (RadioHomeActivity) getActivity();

        // Kept so rows can be built later; getStationGalleryLayout falls back to the system
        // inflater if this is null.
        this.inflater = inflater;

        setMainView(inflater.inflate(R.layout.fragment_recent, container, false));

        layout();

        return getMainView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the list views are already bound when the activity populates
        // the recently played list.
        activity.populateRecentlyPlayed();
    }

    @Override
    protected void notifyDataSetChanged() {

    }

    @Override
    public int getTitleResource() {
        return R.string.label_recent;
    }

    public void layout() {
        // Recently Played List View
        recentStationsList = (LinearLayout) getMainView().findViewById(R.id.recentStationsList);

        // Empty gallery message
        emptyGallery = (LinearLayout) getMainView().findViewById(R.id.emptyGallery);
        ((TextView) getMainView().findViewById(R.id.emptyTitle)).setText(getString(R.string.label_empty_recent));
        ((TextView) getMainView().findViewById(R.id.emptySubtitle)).setVisibility(View.GONE);
        TextView emptyRadio = (TextView) getMainView().findViewById(R.id.emptyImage);
        // Loads the icon font from assets so the empty-state glyph renders in it; each call
        // creates a new Typeface.
        Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
        emptyRadio.setTypeface(customFont);

        applyTheme();
    }

    public void populateRecentStations(List<StationModel> recentStations) {
        // Calls that arrive while the fragment is not attached are ignored.
        if (isAdded()) {
            // A null or empty list hides the list, if it is bound, and shows the empty-state
            // message.
            if (recentStations == null || recentStations.size() == 0) {

                if (recentStationsList != null) {
                    recentStationsList.setVisibility(View.GONE);
                }

                emptyGallery.setVisibility(View.VISIBLE);

            } else {
                emptyGallery.setVisibility(View.GONE);

                if (recentStationsList != null && recentStations != null && recentStations.size() > 0) {
                    recentStationsList.setVisibility(View.VISIBLE);

                    // Rows are rebuilt from scratch in list order on each call, so repeated calls
                    // do not pile up rows.
                    recentStationsList.removeAllViews();

                    for (int i = 0; i < recentStations.size(); i++) {
                        final StationModel station = recentStations.get(i);
                        recentStationsList.addView(getStationGalleryLayout(station, i, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getController().stationInformationClicked(station, false);
                            }
                        }));
                    }
                }
            }
        }
    }

    /**
     * Inflates and binds one row; a null station gives an inflated row with no name, image or
     * click handler.
     */
    private View getStationGalleryLayout(final StationModel station, int position, View.OnClickListener playClick) {
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // With a null parent the XML root's layout attributes are not applied; addView later gives
        // the row the list's default parameters.
        View vi = inflater.inflate(R.layout.item_station, null);
        ViewHolder holder = new ViewHolder();
        holder.stationName = (TextView) vi.findViewById(R.id.playlistName);
        holder.art = (ImageView) vi.findViewById(R.id.art);
        holder.nextArrow = (TextView) vi.findViewById(R.id.nextArrow);

        if (station != null) {
            if (holder.art != null) {
                final String imageUrl = LanguageValueModel.getValueForSystemLanguage(station.getCoverImage(), activity);
                // The holder is new, so its imageUrl is null and any URL that passes Utils.isNull
                // is loaded asynchronously, with R.drawable.stub passed along.
                if (!Utils.isNull(imageUrl) && !imageUrl.equals(holder.imageUrl)) {
                    TunedUtils.setImageViewAsync(holder.art, imageUrl, R.drawable.stub, null);
                    holder.imageUrl = imageUrl;
                }
            }

            String name = LanguageValueModel.getValueForSystemLanguage(station.getName(), activity);
            // Text, colour and selection are set only when the localized name passes Utils.isNull.
            if (!Utils.isNull(name)) {
                holder.stationName.setText(name);
                holder.stationName.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
                holder.stationName.setSelected(true);
            }
            Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
            holder.nextArrow.setTypeface(customFont);
            // The row background is multiplied by the theme's separator colour, which requires the
            // row layout to define a background.
            vi.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourSeparator(), PorterDuff.Mode.MULTIPLY);

            vi.setClickable(true);
            // A tap opens the station information through the activity's controller, with false as
            // the second argument.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stationClicked(station);
                }
            });
        }

        return vi;
    }

    private void stationClicked(StationModel station) {
        activity.controller.stationInformationClicked(station, false);
    }

    /**
     * Holds the views of one row, plus the image URL last requested for its art view.
     */
    class ViewHolder {
        TextView stationName;
        TextView nextArrow;
        String imageUrl;
        ImageView art;
    }

    /**
     * Colours the background and the empty-state title and glyph from the current theme; layout()
     * calls it once those views exist.
     */
    @Override
    protected void applyTheme() {
        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());

        ((TextView) getMainView().findViewById(R.id.emptyTitle)).setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.emptyImage)).setTextColor(TunedTheme.getInstance(activity).getColourMainText());
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        return RadioUIContext.LANDING;
    }

    @Override
    public void setActivityTitle() {
        // No title for fragment
        getController().setActivityTitle(null, null, null, null, true);
    }

}
