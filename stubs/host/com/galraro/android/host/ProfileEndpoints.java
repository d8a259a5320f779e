/*
 * The stand-in server's endpoints for the Kotlin favourites lists: each user's collection of
 * songs, albums and stations (added, removed, and listed page by page from a one-based offset,
 * the latest added first) and the artists they follow, listed the same way (following and
 * unfollowing are KotlinContentEndpoints', which keeps them). The songs and albums are a small
 * catalogue of this part with the radio's tracks and releases; the stations are all the radio's,
 * the artists KotlinContentEndpoints'. A station's or album's context tells whether it is in the
 * user's collection.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileEndpoints implements StubServer.Endpoints {

    /** id -> song / album, as the app reads them. */
    public final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
    public final Map<Integer, JsonObject> albums = new LinkedHashMap<>();
    /** "userId kind" -> the ids in the user's collection, the latest added first. */
    private final Map<String, List<Integer>> collections = new HashMap<>();

    public ProfileEndpoints() {
        String[][] albumRows = {{"Blue Hours", "Ana Lima"}, {"Rivers Run", "The Rivers"}, {"Night Train", "Kofi Mensah"}};
        for (int i = 0; i < albumRows.length; i++) {
            JsonObject artist = new JsonObject();
            artist.addProperty("ArtistId", 201 + i);
            artist.addProperty("Name", albumRows[i][1]);
            JsonArray artists = new JsonArray();
            artists.add(artist);
            JsonObject album = new JsonObject();
            album.addProperty("ReleaseId", 301 + i);
            album.addProperty("Name", albumRows[i][0]);
            album.addProperty("Image", "");
            album.add("Artists", artists);
            albums.put(301 + i, album);
        }
        String[] songs = {"Morning Light", "Slow River", "Paper Boats", "Old Roads", "Sea Glass", "Last Bus", "Lanterns",
                "Quiet Street", "Northbound", "Harbour"};
        for (int i = 0; i < songs.length; i++) {
            JsonObject album = albums.get(301 + i % 3);
            JsonObject track = new JsonObject();
            track.addProperty("TrackId", 401 + i);
            track.addProperty("SongId", 501 + i);
            track.add("ReleaseId", album.get("ReleaseId"));
            track.addProperty("Name", songs[i]);
            track.add("ReleaseName", album.get("Name"));
            track.addProperty("Duration", 180 + i);
            tracks.put(401 + i, track);
        }
        // The radio's catalogue: its tracks, which the player likes, and their releases.
        for (int track = 1; track <= RadioEndpoints.TRACKS; track++) {
            JsonObject radioTrack = RadioEndpoints.trackJson(track);
            tracks.put(track, radioTrack);
            JsonObject release = new JsonObject();
            release.add("ReleaseId", radioTrack.get("ReleaseId"));
            release.add("Name", radioTrack.get("ReleaseName"));
            release.addProperty("Image", "");
            release.add("Artists", radioTrack.get("ReleaseArtists"));
            albums.put(radioTrack.get("ReleaseId").getAsInt(), release);
        }
    }

    /** The ids in a user's collection of "tracks", "albums" or "stations", the latest added first. */
    public synchronized List<Integer> collection(int userId, String kind) {
        return collections.computeIfAbsent(userId + " " + kind, key -> new ArrayList<>());
    }

    @Override
    public synchronized Object[] answer(StubServer server, String host, String method, String path,
                                        Map<String, String> query, String body, Integer userId) {
        if (host.equals("services.example") && method.equals("GET") && path.matches("/api/v2/(stations|albums|tracks)/\\d+/context")) {
            if (userId == null) {
                return StubServer.error(401, "Message", "Authorization has been denied for this request.");
            }
            JsonObject context = new JsonObject();
            context.addProperty("IsInCollection", collection(userId, path.split("/")[3]).contains(Integer.valueOf(path.split("/")[4])));
            return StubServer.ok(context);
        }
        if (!host.equals("services.example") || !path.startsWith("/api/v2/collection/")) {
            return null;
        }
        String[] p = path.substring("/api/v2/collection/".length()).split("/");
        KotlinContentEndpoints content = server.part(KotlinContentEndpoints.class);
        Map<Integer, JsonObject> items = p[0].equals("tracks") ? tracks : p[0].equals("albums") ? albums
                : p[0].equals("stations") ? server.part(RadioEndpoints.class).kotlinStations() : p[0].equals("followedartists") ? content.artists : null;
        boolean artists = p[0].equals("followedartists");
        if (items == null || p.length > 2 || (p.length == 2 && (artists || !p[1].matches("\\d+")))) {
            return null;
        }
        if (userId == null) {
            return StubServer.error(401, "Message", "Authorization has been denied for this request.");
        }
        List<Integer> ids = artists ? new ArrayList<>(content.followedArtists.getOrDefault(userId, new HashSet<>()))
                : collection(userId, p[0]);
        if (artists) {
            ids.sort(null);
        }
        if (p.length == 1) {
            if (!method.equals("GET")) {
                return null;
            }
            int offset = Integer.parseInt(query.getOrDefault("offset", "1"));
            int count = Integer.parseInt(query.getOrDefault("count", "20"));
            if (offset < 1 || count < 0) {
                return StubServer.error(400, "Message", "the offset starts at 1 and the count is not negative");
            }
            JsonArray results = new JsonArray();
            for (int id : ids.subList(Math.min(offset - 1, ids.size()), Math.min(offset - 1 + count, ids.size()))) {
                JsonObject item = new JsonObject();
                for (Map.Entry<String, JsonElement> field : items.get(id).entrySet()) {
                    if (!field.getKey().equals("Tags")) {
                        item.add(field.getKey(), field.getValue());
                    }
                }
                results.add(item);
            }
            JsonObject page = new JsonObject();
            page.add("Results", results);
            page.addProperty("Total", ids.size());
            return StubServer.ok(page);
        }
        int id = Integer.parseInt(p[1]);
        if (!items.containsKey(id)) {
            return StubServer.error(404, "Message", "no such item " + id);
        }
        if (method.equals("PUT")) {
            ids.remove(Integer.valueOf(id));
            ids.add(0, id);
        } else if (method.equals("DELETE")) {
            ids.remove(Integer.valueOf(id));
        } else {
            return null;
        }
        return StubServer.ok(new JsonObject());
    }
}
