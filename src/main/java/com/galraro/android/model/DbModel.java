/*
 * Static helpers that store and reload users, station tracks and stations through Sugar ORM.
 * Saving writes the parent row first and then passes that saved parent to each two-argument child
 * setter; loading calls getters that take the parent and puts their results back through the
 * one-argument setters. Track lookups fall back to the in-memory PlayerCache list when the
 * database has no matching row. The synchronized methods lock on the DbModel class.
 */
package com.galraro.android.model;

import android.content.Context;

import com.galraro.android.util.PlayerCache;

import java.util.List;

public class DbModel {
    public static synchronized void saveCurrentUser(final UserProfileModel currentUser){
        // Every subscription, device, login and profile row is deleted first, so afterwards these
        // tables hold only the given user's data; passing null just empties them.
        Subscription.listAll(Subscription.class);
        Subscription.deleteAll(Subscription.class);

        Device.listAll(Device.class);
        Device.deleteAll(Device.class);

        Login.listAll(Login.class);
        Login.deleteAll(Login.class);

        UserProfileModel.listAll(UserProfileModel.class);
        UserProfileModel.deleteAll(UserProfileModel.class);

        if(currentUser != null) {
            currentUser.setFollowersList(currentUser.getFollowers());
            currentUser.setFollowingList(currentUser.getFollowing());
            currentUser.setBlockedList(currentUser.getBlocked());
            // The user is saved before its subscriptions, devices and logins are handed to setters
            // that take the user as their second argument, so the user row exists at that point.
            currentUser.save();

            currentUser.setSubscriptions(currentUser.getSubscriptions(), currentUser);
            currentUser.setDevices(currentUser.getDevices(), currentUser);
            currentUser.setLogins(currentUser.getLogins(), currentUser);
        }
    }

    /**
     * Null input does nothing. The station-track row is saved first, then passed as the parent to
     * setTrack, then the track to its two artist setters; a null track stops after the first save.
     */
    public static synchronized void saveTracks(StationTracksModel stationTracksModel) {
        if (stationTracksModel != null) {
            stationTracksModel.save();
            TrackModel trackModel = stationTracksModel.getTrack();
            if (trackModel != null) {
                stationTracksModel.setTrack(trackModel, stationTracksModel);
                trackModel.setArtists(trackModel.getArtists(), trackModel);
                trackModel.setReleaseArtists(trackModel.getReleaseArtists(), trackModel);
            }
        }
    }

    /**
     * True when at least one station-track row has a non-null cached_url, counted in SQL with that
     * where clause.
     */
    public static boolean areAnyPlaylistsCached() {
        return StationTracksModel.count(StationTracksModel.class, "cached_url IS NOT NULL", null) > 0;
    }

    /**
     * Station-track rows whose cached_url is still null.
     */
    public static List<StationTracksModel> getUnCachedTracks() {
        return StationTracksModel.find(StationTracksModel.class, "cached_url IS NULL", null);
    }

    public static void updateTrackCache(String trackId, String cachedUrl) {
        // Only the first row matching Track_Id is updated; an unknown id changes nothing.
        List<StationTracksModel> models = StationTracksModel.find(StationTracksModel.class, "Track_Id = ?", trackId);
        if (models != null && models.size() > 0) {
            StationTracksModel stationTracksModel = models.get(0);
            // The track and its artist lists are reloaded through the parent-taking getters and
            // set back, so saveTracks can save them again alongside the new cachedUrl.
            TrackModel track = stationTracksModel.getTrack(stationTracksModel);
            track.setArtists(track.getArtists(track));
            track.setReleaseArtists(track.getReleaseArtists(track));
            stationTracksModel.setTrack(track);
            stationTracksModel.setCachedUrl(cachedUrl);
            saveTracks(stationTracksModel);
        }
    }

    /**
     * Checks the database first and restores the track and its artists as updateTrackCache does.
     * If no row matches, it scans PlayerCache's current list comparing String.valueOf of each id,
     * e.g. 42 matches "42". Returns null when neither source has the track.
     */
    public static StationTracksModel getTracksById(String trackId, Context context) {
        List<StationTracksModel> tracksModelList = StationTracksModel.find(StationTracksModel.class, "Track_Id = ?", trackId);
        if (tracksModelList != null && tracksModelList.size() > 0) {
            StationTracksModel stationTracksModel = tracksModelList.get(0);
            TrackModel trackModel = stationTracksModel.getTrack(stationTracksModel);
            // A row with no track is returned as it was loaded.
            if(trackModel != null) {
                trackModel.setArtists(trackModel.getArtists(trackModel));
                trackModel.setReleaseArtists(trackModel.getReleaseArtists(trackModel));
                stationTracksModel.setTrack(trackModel);
            }
            return stationTracksModel;
        } else {
            List<StationTracksModel> tracksModels = PlayerCache.getCurrentTracks(context);
            if (tracksModels != null) {
                for (StationTracksModel model : tracksModels) {
                    if (String.valueOf(model.getTrackId()).equals(trackId)) {
                        return model;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Acts only when PlayerCache has a current track. If that track's id equals trackId, stored
     * rows with that id are deleted and the vote is set; the model is then saved even when the ids
     * differ, in which case its vote is unchanged.
     */
    public static void saveCurrentTrackVote(Context context, int trackId, String vote) {
        StationTracksModel model = PlayerCache.getCurrentTrack(context);

        if (model != null){
            if(model.getTrackId().equals(trackId)){
                // Any exception from the delete is ignored, so the vote is still set and saved.
                try {
                    StationTracksModel.delete(StationTracksModel.find(StationTracksModel.class, "Track_Id = ?", String.valueOf(trackId)));
                }catch (Exception e){}
                model.setVote(vote);
            }
            StationTracksModel.save(model);
            // The saved model replaces the element at PlayerCache's current index, so the cached
            // list and index have to agree.
            PlayerCache.getCurrentTracks(context).set(PlayerCache.getCurrentIndex(context), model);
        }
    }

    /**
     * Does the saving on a new thread, so the caller returns at once; the lock covers only
     * starting that thread, not the saves. Each station is saved before its name, description,
     * images and theme are passed to setters with the station as parent.
     */
    public static synchronized void saveAllStations(final List<StationModel> stationModels) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (StationModel stationModel : stationModels) {
                    stationModel.save();
                    stationModel.setName(stationModel.getName(), stationModel);
                    stationModel.setDescription(stationModel.getDescription(), stationModel);
                    stationModel.setCoverImage(stationModel.getCoverImage(), stationModel);
                    stationModel.setBannerImage(stationModel.getBannerImage(), stationModel);
                    stationModel.setTheme(stationModel.getTheme(), stationModel);
                }
            }
        }).start();
    }

    /**
     * Returns the first row whose station_Id matches, with name, description, images and theme
     * reloaded through the parent-taking getters; returns null when no row matches.
     */
    public static StationModel getStationById(String stationId) {
        List<StationModel> stationModels = StationModel.find(StationModel.class, "station_Id = ?", stationId);
        StationModel model = null;
        if (stationModels != null && stationModels.size() > 0) {
            model = stationModels.get(0);
            model.setName(model.getName(model));
            model.setDescription(model.getDescription(model));
            model.setCoverImage(model.getCoverImage(model));
            model.setBannerImage(model.getBannerImage(model));
            model.setTheme(model.getTheme(model));
        }
        return model;
    }

    /**
     * Empties the same four user tables as saveCurrentUser plus language values, artists, tracks,
     * station tracks and stations. Unlike the save methods it is not synchronized.
     */
    public static void deleteAllTables(){
        Subscription.listAll(Subscription.class);
        Subscription.deleteAll(Subscription.class);

        Device.listAll(Device.class);
        Device.deleteAll(Device.class);

        Login.listAll(Login.class);
        Login.deleteAll(Login.class);

        UserProfileModel.listAll(UserProfileModel.class);
        UserProfileModel.deleteAll(UserProfileModel.class);

        LanguageValueModel.listAll(LanguageValueModel.class);
        LanguageValueModel.deleteAll(LanguageValueModel.class);

        ArtistModel.listAll(ArtistModel.class);
        ArtistModel.deleteAll(ArtistModel.class);

        TrackModel.listAll(TrackModel.class);
        TrackModel.deleteAll(TrackModel.class);

        StationTracksModel.listAll(StationTracksModel.class);
        StationTracksModel.deleteAll(StationTracksModel.class);

        StationModel.listAll(StationModel.class);
        StationModel.deleteAll(StationModel.class);
    }

}
