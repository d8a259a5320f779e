/*
 * The radio's part of the stand-in server: its music catalogue (artists, releases, tracks, and the
 * one set of stations of both halves: the presets 1-6, the genre stations 7-10 that the Kotlin lists
 * show, and the stations users create from a seed, from 100), the home page, trending, search, votes,
 * and playback: station track lists, play tokens, stream locations, the audio itself on the media
 * host (MP3 frames it makes: MPEG-1 layer III, 128 kbit/s, 44.1 kHz, 417 bytes a frame), play
 * logs and skips. State is kept in memory; lists are worked out from it on each request.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class RadioEndpoints implements StubServer.Endpoints {

    /** Frames of a track: 1300 x 417 bytes, 542100 bytes (over the 512 KiB the app caches from), 34 s. */
    public static final int FRAMES = 1300, FRAME_BYTES = 417, TRACK_SECONDS = 34;
    /** Skips a device has on a station within an hour. */
    public static final int SKIPS_PER_HOUR = 6;

    private static final String MEDIA = "https://media.example";
    private static final String[][] ARTISTS = {   // name, genre
            {"Dara Senja", "pop"}, {"Kopi Pagi", "pop"}, {"The Lanterns", "rock"}, {"Ombak Biru", "rock"},
            {"Laut Timur Trio", "jazz"}, {"Nina Sekar", "jazz"}, {"Kabut Sore", "acoustic"}, {"Rindu Akustik", "acoustic"}};
    static final String[] TRACK_NAMES = {"Morning Light", "Hujan Bulan Juni", "Midnight Drive", "Pulang",
            "Neon Streets", "Senandung", "Blue Harbour", "Langkah", "Paper Boats", "Cahaya", "Slow Tide", "Rumah",
            "Static Love", "Jalan Pulang", "Golden Hour", "Kembali", "Quiet Storm", "Senja Merah", "Old Radio",
            "Pelangi", "Open Road", "Bintang", "Last Train", "Sahabat"};
    static final int TRACKS = TRACK_NAMES.length;

    /** {id, type, owner, exclusive(0/1), name en, name id, description, seed artists...} */
    private final Map<Integer, Object[]> stations = new LinkedHashMap<>();
    private final Map<String, String> votes = new HashMap<>();              // user:station:track -> Like/Dislike
    private final List<long[]> plays = new ArrayList<>();                   // {user, device, station, track, start 1/end 0, time}
    private final Map<Integer, Map<Integer, Long>> activity = new HashMap<>(); // user -> station -> last played/created
    private final Map<String, Integer> cursors = new HashMap<>();           // user:station -> next pool index
    private final Map<String, int[]> tokens = new HashMap<>();              // play token -> {device, track}
    private final Map<String, Integer> keys = new HashMap<>();              // stream key -> track
    private int nextStationId = 100;

    public RadioEndpoints() {
        station("Preset", 0, false, "Pop Hits", "Hit Pop", "Today's brightest pop.", 1, 2);
        station("Preset", 0, false, "Rock Nation", "Negeri Rock", "Loud guitars, all day.", 3, 4);
        station("Preset", 0, false, "Jazz Lounge", "Ruang Jazz", "Smooth jazz for late evenings.", 5, 6);
        station("Preset", 0, false, "Akustik Sore", "Akustik Sore", "Unplugged songs for the afternoon.", 7, 8);
        station("Preset", 0, false, "Pop & Rock", "Pop & Rock", "The best of both.", 1, 3);
        station("Preset", 0, true, "Exclusive Session", "Sesi Eksklusif", "Live takes, for this app only.", 2, 5);
        station("Genre", 0, false, "Pop Hits", null, "The best of pop", 1);
        station("Genre", 0, false, "Pop Classics", null, "The best of pop", 2);
        station("Genre", 0, false, "Rock On", null, "The best of rock", 3);
        station("Genre", 0, false, "Jazz Nights", null, "The best of jazz", 5);
    }

    private Object[] station(String type, int owner, boolean exclusive, String en, String id, String description, int... seeds) {
        int stationId = type.equals("User") ? nextStationId++ : stations.size() + 1;
        Object[] station = {stationId, type, owner, exclusive, en, id, description, seeds};
        stations.put(stationId, station);
        return station;
    }

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (host.equals("media.example")) {
            return media(method, path, query);
        }
        boolean services = host.equals("services.example");
        if (!services && !host.equals("metadata.example") || !path.startsWith("/api/v2/")) {
            return null;
        }
        String[] p = path.substring("/api/v2/".length()).split("/");
        String route = method + " " + path.substring("/api/v2/".length()).replaceAll("(?<=/|^)\\d+(?=/|$)", "#");
        if (route.startsWith("GET pages/") && route.endsWith("/publicitems")) {
            return pageItems(p[1], query.get("gender"));
        }
        if (!services) {
            // The Kotlin half asks the same paths without a store and gets its own answers.
            if (server.header("StoreId") == null) return null;
            switch (route) {
                case "GET stations/trendingartists": return StubServer.ok(artistList(trendingArtists(0)));
                case "GET stations/trending": return StubServer.ok(trendingStations());
                case "GET stations/stationtrendingartists": return stationArtists(query.get("id"));
                case "GET stations": return presets(number(query.get("offset"), 1), number(query.get("count"), 20));
                case "GET stations/#": return stations.containsKey(number(p[1], 0)) ? StubServer.ok(stationJson(number(p[1], 0)))
                        : StubServer.error(404, "message", "no such station");
                case "GET stations/#/similar": return similar(number(p[1], 0));
                case "GET search/radioartists": return search(query.get("q"), number(query.get("offset"), 0), number(query.get("count"), 10));
                case "POST releases/get": return releases(body);
                default: return null;
            }
        }
        if (!route.matches("(GET|POST|PUT) (stations|plays)/.*")) {
            return null;
        }
        if (userId == null) {
            return StubServer.error(401, "message", "Authorization has been denied for this request.");
        }
        int id = p.length > 1 ? number(p[1], 0) : 0;
        switch (route) {
            case "GET stations/getmylastplayed": return StubServer.ok(myStations(userId));
            case "GET stations/unlockedstations": return unlocked(server, userId, number(query.get("deviceId"), 0));
            case "POST stations/addbyseed": return addBySeed(userId, number(query.get("id"), 0), query.get("type"));
            case "GET stations/#/getusercover": return userCover(id);
            case "POST stations/#/gettracks": return tracks(userId, id, number(query.get("count"), 5), query.get("trackHash"));
            case "GET stations/#/tracks": return userVotes(userId, id, query.get("type"), number(query.get("userId"), 0));
            case "PUT stations/#/vote": return vote(userId, id, body);
            case "GET stations/#/#/skipsremaining": return skips(server, userId, id, number(p[2], 0));
            case "POST plays/#/#/token": return playToken(server, userId, id, number(p[2], 0));
            case "POST plays/#/#/stream": return streamLocation(server, userId, id, number(p[2], 0), body);
            case "POST plays/#": return logPlay(server, userId, id, body);
            default: return null;
        }
    }

    // CATALOGUE

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String genre(int artist) {
        return ARTISTS[artist - 1][1];
    }

    static int artistOf(int track) {
        return (track - 1) / 3 + 1;
    }

    /** Track ids of a station: those of its seed artists and of the artists of their genres. */
    List<Integer> pool(int stationId) {
        List<String> genres = new ArrayList<>();
        for (int seed : (int[]) stations.get(stationId)[7]) {
            genres.add(genre(seed));
        }
        List<Integer> tracks = new ArrayList<>();
        for (int track = 1; track <= TRACK_NAMES.length; track++) {
            if (genres.contains(genre(artistOf(track)))) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    private static String cover(int artist) {
        return MEDIA + "/covers/release-" + artist + ".png";
    }

    private static String trackHash(int track) {
        return UUID.nameUUIDFromBytes(("track-" + track).getBytes()).toString().substring(0, 8);
    }

    private static JsonArray values(String en, String id) {
        JsonArray values = new JsonArray();
        for (String[] value : id == null ? new String[][]{{"en", en}} : new String[][]{{"en", en}, {"id", id}}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("Language", value[0]);
            entry.addProperty("Value", value[1]);
            values.add(entry);
        }
        return values;
    }

    private JsonObject stationJson(int stationId) {
        Object[] s = stations.get(stationId);
        JsonObject station = new JsonObject();
        station.addProperty("StationId", stationId);
        station.addProperty("Type", (String) s[1]);
        station.add("Name", values((String) s[4], (String) s[5]));
        station.add("Description", values((String) s[6], null));
        station.add("CoverImage", values(cover(((int[]) s[7])[0]), null));
        station.add("BannerImage", new JsonArray());
        station.add("Theme", new JsonArray());
        station.addProperty("IsEnabled", true);
        station.addProperty("IsActive", true);
        return station;
    }

    /** A station in the Kotlin half's form, with its seed's genre as its "Tags" (not sent to the app); null if none. */
    JsonObject kotlinStation(int stationId) {
        Object[] s = stations.get(stationId);
        if (s == null) {
            return null;
        }
        JsonObject station = new JsonObject();
        station.addProperty("StationId", stationId);
        station.addProperty("Name", (String) s[4]);
        station.addProperty("Type", (String) s[1]);
        station.addProperty("Description", (String) s[6]);
        station.addProperty("CoverImage", "");
        station.addProperty("Tags", genre(((int[]) s[7])[0]));
        return station;
    }

    /** Every station, by id, in the Kotlin half's form. */
    Map<Integer, JsonObject> kotlinStations() {
        Map<Integer, JsonObject> all = new LinkedHashMap<>();
        for (int id : stations.keySet()) {
            all.put(id, kotlinStation(id));
        }
        return all;
    }

    private JsonArray stationList(List<Integer> ids) {
        JsonArray list = new JsonArray();
        for (int id : ids) {
            list.add(stationJson(id));
        }
        return list;
    }

    private static JsonObject artistJson(int artist) {
        JsonObject json = new JsonObject();
        json.addProperty("ArtistId", artist);
        json.addProperty("Name", ARTISTS[artist - 1][0]);
        return json;
    }

    private static JsonArray artistList(List<Integer> artists) {
        JsonArray list = new JsonArray();
        for (int artist : artists) {
            list.add(artistJson(artist));
        }
        return list;
    }

    static String trackName(int track) {
        return TRACK_NAMES[track - 1];
    }

    static JsonObject trackJson(int track) {
        int artist = artistOf(track);
        JsonArray artists = new JsonArray();
        artists.add(artistJson(artist));
        JsonObject json = new JsonObject();
        json.addProperty("TrackId", track);
        json.addProperty("SongId", track);
        json.addProperty("ReleaseId", artist);
        json.add("Artists", artists);
        json.addProperty("Name", TRACK_NAMES[track - 1]);
        json.addProperty("Duration", TRACK_SECONDS);
        json.addProperty("IsExplicit", false);
        json.addProperty("TrackNumber", (track - 1) % 3 + 1);
        json.add("ReleaseArtists", artists);
        json.addProperty("ReleaseName", ARTISTS[artist - 1][0] + " Sessions");
        json.addProperty("AllowDownload", true);
        json.addProperty("AllowStream", true);
        return json;
    }

    private long count(int user, int station, int track, int start) {
        long n = 0;
        for (long[] play : plays) {
            if ((user == 0 || play[0] == user) && (station == 0 || play[2] == station)
                    && (track == 0 || play[3] == track) && play[4] == start) {
                n++;
            }
        }
        return n;
    }

    /** Artists by the plays of their tracks (on one station, or everywhere with 0), most first. */
    private List<Integer> trendingArtists(final int station) {
        List<Integer> artists = new ArrayList<>();
        final Map<Integer, Long> counts = new HashMap<>();
        for (int artist = 1; artist <= ARTISTS.length; artist++) {
            long n = 0;
            for (int track = artist * 3 - 2; track <= artist * 3; track++) {
                n += count(0, station, track, 1);
            }
            if (station == 0 || pool(station).contains(artist * 3)) {
                artists.add(artist);
                counts.put(artist, n);
            }
        }
        Collections.sort(artists, (a, b) -> Long.compare(counts.get(b), counts.get(a)));
        return artists;
    }

    private JsonArray trendingStations() {
        List<Integer> ids = new ArrayList<>();
        for (Object[] s : stations.values()) {
            if (s[1].equals("Preset") && !(Boolean) s[3]) {
                ids.add((Integer) s[0]);
            }
        }
        Collections.sort(ids, Comparator.comparingLong(id -> -count(0, id, 0, 1)));
        return stationList(ids.subList(0, Math.min(4, ids.size())));
    }

    private Object[] stationArtists(String id) {
        int station = number(id, 0);
        return stations.containsKey(station) ? StubServer.ok(artistList(trendingArtists(station)))
                : StubServer.error(404, "message", "no such station");
    }

    /** Page "offset" (from 1) of "count" preset stations. */
    private Object[] presets(int page, int count) {
        List<Integer> ids = new ArrayList<>();
        for (Object[] s : stations.values()) {
            if (s[1].equals("Preset") && !(Boolean) s[3]) {
                ids.add((Integer) s[0]);
            }
        }
        int from = Math.min(ids.size(), Math.max(0, (page - 1) * count));
        JsonObject paged = new JsonObject();
        paged.add("Results", stationList(ids.subList(from, Math.min(ids.size(), from + count))));
        return StubServer.ok(paged);
    }

    /** Presets sharing a genre with the station, itself left out. */
    private Object[] similar(int stationId) {
        if (!stations.containsKey(stationId)) {
            return StubServer.error(404, "message", "no such station");
        }
        List<Integer> pool = pool(stationId);
        List<Integer> ids = new ArrayList<>();
        for (Object[] s : stations.values()) {
            int other = (Integer) s[0];
            if (other != stationId && s[1].equals("Preset") && !Collections.disjoint(pool, pool(other))) {
                ids.add(other);
            }
        }
        return StubServer.ok(stationList(ids));
    }

    /** Artists whose name, or one of whose tracks' names, holds the query; name matches first. */
    private Object[] search(String q, int offset, int count) {
        if (q == null || q.trim().isEmpty()) {
            return StubServer.error(400, "message", "q is required");
        }
        String term = q.trim().toLowerCase(Locale.ROOT);
        List<Integer> byName = new ArrayList<>(), byTrack = new ArrayList<>();
        for (int artist = 1; artist <= ARTISTS.length; artist++) {
            if (ARTISTS[artist - 1][0].toLowerCase(Locale.ROOT).contains(term)) {
                byName.add(artist);
            } else {
                for (int track = artist * 3 - 2; track <= artist * 3; track++) {
                    if (TRACK_NAMES[track - 1].toLowerCase(Locale.ROOT).contains(term) && !byTrack.contains(artist)) {
                        byTrack.add(artist);
                    }
                }
            }
        }
        byName.addAll(byTrack);
        JsonArray hits = new JsonArray();
        for (int artist : byName.subList(Math.min(offset, byName.size()), Math.min(byName.size(), offset + count))) {
            JsonObject source = new JsonObject();
            source.addProperty("id", artist);
            source.addProperty("name", ARTISTS[artist - 1][0]);
            JsonObject hit = new JsonObject();
            hit.addProperty("_id", String.valueOf(artist));
            hit.add("_source", source);
            hits.add(hit);
        }
        JsonObject outer = new JsonObject();
        outer.addProperty("total", byName.size());
        outer.add("hits", hits);
        JsonObject result = new JsonObject();
        result.add("hits", outer);
        return StubServer.ok(result);
    }

    private Object[] releases(String body) {
        JsonArray releases = new JsonArray();
        List<Integer> seen = new ArrayList<>();
        for (JsonElement id : new JsonParser().parse(body).getAsJsonArray()) {
            int release = id.getAsInt();
            if (release >= 1 && release <= ARTISTS.length && !seen.contains(release)) {
                seen.add(release);
                JsonObject json = new JsonObject();
                json.addProperty("ReleaseId", release);
                json.addProperty("Image", cover(release));
                releases.add(json);
            }
        }
        return StubServer.ok(releases);
    }

    /** The home page: a banner, station tiles and a link; a tile may be for one gender only. */
    private Object[] pageItems(String name, String gender) {
        if (!name.equals("HomeDynamic")) {
            return StubServer.error(404, "message", "no such page");
        }
        Object[][] items = {{"Station", 1, 2, null, null}, {"Station", 2, 3, null, null}, {"Station", 3, 3, null, null},
                {"Station", 4, 3, "Female", null}, {"InternalLink", 0, 3, null, "nadakita://stations/5/play"}};
        JsonArray page = new JsonArray();
        for (Object[] item : items) {
            if (item[3] != null && !((String) item[3]).equalsIgnoreCase(gender)) {
                continue;
            }
            Object[] station = stations.get(item[0].equals("Station") ? (Integer) item[1] : 5);
            JsonObject json = new JsonObject();
            json.addProperty("ObjectType", (String) item[0]);
            json.addProperty("ObjectId", (Integer) item[1]);
            json.addProperty("Size", (Integer) item[2]);
            json.add("Title", values((String) station[4], (String) station[5]));
            json.add("Subtitle", values((String) station[6], null));
            json.add("Image", values(cover(((int[]) station[7])[0]), null));
            if (item[4] != null) {
                json.addProperty("TileUrl", (String) item[4]);
            }
            page.add(json);
        }
        return StubServer.ok(page);
    }

    // THE USER'S STATIONS

    /** Stations the user played or created, the latest first. */
    private JsonArray myStations(int userId) {
        final Map<Integer, Long> mine = activity.containsKey(userId) ? activity.get(userId) : new HashMap<Integer, Long>();
        List<Integer> ids = new ArrayList<>(mine.keySet());
        Collections.sort(ids, (a, b) -> Long.compare(mine.get(b), mine.get(a)));
        return stationList(ids);
    }

    private void touch(int userId, int station) {
        if (!activity.containsKey(userId)) {
            activity.put(userId, new HashMap<Integer, Long>());
        }
        activity.get(userId).put(station, System.nanoTime());
    }

    private Object[] unlocked(StubServer server, int userId, int deviceId) {
        if (!Integer.valueOf(userId).equals(server.deviceUser(deviceId))) {
            return StubServer.error(404, "message", "no such device");
        }
        List<Integer> ids = new ArrayList<>();
        for (Object[] s : stations.values()) {
            if ((Boolean) s[3]) {
                ids.add((Integer) s[0]);
            }
        }
        return StubServer.ok(stationList(ids));
    }

    /** Makes the user's station seeded by an artist, or hands back the one the user has. */
    private Object[] addBySeed(int userId, int seed, String type) {
        if (!"Artist".equals(type) || seed < 1 || seed > ARTISTS.length) {
            return StubServer.error(404, "message", "no such seed");
        }
        for (Object[] s : stations.values()) {
            if (s[1].equals("User") && (Integer) s[2] == userId && ((int[]) s[7])[0] == seed) {
                touch(userId, (Integer) s[0]);
                return StubServer.ok(stationJson((Integer) s[0]));
            }
        }
        String name = ARTISTS[seed - 1][0] + " Radio";
        Object[] station = station("User", userId, false, name, name, "Songs like " + ARTISTS[seed - 1][0] + ".", seed);
        touch(userId, (Integer) station[0]);
        return new Object[]{201, stationJson((Integer) station[0])};
    }

    private Object[] userCover(int stationId) {
        if (!stations.containsKey(stationId)) {
            return StubServer.error(404, "message", "no such station");
        }
        return StubServer.ok(values(cover(((int[]) stations.get(stationId)[7])[0]), null).get(0));
    }

    // TRACKS AND VOTES

    /** The next "count" tracks of the station for the user, round its pool, less what the user disliked. */
    private Object[] tracks(int userId, int stationId, int count, String hash) {
        if (!stations.containsKey(stationId)) {
            return StubServer.error(404, "message", "no such station");
        }
        List<Integer> pool = new ArrayList<>();
        for (int track : pool(stationId)) {
            if (!"Dislike".equals(votes.get(userId + ":" + stationId + ":" + track))) {
                pool.add(track);
            }
        }
        if (pool.isEmpty()) {
            return StubServer.error(404, "message", "no tracks left on this station");
        }
        String cursor = userId + ":" + stationId;
        int next = cursors.containsKey(cursor) ? cursors.get(cursor) : 0;
        for (int i = 0; hash != null && i < pool.size(); i++) {
            if (trackHash(pool.get(i)).equals(hash)) {
                next = i;
            }
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < count; i++) {
            int track = pool.get((next + i) % pool.size());
            String vote = votes.get(cursor + ":" + track);
            JsonObject json = new JsonObject();
            json.addProperty("StationTrackId", stationId * 1000 + track);
            json.addProperty("ArtistId", artistOf(track));
            json.addProperty("TrackId", track);
            json.add("Track", trackJson(track));
            json.addProperty("HasPlayed", count(userId, stationId, track, 1) > 0);
            json.addProperty("Duration", TRACK_SECONDS);
            json.addProperty("Score", 1.0);
            if (vote != null) {
                json.addProperty("Vote", vote + "d");
            }
            list.add(json);
        }
        cursors.put(cursor, (next + count) % pool.size());
        return StubServer.ok(list);
    }

    /** The tracks the user liked or disliked on a station; 404 when there are none. */
    private Object[] userVotes(int userId, int stationId, String type, int askedFor) {
        if (askedFor != userId) {
            return StubServer.error(403, "message", "not your votes");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> vote : votes.entrySet()) {
            String[] key = vote.getKey().split(":");
            if (key[0].equals(String.valueOf(userId)) && key[1].equals(String.valueOf(stationId)) && vote.getValue().equals(type)) {
                JsonObject like = new JsonObject();
                like.addProperty("TrackId", Integer.valueOf(key[2]));
                like.add("Track", trackJson(Integer.valueOf(key[2])));
                list.add(like);
            }
        }
        return list.size() == 0 ? StubServer.error(404, "message", "no votes") : StubServer.ok(list);
    }

    /** Like, Dislike or Delete for tracks; answers each track's vote now. */
    private Object[] vote(int userId, int stationId, String body) {
        if (!stations.containsKey(stationId)) {
            return StubServer.error(404, "message", "no such station");
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : new JsonParser().parse(body).getAsJsonArray()) {
            JsonObject vote = element.getAsJsonObject();
            int track = vote.get("Id").getAsInt();
            String kind = vote.get("Vote").getAsString();
            if (!"Track".equals(vote.get("Type").getAsString()) || track < 1 || track > TRACK_NAMES.length
                    || !kind.matches("Like|Dislike|Delete")) {
                return StubServer.error(400, "message", "bad vote");
            }
            String key = userId + ":" + stationId + ":" + track;
            if (kind.equals("Delete")) {
                votes.remove(key);
            } else {
                votes.put(key, kind);
            }
            JsonObject done = new JsonObject();
            done.addProperty("Id", track);
            done.addProperty("Type", "Track");
            done.addProperty("Vote", kind.equals("Delete") ? "None" : kind + "d");
            answer.add(done);
        }
        return StubServer.ok(answer);
    }

    // PLAYBACK

    private static boolean owns(StubServer server, int userId, int deviceId) {
        return Integer.valueOf(userId).equals(server.deviceUser(deviceId));
    }

    /** Skips left this hour: tracks started on the station that did not play to their end, the playing one aside. */
    private Object[] skips(StubServer server, int userId, int stationId, int deviceId) {
        if (!stations.containsKey(stationId) || !owns(server, userId, deviceId)) {
            return StubServer.error(404, "message", "no such station or device");
        }
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        List<long[]> started = new ArrayList<>();
        for (long[] play : plays) {
            if (play[1] == deviceId && play[2] == stationId && play[5] >= hourAgo) {
                if (play[4] == 1) {
                    started.add(play);
                } else if (!started.isEmpty() && started.get(started.size() - 1)[3] == play[3]) {
                    started.remove(started.size() - 1);
                }
            }
        }
        JsonObject value = new JsonObject();
        int left = Math.max(0, SKIPS_PER_HOUR - Math.max(0, started.size() - 1));
        value.addProperty("Value", left);
        return new Object[]{left > 0 ? 200 : 403, value};
    }

    private Object[] playToken(StubServer server, int userId, int deviceId, int track) {
        if (!owns(server, userId, deviceId) || !server.part(ProfileEndpoints.class).tracks.containsKey(track)) {
            return StubServer.error(404, "message", "no such device or track");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new int[]{deviceId, track});
        JsonObject json = new JsonObject();
        json.addProperty("Token", token);
        return StubServer.ok(json);
    }

    /** Trades a play token (once) for the address of the track's audio on the media host. */
    private Object[] streamLocation(StubServer server, int userId, int deviceId, int track, String body) {
        String token = new JsonParser().parse(body).getAsString();
        int[] issued = tokens.get(token);
        if (!owns(server, userId, deviceId) || issued == null || issued[0] != deviceId || issued[1] != track) {
            return StubServer.error(403, "message", "invalid play token");
        }
        tokens.remove(token);
        return StubServer.ok(new JsonPrimitive(mediaLocation(track)));
    }

    /** The address of a track's audio on the media host, with a key of its own. */
    String mediaLocation(int track) {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, track);
        return MEDIA + "/api/V1/tracks/" + track + ".mp3?key=" + key;
    }

    private Object[] logPlay(StubServer server, int userId, int deviceId, String body) {
        JsonObject log = new JsonParser().parse(body).getAsJsonObject();
        int station = log.has("SourceId") ? log.get("SourceId").getAsInt() : 0;
        int track = log.has("TrackId") ? log.get("TrackId").getAsInt() : 0;
        String action = log.has("Action") ? log.get("Action").getAsString() : "";
        if (!owns(server, userId, deviceId) || !stations.containsKey(station) || !action.matches("Start|Progress|End")) {
            return StubServer.error(400, "message", "bad play log");
        }
        if (!action.equals("Progress")) {
            plays.add(new long[]{userId, deviceId, station, track, action.equals("Start") ? 1 : 0, System.currentTimeMillis()});
        }
        if (action.equals("Start")) {
            touch(userId, station);
        }
        JsonObject value = new JsonObject();
        value.addProperty("Value", true);
        return StubServer.ok(value);
    }

    /** The media host: a track's audio for a key a stream location gave, and cover pictures. */
    private Object[] media(String method, String path, Map<String, String> query) {
        if (method.equals("GET") && path.matches("/api/V1/tracks/\\d+\\.mp3")) {
            Integer track = keys.get(query.get("key"));
            if (track == null || track != number(path.split("/")[4].replace(".mp3", ""), 0)) {
                return StubServer.error(403, "message", "invalid key");
            }
            return new Object[]{200, audio(track), "audio/mpeg"};
        }
        if (method.equals("GET") && path.matches("(/thumbor/.*)?/covers/release-\\d+\\.png")) {
            try {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
                graphics.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new Object[]{200, png.toByteArray(), "image/png"};
            } catch (java.io.IOException e) {
                return StubServer.error(500, "message", e.getMessage());
            }
        }
        return null;
    }

    /** A track's MP3: FRAMES frames, each a header (FF FB 90 64) and silence; the first carries the track id. */
    public static byte[] audio(int track) {
        byte[] audio = new byte[FRAMES * FRAME_BYTES];
        for (int frame = 0; frame < FRAMES; frame++) {
            int at = frame * FRAME_BYTES;
            audio[at] = (byte) 0xFF;
            audio[at + 1] = (byte) 0xFB;
            audio[at + 2] = (byte) 0x90;
            audio[at + 3] = (byte) 0x64;
        }
        audio[4] = (byte) track;
        return audio;
    }
}
