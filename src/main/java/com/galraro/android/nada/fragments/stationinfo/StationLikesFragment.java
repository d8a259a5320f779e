/*
 * Shows the tracks the user has liked in one station as a list loaded from the services API, with
 * an empty-state view, and lets the user remove a like. The station comes from the "StationModel"
 * argument in onResume, which then calls layout; refreshStationStatus calls layout again when a
 * newer copy of the same station arrives. layout depends on the main view and activity set by
 * onCreateView. On each successful load it builds a new StationLikesAdapter whose delete hook runs
 * deleteLike. deleteLike removes the vote on the server, then updates the adapter, the empty view
 * and, for the playing track, the controller's vote state.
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

public class StationLikesFragment extends TunedFragment {

  private List<LikeModel> stationLikes;
  private RecyclerView likesList;
  /**
   * Assigned in layout and captured by deleteLike, so the empty view can only be shown from a
   * delete once layout has run.
   */
  private View emptyLikes = null;
  private StationModel stationModel = null;
  /**
   * Null before the first successful load and after a 404; deleteLike's callback and
   * notifyDataSetChanged dereference it.
   */
  private StationLikesAdapter adapter;

  /**
   * Inflate the view of the station likes list.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {

    if (container == null) {
      // No container to attach the view to.
      return null;
    }
    // layout and deleteLike rely on this inherited activity field for assets, the adapter, the
    // player cache and login.
    activity = (RadioHomeActivity) getActivity();
    setMainView(inflater.inflate(R.layout.fragment_likes, container, false));
    return getMainView();
  }

  /**
   * Read the station from the arguments and load its likes.
   */
  @Override public void onResume() {
    // With no arguments the previously held station stays in use.
    if (getArguments() != null) {
      stationModel = getArguments().getParcelable("StationModel");
    }
    layout();
    // layout starts the request before the base resume logic runs.
    super.onResume();
  }

  @Override public void setActivityTitle() {
  }

  public void refreshStationStatus(StationModel station) {
    if (station != null && stationModel != null) {
      // Only the same station id triggers a reload; an update for another station is ignored.
      if (station.getStationId().equals(stationModel.getStationId())) {
        this.stationModel = station;
        layout();
      }
    }
  }

  public void layout() {
    likesList =
        (RecyclerView) getMainView().findViewById(R.id.listView);
    emptyLikes = getMainView().findViewById(R.id.empty);
    final View emptyView = emptyLikes;

    final TextView emptyLikesView = (TextView) getMainView().findViewById(R.id.emptyImage);
    // The font is reloaded from assets on each layout call for the empty-state icon text.
    final Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
    emptyLikesView.setTypeface(customFont);

    //Get User's Likes in this Station
    ServicesAPI.getInstance()
        .getStationUserVotes(activity, stationModel.getStationId(),
            ServicesAPI.Constants.VOTE_LIKE.toString(),
            ServicesAPI.Constants.VOTE_TRACK.toString(), new Callback<List<LikeModel>>() {
              // The request asks for like votes on tracks in this station, passing both constants
              // as strings.
              @Override public void onResponse(Call<List<LikeModel>> call,
                  Response<List<LikeModel>> response) {
                // A 404 is treated as an empty list: the adapter becomes null, so the empty view
                // is made visible; other error codes leave the screen unchanged.
                if (response.code() == 404) {
                  adapter = null;
                  likesList.setAdapter(adapter);
                  emptyView.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
                } else if (response.errorBody() == null && response.body() != null) {
                  StationLikesFragment.this.stationLikes = response.body();
                  adapter = new StationLikesAdapter(activity,
                      R.layout.listitem_station_criteria, stationLikes, "User".equals(stationModel.getType())) {
                    @Override public void delete(LikeModel likeModel) {
                      StationLikesFragment.this.deleteLike(likeModel);
                    }
                  };
                  likesList.setLayoutManager(new LinearLayoutManager(activity));
                  likesList.setNestedScrollingEnabled(true);
                  likesList.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
                  likesList.setAdapter(adapter);
                  // The adapter is non-null here, so the empty view is hidden even for an empty
                  // result until a delete empties it.
                  emptyView.setVisibility(adapter != null ? View.GONE : View.VISIBLE);
                }
              }

              // Failed requests do nothing, so the previous list stays on screen.
              @Override public void onFailure(Call<List<LikeModel>> call, Throwable t) {

              }
            });
    applyTheme();
  }

  private void deleteLike(final LikeModel likeModel) {
    // The progress dialog is hidden again in either callback.
    getController().showProgressDialog(true);
    final View emptyView = emptyLikes;
    ServicesAPI.getInstance()
        .stationDeleteVote(getActivity().getApplicationContext(), stationModel.getStationId(),
            likeModel.getTrackId(), new Callback<List<StationVoteModel>>() {
              @Override public void onResponse(Call<List<StationVoteModel>> call,
                  Response<List<StationVoteModel>> response) {
                try {
                  // The row is removed for any HTTP response, since the status code is not
                  // checked.
                  adapter.removeLike(likeModel);
                  if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                  }
                  // When the deleted track is the one currently playing, the controller refreshes
                  // its like/dislike state.
                  if (PlayerCache.getCurrentTrack(activity).getTrackId().equals(likeModel.getTrackId())) {
                    getController().setCurrentTrackLikeDislikeState();
                  }
                } catch (Exception e) {
                  // Errors are logged, and the dialog is still hidden afterwards.
                  Crashlytics.logException(e);
                  e.printStackTrace();
                }
                getController().hideProgressDialog();
              }

              @Override public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {
                try {
                  getController().hideProgressDialog();
                  // "invalid_grant" in the message leads to re-login; otherwise the toast appears
                  // only while the fragment is attached, because getActivity returns null after
                  // detach.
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
    // Valid only after a load has created the adapter.
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void applyTheme() {

  }

  @Override
  public int getTitleResource() {
    return R.string.label_likes;
  }

  @Override
  public RadioUIContext getRadioUiContext() {
    // Reports the station-info UI context for this screen.
    return RadioUIContext.STATION_INFO;
  }
}
