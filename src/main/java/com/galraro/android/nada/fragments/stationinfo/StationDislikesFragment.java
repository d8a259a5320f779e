/*
 * Shows the tracks the user has voted down in one station, fetched from the services API into a
 * RecyclerView with an empty-state view, and lets the user remove those votes. onResume reads the
 * station from the "StationModel" argument and calls layout, so onCreateView must already have set
 * the main view and the activity. refreshStationStatus reruns layout when newer data for the same
 * station arrives. Each successful load builds a fresh StationLikesAdapter whose delete hook calls
 * deleteLike. deleteLike asks the server to drop the vote, then removes the row and tells the
 * controller to update the playing track's vote state when it is the deleted one.
 */
package com.galraro.android.nada.fragments.stationinfo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.model.LikeModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationVoteModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.StationLikesAdapter;
import com.galraro.android.nada.widget.DividerItemDecoration;
import com.galraro.android.util.PlayerCache;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StationDislikesFragment extends TunedFragment {

  private List<LikeModel> stationDislikes;
  private RecyclerView dislikesList;
  /**
   * Set by layout and captured by deleteLike, so a delete can only show the empty view after
   * layout has run at least once.
   */
  private View emptyDislikes = null;
  private StationModel stationModel = null;
  /**
   * Null until a load succeeds and reset to null on a 404; the delete callback and
   * notifyDataSetChanged both dereference it.
   */
  private StationLikesAdapter adapter;

  /**
   * Inflate the view of the station dislikes list.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {

    if (container == null) {
      // No container to attach the view to.
      return null;
    }
    // The inherited activity field is used later by layout for assets and the adapter, and by
    // deleteLike for the player cache and login.
    activity = (RadioHomeActivity) getActivity();
    setMainView(inflater.inflate(R.layout.fragment_dislikes, container, false));
    return getMainView();
  }

  /**
   * Read the station from the arguments and load its dislikes.
   */
  @Override public void onResume() {
    // Without arguments the previously held station is kept, and layout still reads its id.
    if (getArguments() != null) {
      stationModel = getArguments().getParcelable("StationModel");
    }
    layout();
    // The list request is started before the base class's own resume handling runs.
    super.onResume();
  }

  @Override public void setActivityTitle() {
  }

  public void refreshStationStatus(StationModel station) {
    if (station != null && stationModel != null) {
      // Stations are matched by id only, so an update for a different station is ignored and this
      // list is not reloaded.
      if (station.getStationId().equals(stationModel.getStationId())) {
        this.stationModel = station;
        layout();
      }
    }
  }

  public void layout() {
    dislikesList =
        (RecyclerView) getMainView().findViewById(R.id.listView);
    emptyDislikes = getMainView().findViewById(R.id.empty);
    final View emptyView = emptyDislikes;

    final TextView emptyDislikesView = (TextView) getMainView().findViewById(R.id.emptyImage);
    // The icon font is loaded from assets on every layout call and applied to the empty-state
    // text.
    final Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
    emptyDislikesView.setTypeface(customFont);

    // Get User's Dislikes in this Station
    ServicesAPI.getInstance()
        .getStationUserVotes(activity, stationModel.getStationId(),
            ServicesAPI.Constants.VOTE_DISLIKE.toString(), ServicesAPI.Constants.VOTE_TRACK.toString(),
            new Callback<List<LikeModel>>() {
              // The request asks for this station's dislike votes on tracks, passing both
              // constants as strings.
              @Override public void onResponse(Call<List<LikeModel>> call,
                  Response<List<LikeModel>> response) {
                // A 404 means no votes: the adapter is dropped, and since it is then always null
                // the empty view becomes visible; other error codes change nothing.
                if (response.code() == 404) {
                  adapter = null;
                  dislikesList.setAdapter(adapter);
                  emptyView.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
                } else if (response.errorBody() == null && response.body() != null) {
                  StationDislikesFragment.this.stationDislikes = response.body();
                  adapter = new StationLikesAdapter(activity,
                      R.layout.listitem_station_criteria, stationDislikes, stationModel.getType().equals("User")) {
                    @Override public void delete(LikeModel likeModel) {
                      StationDislikesFragment.this.deleteLike(likeModel);
                    }
                  };
                  dislikesList.setLayoutManager(new LinearLayoutManager(activity));
                  dislikesList.setNestedScrollingEnabled(true);
                  dislikesList.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
                  dislikesList.setAdapter(adapter);
                  // The adapter was just assigned, so the empty view is hidden even for an empty
                  // list; it only reappears when a delete empties the adapter.
                  emptyView.setVisibility(adapter != null ? View.GONE : View.VISIBLE);
                }
              }

              // Network failures are ignored, leaving whatever the list showed before.
              @Override public void onFailure(Call<List<LikeModel>> call, Throwable t) {

              }
            });
    applyTheme();
  }

  /**
   * The progress dialog shown here is hidden by whichever callback fires.
   */
  private void deleteLike(final LikeModel likeModel) {
    getController().showProgressDialog(true);
    final View emptyView = emptyDislikes;
    ServicesAPI.getInstance()
        .stationDeleteVote(getActivity().getApplicationContext(), stationModel.getStationId(),
            likeModel.getTrackId(), new Callback<List<StationVoteModel>>() {
              @Override public void onResponse(Call<List<StationVoteModel>> call,
                  Response<List<StationVoteModel>> response) {
                try {
                  // onResponse does not check the status code, so any HTTP response, including an
                  // error one, removes the row locally.
                  adapter.removeLike(likeModel);
                  if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                  }
                  // Compares the deleted vote's track id with the player's current track, so the
                  // controller updates the vote state shown for the playing track.
                  if (PlayerCache.getCurrentTrack(activity).getTrackId().equals(likeModel.getTrackId())) {
                    getController().setCurrentTrackLikeDislikeState();
                  }
                } catch (Exception e) {
                  // Failures in removal or the cache lookup are only logged; the dialog is still
                  // hidden below.
                  Crashlytics.logException(e);
                  e.printStackTrace();
                }
                getController().hideProgressDialog();
              }

              @Override public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {
                try {
                  getController().hideProgressDialog();
                  // An "invalid_grant" message sends the user back through login; otherwise a
                  // toast is shown only while the fragment is attached, because getActivity is
                  // null once it is detached.
                  if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                    activity.authorizeLogin(t);
                  } else if (isAdded()) {
                    Toast.makeText(getActivity().getApplicationContext(),
                        getActivity().getApplicationContext()
                            .getString(R.string.error_delete_like),
                        Toast.LENGTH_SHORT).show();
                  }
                } catch (Exception e) {
                  Crashlytics.logException(e);
                  e.printStackTrace();
                }
              }
            });
  }

  @Override
  protected void notifyDataSetChanged() {
    // Forwards to the current adapter, which exists only after a successful load.
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void applyTheme() {

  }

  @Override
  public int getTitleResource() {
    return R.string.label_dislikes;
  }

  @Override
  public RadioUIContext getRadioUiContext() {
    // Places this screen in the station-info UI context.
    return RadioUIContext.STATION_INFO;
  }
}
