/*
 * Screen where the user types an artist name and creates a station seeded with the chosen artist.
 * Typing, picking a suggestion or pressing the search key calls search, which keeps at most one
 * artist query in searchCall and passes the hits to populate. Tapping a hit runs addBySeed, then
 * getUserCover, then loadStation, each step starting the next from an async callback. The spinner
 * is flipped by toggleProgress, so every show in search must be paired with exactly one hide in
 * populate, the failure branch or the short-term branch.
 */
package com.galraro.android.nada.fragments.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.SearchModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.adapters.AutoAdapter;
import com.galraro.android.nada.adapters.SearchDetailsAdapter;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Search fragment where user can search for artist by name to seed new station
 */
public class SearchFragment extends TunedFragment {

  private AutoCompleteTextView searchField;
  /**
   * Suggestion list for the autocomplete field; it is cleared on every text change and when a
   * suggestion is picked.
   */
  private List<String> autoComplete = new ArrayList<>();
  private AutoAdapter<String> adapterAuto;
  private ListView results;
  private ProgressBar progressBar;
  private ImageView abandonSearch;
  /**
   * Artist query in flight, or null when none is running. Its null state tells search whether the
   * spinner is already showing.
   */
  private Call<SearchModel> searchCall;
  private boolean createStation = false;
  private StationModel selectedStation = null;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // With no container, null is returned before any view is found, so layout() and the later
    // lifecycle code have no views to work with.
    if (container == null) {
      return null;
    }
    activity = (RadioHomeActivity) getActivity();

    setMainView(inflater.inflate(R.layout.fragment_search, container, false));

    // getArguments() must be non-null here, or this line throws.
    selectedStation = getArguments().getParcelable("StationModel");

    // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    layout();

    return getMainView();
  }

  private void layout() {
    // Find views and set listeners.
    results = (ListView) getMainView().findViewById(R.id.listViewSearch);
    // Any change in scroll state, such as the start of a drag, hides the keyboard.
    results.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Close keyboard if it is currently open.
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }

      @Override
      public void onScroll(AbsListView view,
                           int firstVisibleItem,
                           int visibleItemCount,
                           int totalItemCount) {}
    });
    searchField = (AutoCompleteTextView) getMainView().findViewById(R.id.searchField);
    abandonSearch = (ImageView) getMainView().findViewById(R.id.abandonSearch);
    progressBar = (ProgressBar) getMainView().findViewById(R.id.progressBar);

    abandonSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clicked view is replaced by the focused one. If nothing has focus, hiding the
        // keyboard is skipped and only the fragment is closed.
        v = activity.getCurrentFocus();
        if (v != null) {
          InputMethodManager imm =
              (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        activity.closeFragment();
      }
    });

    // Setup list bottom margin.
    ViewGroup.MarginLayoutParams layoutParams =
        (ViewGroup.MarginLayoutParams) results.getLayoutParams();
    // The bottom margin equals the gallery drawer handle's measured height so the last rows stay
    // visible. It is 0 if the handle has not been measured yet.
    layoutParams.setMargins(0, 0, 0, getController().galleryDrawer.handleLayout
        .getMeasuredHeight());

    // Populate fields in search field and results view, adjust campaign layout and apply theme.
    populateSearch();
    adjustCampaignLayout();
    // Must run after the search field and close button have been found, because applyTheme tints
    // both.
    applyTheme();
  }

  /**
   * Set up the search field's autocomplete and listeners.
   */
  private void populateSearch() {
    adapterAuto = new AutoAdapter<>(activity, R.layout.list_item, autoComplete);

    // Three characters is the same minimum length that search requires.
    searchField.setThreshold(3);
    searchField.setAdapter(adapterAuto);
    adapterAuto.setNotifyOnChange(true);

    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          if (!adapterAuto.isEmpty()) {
            // Refreshes the adapter before the suggestion list is emptied.
            adapterAuto.notifyDataSetChanged();
          }
          
          try {
            autoComplete.clear();
          } catch (Exception e) {}
          
          autoComplete = new ArrayList<String>();
        } catch (Exception e) {
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Runs for every edit, deletions included. search cancels the pending query or clears the
        // list when the text drops below three characters.
        search(searchField.getText().toString());
      }
    });

    searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly, which matches the
        // SHOW_IMPLICIT used in onResume.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        try {
          autoComplete.clear();
        } catch (Exception e) {
        }

        search(parent.getItemAtPosition(position).toString());
      }
    });

    searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Blank or whitespace-only text starts no query. Returning true marks every editor action
        // as handled, including the ignored blank one.
        if (searchField.getText().toString().trim().length() > 0) {
          search(searchField.getText().toString());
        }
        return true;
      }
    });

    searchField.requestFocus();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Report to Google Analytics
    Nada.setScreenName("search");
    Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());

    // Posted with a 100 ms delay on the field's message queue, so focus and the keyboard request
    // run after this resume pass.
    searchField.postDelayed(new Runnable() {
      public void run() {
        searchField.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
      }
    }, 100);
  }

  @Override
  public void onPause() {

    // close keypad
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

    if (searchCall != null) {
      // Cancelling reaches onFailure with isCanceled() true, which skips the spinner toggle and
      // the error toast.
      searchCall.cancel();
    }

    super.onPause();
  }

  @Override
  public int getTitleResource() {
    return 0;
  }

  /**
   * Chooses the direction only from the spinner's current visibility. An unmatched call leaves the
   * close button hidden and the spinner spinning.
   */
  private void toggleProgress() {
    if (progressBar.getVisibility() == View.VISIBLE) {
      progressBar.setVisibility(View.GONE);
      abandonSearch.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.VISIBLE);
      abandonSearch.setVisibility(View.GONE);
    }
  }

  private void search(final String searchTerm) {
    // Example: "ab" takes the else branch and clears the list; "abc" starts a query.
    if (searchTerm != null && searchTerm.length() >= 3) {
      // Shows the spinner, or cancels the earlier search that already shows it; populate() or the
      // failure branch hides it again.
      if (searchCall != null) {
        // The spinner is already showing for the cancelled call, so it is not toggled again.
        searchCall.cancel();
      } else {
        toggleProgress();
      }

      // The Call is stored so that a later search, a short term or onPause can cancel it.
      searchCall = MetadataAPI.getInstance().searchArtists(
          searchTerm,
          0,
          10,
          new Callback<SearchModel>() {
            @Override
            public void onResponse(Call<SearchModel> call, Response<SearchModel> result) {
              try {
                // Cleared first, so the next search sees no call in flight and shows the spinner
                // again.
                searchCall = null;

                Handler handler = new Handler();
                // After one second the term is logged as a search event, but only if the field
                // still holds exactly this term. Terms the user kept typing past are not logged.
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (searchField != null) {
                      String newSearch = searchField.getText().toString();
                      if (newSearch.equals(searchTerm)) {
                        Nada.tracker
                            .send(new HitBuilders.EventBuilder().setCategory("search")
                                .setAction(newSearch)
                                .build());
                      }
                    }
                  }
                }, 1000);

                if (result.body() != null) {
                  List<SearchModel.Hit> artists = result.body().getHits().getHits();
                  // An empty hit list is treated like a missing body: populate(null) shows the
                  // placeholder row.
                  if (artists.size() == 0) {
                    populate(null);
                  } else {
                    populate(result.body().getHits().getHits());
                  }
                } else {
                  populate(null);
                }
              } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
              }
            }

            @Override
            public void onFailure(Call<SearchModel> call, Throwable t) {
              try {
                // An older cancelled call can report here after a newer one has replaced it. The
                // identity check leaves the newer call in searchCall.
                if (call == searchCall) {
                  searchCall = null;
                }
                // Cancelled calls skip this block, because whoever cancelled them has already
                // settled the spinner.
                if (!call.isCanceled()) {
                  Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      if (searchField != null) {
                        String newSearch = searchField.getText().toString();
                        if (newSearch.equals(searchTerm)) {
                          Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("search")
                              .setAction(newSearch).build());
                        }
                      }
                    }
                  }, 1000);

                  toggleProgress();

                  // A detached fragment gets no toast, since getActivity() would no longer give a
                  // context.
                  if (isAdded()) {
                    Toast.makeText(
                        activity.getApplicationContext(), getActivity().getApplicationContext()
                            .getString(R.string.error_search), Toast.LENGTH_SHORT).show();
                  }
                }
              } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
              }
            }
          });
    } else {
      // A shorter term drops the earlier search, so its reply cannot fill the list again.
      if (searchCall != null) {
        searchCall.cancel();
        searchCall = null;
        toggleProgress();
      }
      // Removing the adapter empties the result list for short or null terms.
      results.setAdapter(null);
    }
  }

  /**
   * Always toggles the spinner first, so callers must have shown it. Real hits get clickable rows
   * that seed a station. Null or empty input becomes a single row built from an empty Hit, passed
   * with true as the last argument, whose clicks do nothing.
   */
  public void populate(final List<SearchModel.Hit> artists) {
    SearchDetailsAdapter adapter;

    toggleProgress();

    if (artists != null && artists.size() > 0) {
      adapter = new SearchDetailsAdapter(activity, R.layout.listitem_searchdetails, artists, false) {

        @Override
        public void itemClicked(View v, SearchModel.Source navigationItem, int position) {
          addBySeed(navigationItem);
        }

        @Override
        public void itemSelected(View v) {}
      };
    } else {
      SearchModel sm = new SearchModel();

      // Hit is an inner class, so it needs an enclosing SearchModel instance.
      SearchModel.Hit hit = sm.new Hit();

      List<SearchModel.Hit> result = new ArrayList<>();
      result.add(hit);

      adapter = new SearchDetailsAdapter(activity, R.layout.listitem_searchdetails, result, true) {

        @Override
        public void itemClicked(View v, SearchModel.Source navigationItem, int position) {}

        @Override
        public void itemSelected(View v) {}

      };
    }

    results.setAdapter(adapter);
  }

  private void addBySeed(final SearchModel.Source artist) {
    // Shown before the account check. The limit branch and every failure branch hide it again.
    getController().showProgressDialog(false);

    int artistId = artist.getId();

    boolean isAccountCreated = false;
    List<Login> logins = GlobalCache.getCurrentUser().getLogins();

    if (logins != null) {
      for (Login login : logins) {
        // Any username, Facebook or Twitter login counts as an account, and it resets the stored
        // created-station count to 0.
        if (login.getType().equals(UserAccountType.ACCOUNT_USERNAME.getDescription())
            || login.getType().equals(UserAccountType.ACCOUNT_FACEBOOK.getDescription())
            || login.getType().equals(UserAccountType.ACCOUNT_TWITTER.getDescription())) {
          isAccountCreated = true;
          PreferenceUtils.setCreatedStationsCount(activity, 0);
        }
      }
    }

    // Guests are limited by the stored count: at 5 they may still create a station, at 6 the
    // create-account dialog appears instead.
    if (!isAccountCreated && PreferenceUtils.getCreatedStationsCount(activity) > 5) {
      getController().hideProgressDialog();
      getController().showCreateAccDialog(this);
    } else {
      View v = activity.getCurrentFocus();
      if (v != null) {
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }

      ServicesAPI api = ServicesAPI.getInstance();
      // Seeds a new station from the artist id with the seed type "Artist".
      api.postAddBySeed(activity, artistId, "Artist", new Callback<StationModel>() {
        @Override
        public void onResponse(Call<StationModel> call, Response<StationModel> result) {
          try {
            // A 404 counts as not created: the event is tracked with value 0 and a toast is shown.
            if (result.code() == 404) {
              Nada.tracker.send(new HitBuilders.EventBuilder()
                  .setCategory("station")
                  .setAction("create")
                  .setLabel(artist.getName())
                  .setValue(0)
                  .build());
              Toast.makeText(
                  activity.getApplicationContext(),
                  activity.getApplicationContext().getString(R.string.station_not_created),
                  Toast.LENGTH_SHORT).show();
              getController().hideProgressDialog();
            } else if (result.body() != null) {
              // Success is tracked with value 1, and the cover is fetched before the station
              // opens, so the dialog stays up.
              Nada.tracker.send(new HitBuilders.EventBuilder()
                  .setCategory("station")
                  .setAction("create")
                  .setLabel(artist.getName())
                  .setValue(1)
                  .build());
              getUserCover(result.body());
            } else {
              Nada.tracker.send(new HitBuilders.EventBuilder()
                  .setCategory("station")
                  .setAction("create")
                  .setLabel(artist.getName())
                  .setValue(0)
                  .build());
              if (isAdded()) {
                Toast.makeText(
                    activity.getApplicationContext(),
                    activity.getApplicationContext().getString(R.string.station_error),
                    Toast.LENGTH_SHORT).show();
              }
              getController().hideProgressDialog();
            }
          } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(Call<StationModel> call, Throwable t) {
          try {
            getController().hideProgressDialog();

            // A message containing "invalid_grant" goes to authorizeLogin, with no tracking event
            // and no toast.
            if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
              activity.authorizeLogin(t);
            } else {
              Nada.tracker.send(new HitBuilders.EventBuilder()
                  .setCategory("station")
                  .setAction("create")
                  .setLabel(artist.getName())
                  .setValue(0)
                  .build());
              if (isAdded()) {
                Toast.makeText(
                    activity.getApplicationContext(),
                    activity.getApplicationContext().getString(R.string.station_error_creating),
                    Toast.LENGTH_SHORT).show();
              }
            }
          } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
          }
        }
      });

    }
  }

  private void getUserCover(final StationModel stationModel) {
    ServicesAPI api = ServicesAPI.getInstance();
    // On success the single cover is stored as a one-item list on the station. An empty body shows
    // a toast but the station still opens.
    api.getUserCover(activity, stationModel.getStationId(), new Callback<LanguageValueModel>() {
      @Override
      public void onResponse(Call<LanguageValueModel> call, Response<LanguageValueModel> result) {
        try {
          if (result.body() != null) {
            LanguageValueModel cover = result.body();
            List<LanguageValueModel> languageValueModelList = new ArrayList<>();
            languageValueModelList.add(cover);
            stationModel.setCoverImage(languageValueModelList);
          } else {
            if (isAdded()) {
              Toast.makeText(
                  activity.getApplicationContext(),
                  activity.getApplicationContext().getString(R.string.station_error),
                  Toast.LENGTH_SHORT).show();
            }
          }

          loadStation(stationModel);
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Call<LanguageValueModel> call, Throwable t) {
        try {
          // An "invalid_grant" failure is the only case in which the new station is not opened.
          if (t != null && t.getLocalizedMessage() != null
              && t.getLocalizedMessage().contains("invalid_grant")) {
            getController().hideProgressDialog();
            activity.authorizeLogin(t);
          } else {
            if (isAdded()) {
              Toast.makeText(
                  activity.getApplicationContext(),
                  activity.getApplicationContext().getString(R.string.station_error),
                  Toast.LENGTH_SHORT).show();
            }

            loadStation(stationModel);
          }
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
      }
    });
  }

  private void loadStation(StationModel pendingStationModel) {
    // Raises the count checked by addBySeed by one, then closes this fragment before showing the
    // new station's details.
    PreferenceUtils.setCreatedStationsCount(activity, PreferenceUtils.getCreatedStationsCount(activity) + 1);
    activity.closeFragment();
    getController().stationInformationClicked(pendingStationModel, false, true);
  }

  @Override
  protected void notifyDataSetChanged() {}

  @Override
  protected void applyTheme() {
    // Text and hint share the top-menu text colour. SRC_ATOP tints only the opaque pixels of the
    // background and the icon.
    searchField.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
    searchField.setHintTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
    searchField.getBackground()
        .setColorFilter(TunedTheme.getInstance(activity).getColourSearchboxBackground(),
            PorterDuff.Mode.SRC_ATOP);
    abandonSearch.getDrawable()
        .setColorFilter(TunedTheme.getInstance(activity).getColourMainText(), PorterDuff.Mode.SRC_ATOP);
  }

  @Override
  public RadioUIContext getRadioUiContext() {
    return RadioUIContext.SEARCH;
  }

  @Override
  public void setActivityTitle() {
    // This screen shows no action bar.
    getController().hideActionBar();
  }
}
