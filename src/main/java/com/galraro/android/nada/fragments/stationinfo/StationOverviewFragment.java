/*
 * Builds the overview tab from the parcelable station argument: layout finds the views, fills the
 * description, then starts two MetadataAPI requests whose callbacks each show or hide their own
 * section when the reply arrives. The play control shows pause or play by combining the `playing`
 * flag with a check that the player's current station (from PlayerCache) is this station. The flag
 * is first read from the controller in layout and later updated through setPlaying, which hands
 * the redraw to the UI thread. onCreateView must set `activity` before layout, which uses it for
 * the font, language lookup and theme.
 */
package com.galraro.android.nada.fragments.stationinfo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First tab of the station info screen: a play control for the station, its description, the
 * artists trending on it and the stations similar to it. The station comes from the "StationModel"
 * argument that StationInfoFragmentHost gives all its tabs.
 */
public class StationOverviewFragment extends TunedFragment {

  /**
   * Stays null when there are no arguments or no "StationModel" entry; layout then hides the
   * description and play control and starts no requests.
   */
  private StationModel stationModel = null;
  private TextView playControl;
  private TextView description;
  private View sectionArtists;
  private TextView artists;
  private View sectionSimilar;
  private LinearLayout similarStations;
  /**
   * Whether the player is playing at all, not which station; showPlayState combines it with
   * isCurrentStation.
   */
  private boolean playing = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      // No container to attach the view to.
      return null;
    }
    // Set before layout, which reads assets, strings and the theme through it.
    activity = (RadioHomeActivity) getActivity();
    setMainView(inflater.inflate(R.layout.fragment_station_overview, container, false));

    if (getArguments() != null) {
      stationModel = getArguments().getParcelable("StationModel");
    }

    layout();
    return getMainView();
  }

  private void layout() {
    playControl = (TextView) getMainView().findViewById(R.id.playControl);
    description = (TextView) getMainView().findViewById(R.id.stationDescription);
    sectionArtists = getMainView().findViewById(R.id.sectionArtists);
    artists = (TextView) getMainView().findViewById(R.id.stationArtists);
    sectionSimilar = getMainView().findViewById(R.id.sectionSimilar);
    similarStations = (LinearLayout) getMainView().findViewById(R.id.similarStations);

    // The play and pause strings that showPlayState sets are drawn as glyphs of this icon font.
    Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
    playControl.setTypeface(customFont);
    playControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playClicked();
      }
    });

    if (stationModel != null) {
      String text = LanguageValueModel.getValueForSystemLanguage(stationModel.getDescription(), activity);
      description.setText(text);
      // A description missing for the system language, as Utils.isNull reports it, hides the view
      // rather than leaving a blank gap.
      description.setVisibility(Utils.isNull(text) ? View.GONE : View.VISIBLE);

      // Read once here; later changes arrive through setPlaying.
      playing = getController().isPlaying();
      // Both requests run side by side, and each callback updates only its own section, in
      // whatever order the replies come.
      loadTrendingArtists();
      loadSimilarStations();
    } else {
      description.setVisibility(View.GONE);
      playControl.setVisibility(View.GONE);
    }

    // Also runs without a station; isCurrentStation is then false, so the hidden control is given
    // the play icon.
    showPlayState();
    applyTheme();
  }

  /**
   * This station is the one in the player, paused or playing.
   */
  private boolean isCurrentStation() {
    StationModel current = PlayerCache.getCurrentStation(activity);
    // Stations match by id only; a current station without an id never matches, so its control
    // always offers play.
    return current != null && stationModel != null && current.getStationId() != null
        && current.getStationId().equals(stationModel.getStationId());
  }

  /**
   * Pauses or resumes this station when it is in the player; otherwise starts playing it.
   */
  private void playClicked() {
    // Without a running player service the tap falls through to playStation, even for the current
    // station.
    if (isCurrentStation() && AudioDelegate.getAudioPlayerService() != null) {
      try {
        if (AudioDelegate.getAudioPlayerService().playing()) {
          AudioDelegate.getAudioPlayerService().pause();
        } else {
          AudioDelegate.getAudioPlayerService().resume();
        }
      } catch (Exception e) {
        // A failing player call is logged and the tap otherwise does nothing.
        Crashlytics.logException(e);
        e.printStackTrace();
      }
    } else {
      // The control is not changed here; it follows once the player reports back through
      // setPlaying.
      getController().playStation(stationModel);
    }
  }

  /**
   * Called when the player pauses or resumes; the callback may come from the player's thread, so
   * the control is updated on the UI thread.
   */
  public void setPlaying(boolean playing) {
    this.playing = playing;
    if (playControl != null) {
      // Before layout has run the control is null and only the flag is stored.
      playControl.post(new Runnable() {
        @Override
        public void run() {
          showPlayState();
        }
      });
    }
  }

  /**
   * The control shows the action a tap takes: pause while this station plays, play otherwise.
   */
  private void showPlayState() {
    // getString needs the fragment attached; an update posted after it left its activity is
    // dropped.
    if (isAdded()) {
      // For example, playing true while another station is in the player gives the play icon,
      // since a tap would start this one.
      boolean stationPlaying = playing && isCurrentStation();
      playControl.setText(getString(stationPlaying ? R.string.ic_pause : R.string.ic_play));
      playControl.setContentDescription(getString(stationPlaying ? R.string.label_pause_station : R.string.label_play_station));
    }
  }

  private void loadTrendingArtists() {
    MetadataAPI.getInstance().getStationTrendingArtists(stationModel.getStationId(), new Callback<List<ArtistModel>>() {
      @Override
      public void onResponse(Call<List<ArtistModel>> call, Response<List<ArtistModel>> response) {
        try {
          List<ArtistModel> artistModels = response.body();
          // No artists, or an error, leaves the section hidden.
          if (response.errorBody() == null && artistModels != null && artistModels.size() > 0) {
            // Every comma gets a following space, so "A,B" shows as "A, B".
            artists.setText(ArtistModel.getArtistNames(artistModels).replace(",", ", "));
            sectionArtists.setVisibility(View.VISIBLE);
          } else {
            sectionArtists.setVisibility(View.GONE);
          }
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Call<List<ArtistModel>> call, Throwable t) {
        sectionArtists.setVisibility(View.GONE);
      }
    });
  }

  private void loadSimilarStations() {
    MetadataAPI.getInstance().getSimilarStations(stationModel.getStationId(), new Callback<List<StationModel>>() {
      @Override
      public void onResponse(Call<List<StationModel>> call, Response<List<StationModel>> response) {
        try {
          List<StationModel> stations = response.body();
          // A reply arriving after the fragment was detached builds no rows and hides the section
          // instead.
          if (response.errorBody() == null && stations != null && stations.size() > 0 && isAdded()) {
            populateSimilarStations(stations);
            sectionSimilar.setVisibility(View.VISIBLE);
          } else {
            sectionSimilar.setVisibility(View.GONE);
          }
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Call<List<StationModel>> call, Throwable t) {
        sectionSimilar.setVisibility(View.GONE);
      }
    });
  }

  /**
   * One row per similar station; a tap opens that station in this screen.
   */
  private void populateSimilarStations(List<StationModel> stations) {
    // Rows from an earlier reply are removed first, so a repeated load does not list stations
    // twice.
    similarStations.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(activity);

    for (final StationModel station : stations) {
      // Inflated against the list for its layout params but not attached, so addView below adds
      // each row exactly once.
      TextView row = (TextView) inflater.inflate(R.layout.listitem_similar_station, similarStations, false);
      row.setText(LanguageValueModel.getValueForSystemLanguage(station.getName(), activity));
      // Rows are created after applyTheme has run, so each one takes the main text colour here.
      row.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reloads this screen with the tapped station, passing both flags as false.
          getController().stationInformationReload(station, false, false);
        }
      });
      similarStations.addView(row);
    }
  }

  @Override
  public void setActivityTitle() {
  }

  @Override
  protected void notifyDataSetChanged() {
  }

  @Override
  protected void applyTheme() {
    // The two section titles are looked up here each time, as no fields hold them.
    TunedTheme theme = TunedTheme.getInstance(activity);
    playControl.setTextColor(theme.getColourBrandPrimary());
    description.setTextColor(theme.getColourMainText());
    artists.setTextColor(theme.getColourDetailText());
    ((TextView) getMainView().findViewById(R.id.sectionArtistsTitle)).setTextColor(theme.getColourMainText());
    ((TextView) getMainView().findViewById(R.id.sectionSimilarTitle)).setTextColor(theme.getColourMainText());
  }

  @Override
  public int getTitleResource() {
    return R.string.label_fragment_station_overview;
  }

  @Override
  public RadioUIContext getRadioUiContext() {
    return RadioUIContext.STATION_INFO;
  }
}
