package com.galraro.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.constants.PreferenceConstants;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.model.TrackModel;

import java.util.ArrayList;
import java.util.List;

/*
 * -----------------------------------------------------------------------------
 * The station being played, its track list and the index of the current
 * track. The values are held in memory and their ids are written to the
 * default shared preferences, so a new process can read them back from the
 * database (stations saved by DbModel.saveAllStations, tracks saved by
 * DbModel.saveTracks). Nada.onCreate clears both at every start.
 * -----------------------------------------------------------------------------
 */
public class PlayerCache {

	/**
	 * False while an audio ad is playing; the notification's play and skip buttons are ignored
	 * until it is true again.
	 */
	public static boolean isAdComplete = true;

	/**
	 * True while an ad is being repeated; play and skip are ignored then as well.
	 */
	public static boolean isAdRepeat = false;

	private static StationModel currentStation = null;
	private static boolean currentStationLoaded = false;

	/**
	 * The list object is kept as given: AudioPlayerService appends more tracks to the list it gets
	 * back, and those tracks are then part of the playlist.
	 */
	private static List<StationTracksModel> currentTracks = null;
	private static boolean currentTracksLoaded = false;

	/**
	 * -1 until read from the preferences.
	 */
	private static int currentIndex = -1;

	public PlayerCache() {
	}

	/**
	 * Returns the current station; a new process reads it back from the database by the stored
	 * station id. Null when no station is set.
	 */
	public static synchronized StationModel getCurrentStation(Context context) {
		if (!currentStationLoaded) {
			// Marked loaded before the read, so a failed lookup is not retried and the station
			// stays null for this process.
			currentStationLoaded = true;
			try {
				int stationId = PreferenceUtils.getCurrentStationId(context);
				// Zero or below means no station; setCurrentStation stores 0 for null.
				if (stationId > 0) {
					currentStation = DbModel.getStationById(String.valueOf(stationId));
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
		return currentStation;
	}

	/**
	 * Sets the current station and stores its id; null clears both (the id is stored as 0).
	 */
	public static synchronized void setCurrentStation(StationModel station, Context context) {
		currentStation = station;
		currentStationLoaded = true;

		int stationId = 0;
		// A station without an id is stored as 0, so a new process starts with no station.
		if (station != null && station.getStationId() != null) {
			stationId = station.getStationId();
		}
		PreferenceUtils.setCurrentStationId(context, stationId);
	}

	/**
	 * Returns the playlist itself (not a copy), or null when none is set. A new process rebuilds it
	 * from the stored track ids, keeping the tracks the database still holds.
	 */
	public static synchronized List<StationTracksModel> getCurrentTracks(Context context) {
		if (!currentTracksLoaded) {
			// Marked loaded first; loadTracks returns null on failure, and the load is not tried
			// again.
			currentTracksLoaded = true;
			currentTracks = loadTracks(context);
		}
		return currentTracks;
	}

	/**
	 * Sets a new playlist, stores its track ids and moves the index back to the first track. Null
	 * clears the playlist and the stored ids.
	 */
	public static synchronized void setCurrentTracks(List<StationTracksModel> tracks, Context context) {
		currentTracks = tracks;
		currentTracksLoaded = true;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (tracks == null) {
			editor.remove(PreferenceConstants.PREFERENCE_CURRENT_TRACK_IDS);
		} else {
			// An empty list is stored as an empty string, and a new process reads it back as null.
			editor.putString(PreferenceConstants.PREFERENCE_CURRENT_TRACK_IDS, joinTrackIds(tracks));
		}
		// apply writes in the background; the in-memory values already hold the change.
		editor.apply();

		// A new playlist always starts at its first track.
		setCurrentIndex(0, context);
	}

	public static synchronized int getCurrentIndex(Context context) {
		// A negative index, including one passed to setCurrentIndex, makes the next call read the
		// stored index again.
		if (currentIndex < 0) {
			currentIndex = PreferenceUtils.getCurrentTrackIndex(context);
		}
		return currentIndex;
	}

	/**
	 * Stores the index as given; AudioPlayerService checks it against the playlist first.
	 */
	public static synchronized void setCurrentIndex(int index, Context context) {
		currentIndex = index;
		PreferenceUtils.setCurrentTrackIndex(context, index);
	}

	/**
	 * The track at the current index, or null when there is no playlist or the index is outside
	 * it.
	 */
	public static synchronized StationTracksModel getCurrentTrack(Context context) {
		return getTrackAt(context, getCurrentIndex(context));
	}

	/**
	 * The track after the current one, or null at the end of the playlist.
	 */
	public static synchronized StationTracksModel getNextTrack(Context context) {
		// At the last track the index + 1 equals the size, so getTrackAt returns null.
		return getTrackAt(context, getCurrentIndex(context) + 1);
	}

	/**
	 * Called only from synchronized methods, so it runs under the class lock.
	 */
	private static StationTracksModel getTrackAt(Context context, int index) {
		List<StationTracksModel> tracks = getCurrentTracks(context);
		if (tracks != null && index > -1 && index < tracks.size()) {
			return tracks.get(index);
		}
		return null;
	}

	/**
	 * Track ids joined with commas, for example "12,34"; entries without an id are left out.
	 */
	private static String joinTrackIds(List<StationTracksModel> tracks) {
		StringBuilder ids = new StringBuilder();
		for (StationTracksModel track : tracks) {
			// Entries without an id are not stored, so after a reload the list can be shorter and
			// a stored index can point at a different track.
			if (track != null && track.getTrackId() != null) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(track.getTrackId());
			}
		}
		return ids.toString();
	}

	/**
	 * Reads the stored track ids and loads each track with its artists the same way
	 * DbModel.getTracksById does. Returns null when nothing is stored or none of the tracks is
	 * in the database.
	 */
	private static List<StationTracksModel> loadTracks(Context context) {
		List<StationTracksModel> tracks = null;
		try {
			String ids = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(PreferenceConstants.PREFERENCE_CURRENT_TRACK_IDS, null);
			if (!Utils.isNull(ids)) {
				tracks = new ArrayList<StationTracksModel>();
				for (String trackId : ids.split(",")) {
					if (Utils.isNull(trackId)) {
						continue;
					}
					// Takes the first row with this track id; the tracks keep the order of the
					// stored ids.
					List<StationTracksModel> models = StationTracksModel.find(StationTracksModel.class, "Track_Id = ?", trackId.trim());
					if (models != null && models.size() > 0) {
						StationTracksModel model = models.get(0);
						TrackModel trackModel = model.getTrack(model);
						if (trackModel != null) {
							trackModel.setArtists(trackModel.getArtists(trackModel));
							trackModel.setReleaseArtists(trackModel.getReleaseArtists(trackModel));
							model.setTrack(trackModel);
						}
						// A row whose TrackModel is missing is still added, with its track left as
						// stored.
						tracks.add(model);
					}
				}
				// Returns null rather than an empty list when no stored id was found.
				if (tracks.isEmpty()) {
					tracks = null;
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			// A list that was only partly built is dropped on any failure.
			tracks = null;
		}
		return tracks;
	}
}
