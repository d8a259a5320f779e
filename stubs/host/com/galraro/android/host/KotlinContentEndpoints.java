/*
 * The stand-in server's endpoints for the Kotlin content pages and the screens they open: content
 * pages, stations and artists (by tag, trending, similar, one by id) with each user's followed
 * artists and profiles, kept in memory. Lists by tag page by offset and count. The stations are
 * the radio's (RadioEndpoints): its genre stations fill the lists, and any of its stations opens
 * by id. Search finds stations, artists, users and the albums and songs of ProfileEndpoints.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves content pages, tagged stations and artists, follows, feeds and search from in-memory
 * maps, and rebuilds the user list from the server's accounts and profiles on each call. Requests
 * outside /api/v2/ on the two hosts, and any route not matched, give null. A username in a profile
 * path is first swapped for its user id. Every run of digits in the path becomes {id} in the
 * route, and the last numeric segment is the id. Stations and artists keep their Tags for
 * filtering, and clean strips them from a deep copy before anything is sent.
 */
public class KotlinContentEndpoints implements StubServer.Endpoints {

    /** Content key -> the page's JSON (Title, Items), served as a string under "Value". */
    public final Map<String, JsonObject> contents = new LinkedHashMap<>();
    /** id -> station (those the lists show) / artist, each with its "Tags" (not sent to the app). */
    public final Map<Integer, JsonObject> stations = new LinkedHashMap<>();
    public final Map<Integer, JsonObject> artists = new LinkedHashMap<>();
    /** userId -> ids of the artists / users they follow. */
    public final Map<Integer, Set<Integer>> followedArtists = new HashMap<>();
    public final Map<Integer, Set<Integer>> followedUsers = new HashMap<>();
    private final RadioEndpoints radio;

    public KotlinContentEndpoints(RadioEndpoints radio) {
        this.radio = radio;
        JsonObject station;
        for (int id = 1; (station = radio.kotlinStation(id)) != null; id++) {
            if (station.get("Type").getAsString().equals("Genre")) {
                stations.put(id, station);
            }
        }
        String[][] artistRows = {{"Ana Lima", "pop"}, {"The Rivers", "rock"}, {"Kofi Mensah", "jazz"}};
        for (int i = 0; i < artistRows.length; i++) {
            JsonObject artist = new JsonObject();
            artist.addProperty("ArtistId", 201 + i);
            artist.addProperty("Name", artistRows[i][0]);
            artist.addProperty("Image", "");
            artist.addProperty("Tags", artistRows[i][1]);
            artists.put(201 + i, artist);
        }
        contents.put("discover", new JsonParser().parse("{\"Title\":[{\"Language\":\"en\",\"Value\":\"Discover\"}],\"Items\":["
                + "{\"Type\":\"h1\",\"Text\":[{\"Language\":\"en\",\"Value\":\"Pop right now\"}],\"Options\":{\"Route\":\"nadakita://contents/rock\"}},"
                + "{\"Type\":\"stations_bytag\",\"Options\":{\"Tag\":\"pop\"}},"
                + "{\"Type\":\"p\",\"Text\":[{\"Language\":\"en\",\"Value\":\"Artists everyone plays\"}]},"
                + "{\"Type\":\"artists_trending\"},"
                + "{\"Type\":\"ad_banner\",\"Options\":{\"AdId\":\"banner\"}}]}").getAsJsonObject());
        contents.put("home", new JsonParser().parse("{\"Title\":[{\"Language\":\"en\",\"Value\":\"Home\"}],\"Items\":["
                + "{\"Type\":\"stations_trending\"}]}").getAsJsonObject());
        contents.put("rock", new JsonParser().parse("{\"Title\":[{\"Language\":\"en\",\"Value\":\"Rock\"}],\"Items\":["
                + "{\"Type\":\"h1\",\"Text\":[{\"Language\":\"en\",\"Value\":\"Rock stations\"}]},"
                + "{\"Type\":\"stations_bytag\",\"Options\":{\"Tag\":\"rock\"}},"
                + "{\"Type\":\"artists_bytag\",\"Options\":{\"Tag\":\"rock\"}}]}").getAsJsonObject());
    }

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (!path.startsWith("/api/v2/") || !(host.equals("services.example") || host.equals("metadata.example"))) {
            return null;
        }
        if (path.matches("/api/v2/users/[^/]+/profile") && server.accounts().containsKey(path.split("/")[4])) {
            path = "/api/v2/users/" + server.accounts().get(path.split("/")[4])[1] + "/profile";   // a profile by username
        }
        String[] p = path.substring("/api/v2/".length()).split("/");
        String route = method + " " + path.substring("/api/v2/".length()).replaceAll("\\d+", "{id}");
        int id = 0;
        for (String segment : p) {
            if (segment.matches("\\d+")) {
                id = Integer.parseInt(segment);
            }
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("contents")) {
            JsonObject content = contents.get(p[1]);
            if (content == null) {
                return StubServer.error(404, "Message", "no content " + p[1]);
            }
            JsonObject container = new JsonObject();
            container.addProperty("Value", content.toString());
            return StubServer.ok(container);
        }
        switch (route) {
            case "GET tags/stations":
                return page(byTag(stations, query.get("tag")), query);
            case "GET tags/artists":
                return page(byTag(artists, query.get("tag")), query);
            case "GET stations":
                return page(new ArrayList<>(stations.values()), query);
            case "GET stations/trending":
                return StubServer.ok(array(new ArrayList<>(stations.values())));
            case "GET stations/trendingArtists":
                return StubServer.ok(array(new ArrayList<>(artists.values())));
            case "GET stations/{id}": {
                JsonObject station = stations.containsKey(id) ? stations.get(id) : radio.kotlinStation(id);
                return station != null ? StubServer.ok(clean(station)) : StubServer.error(404, "Message", "no station " + id);
            }
            case "GET stations/{id}/similar":
                return similar(stations, id);
            case "GET artists/{id}": {
                JsonObject artist = artists.get(id);
                if (artist == null) {
                    return StubServer.error(404, "Message", "no artist " + id);
                }
                JsonObject profile = new JsonObject();
                JsonObject identity = new JsonObject();
                identity.addProperty("ArtistId", id);
                identity.add("Name", artist.get("Name"));
                profile.add("Identity", identity);
                profile.add("Image", artist.get("Image"));
                return StubServer.ok(profile);
            }
            case "GET artists/{id}/similar":
                return similar(artists, id);
            case "GET users/{id}/profile": {
                // The radio half asks the services host and gets the whole profile; this is the metadata host's public one.
                JsonObject user = server.profile(id);
                if (!host.equals("metadata.example") || user == null) {
                    return host.equals("metadata.example") ? StubServer.error(404, "Message", "no user " + id) : null;
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("UserId", id);
                profile.add("DisplayName", user.get("FirstName"));
                profile.add("UserName", user.getAsJsonArray("Logins").get(0).getAsJsonObject().get("Value"));
                return StubServer.ok(profile);
            }
            case "GET artists/{id}/context":
            case "GET users/{id}": {
                if (userId == null) {
                    return StubServer.error(401, "Message", "Authorization has been denied for this request.");
                }
                Map<Integer, Set<Integer>> follows = p[0].equals("artists") ? followedArtists : followedUsers;
                JsonObject context = new JsonObject();
                context.addProperty("IsFollowing", follows.getOrDefault(userId, new HashSet<>()).contains(id));
                return StubServer.ok(context);
            }
            case "PUT collection/followedartists/{id}":
            case "DELETE collection/followedartists/{id}":
            case "PUT users/me/following/{id}":
            case "DELETE users/me/following/{id}": {
                if (userId == null) {
                    return StubServer.error(401, "Message", "Authorization has been denied for this request.");
                }
                boolean artist = p[0].equals("collection");
                if (artist ? !artists.containsKey(id) : server.profile(id) == null || id == userId) {
                    return StubServer.error(404, "Message", "cannot follow " + id);
                }
                Set<Integer> follows = (artist ? followedArtists : followedUsers).computeIfAbsent(userId, k -> new HashSet<>());
                if (method.equals("PUT")) {
                    follows.add(id);
                } else {
                    follows.remove(id);
                }
                return StubServer.ok(new JsonObject());
            }
            case "GET search":
                return search(server, query.getOrDefault("q", ""));
            case "GET users/me/activity":
            case "GET users/{id}/activity": {
                Integer owner = p[1].equals("me") ? userId : Integer.valueOf(id);
                if (owner == null) {
                    return StubServer.error(401, "Message", "Authorization has been denied for this request.");
                }
                return StubServer.ok(feeds.getOrDefault(owner, new JsonArray()));
            }
            case "GET users/me/suggest/users": {
                if (userId == null) {
                    return StubServer.error(401, "Message", "Authorization has been denied for this request.");
                }
                JsonArray suggested = new JsonArray();
                for (Map.Entry<Integer, JsonObject> user : users(server).entrySet()) {
                    if (user.getKey() != userId.intValue()
                            && !followedUsers.getOrDefault(userId, new HashSet<>()).contains(user.getKey())) {
                        suggested.add(user.getValue());
                    }
                }
                return StubServer.ok(suggested);
            }
            case "GET users/me/profile":
                return userId == null ? StubServer.error(401, "Message", "Authorization has been denied for this request.")
                        : StubServer.ok(users(server).get(userId));
            default:
                return null;
        }
    }

    /** userId -> the feed items of that user's feed (the app's FeedItem JSON). */
    public final Map<Integer, JsonArray> feeds = new HashMap<>();

    /** The server's users as the Kotlin app's Profile: UserId, UserName, DisplayName, Image, IsVerified. */
    private static Map<Integer, JsonObject> users(StubServer server) {
        Map<Integer, JsonObject> users = new LinkedHashMap<>();
        for (String[] account : server.accounts().values()) {
            int userId = Integer.parseInt(account[1]);
            JsonObject profile = server.profile(userId);
            JsonObject user = new JsonObject();
            user.addProperty("UserId", userId);
            String name = null;
            for (Map.Entry<String, String[]> login : server.accounts().entrySet()) {
                if (login.getValue() == account) name = login.getKey();
            }
            user.addProperty("UserName", name);
            user.addProperty("DisplayName", profile != null && profile.has("FirstName") ? profile.get("FirstName").getAsString() : name);
            user.addProperty("Image", "");
            user.addProperty("IsVerified", false);
            users.put(userId, user);
        }
        return users;
    }

    /** Every station, artist, user, album and song whose name holds the query (any case), a group per kind, the closest first. */
    private Object[] search(StubServer server, String q) {
        if (q.trim().isEmpty()) {
            return StubServer.error(400, "Message", "the query is empty");
        }
        String needle = q.toLowerCase();
        JsonArray groups = new JsonArray();
        groups.add(group("station", hits(stations.values(), needle, "StationId", true)));
        groups.add(group("artist", hits(artists.values(), needle, "ArtistId", false)));
        List<JsonObject> people = new ArrayList<>();
        for (JsonObject user : users(server).values()) {
            if (user.get("DisplayName").isJsonNull() || !user.get("DisplayName").getAsString().toLowerCase().contains(needle)) continue;
            JsonObject source = new JsonObject();
            source.add("id", user.get("UserId"));
            source.add("name", user.get("DisplayName"));
            source.addProperty("image", "");
            source.addProperty("verified", false);
            people.add(source);
        }
        groups.add(group("user", people));
        ProfileEndpoints catalogue = server.part(ProfileEndpoints.class);
        groups.add(group("album", hits(catalogue.albums.values(), needle, "ReleaseId", false)));
        groups.add(group("song", hits(catalogue.tracks.values(), needle, "TrackId", false)));
        return StubServer.ok(groups);
    }

    private static List<JsonObject> hits(Iterable<JsonObject> items, String needle, String idName, boolean station) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject item : items) {
            String name = item.get("Name").getAsString();
            if (!name.toLowerCase().contains(needle)) continue;
            float score = (float) needle.length() / name.length();
            JsonObject source = new JsonObject();
            source.add("id", item.get(idName));
            source.addProperty("name", name);
            source.addProperty("wilson_score", score);
            if (station) {
                source.addProperty("station_type", "Genre");
                JsonArray images = new JsonArray();
                JsonObject image = new JsonObject();
                image.addProperty("language", "en");
                image.add("value", item.get("CoverImage"));
                images.add(image);
                source.add("images", images);
            } else {
                JsonArray meta = new JsonArray();
                JsonObject first = new JsonObject();
                first.add("image", item.get("Image"));
                first.addProperty("album_image", "");
                first.addProperty("wilson_score", score);
                meta.add(first);
                source.add("meta", meta);
                JsonArray artists = new JsonArray();
                for (JsonElement artist : item.has("Artists") ? item.getAsJsonArray("Artists") : new JsonArray()) {
                    JsonObject named = new JsonObject();
                    named.add("id", artist.getAsJsonObject().get("ArtistId"));
                    named.add("name", artist.getAsJsonObject().get("Name"));
                    artists.add(named);
                }
                source.add("artists", artists);
            }
            hits.add(source);
        }
        hits.sort((a, b) -> Float.compare(b.get("wilson_score").getAsFloat(), a.get("wilson_score").getAsFloat()));
        return hits;
    }

    private static JsonObject group(String key, List<JsonObject> sources) {
        JsonArray hits = new JsonArray();
        for (JsonObject source : sources) {
            JsonObject hit = new JsonObject();
            hit.add("_source", source);
            hits.add(hit);
        }
        JsonObject inner = new JsonObject();
        inner.add("hits", hits);
        JsonObject results = new JsonObject();
        results.add("hits", inner);
        JsonObject group = new JsonObject();
        group.addProperty("key", key);
        group.add("results", results);
        return group;
    }

    private static List<JsonObject> byTag(Map<Integer, JsonObject> items, String tag) {
        List<JsonObject> tagged = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (item.get("Tags").getAsString().equalsIgnoreCase(tag)) {
                tagged.add(item);
            }
        }
        return tagged;
    }

    /** {Results: the items from offset, at most count, Total: all of them}. */
    private static Object[] page(List<JsonObject> items, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        if (offset < 0 || count < 0) {
            return StubServer.error(400, "Message", "offset and count must not be negative");
        }
        JsonObject page = new JsonObject();
        page.add("Results", array(items.subList(Math.min(offset, items.size()), Math.min(offset + count, items.size()))));
        page.addProperty("Total", items.size());
        return StubServer.ok(page);
    }

    /** The others of the same tag. */
    private static Object[] similar(Map<Integer, JsonObject> items, int id) {
        JsonObject item = items.get(id);
        if (item == null) {
            return StubServer.error(404, "Message", "no item " + id);
        }
        List<JsonObject> similar = byTag(items, item.get("Tags").getAsString());
        similar.remove(item);
        return StubServer.ok(array(similar));
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(clean(item));
        }
        return array;
    }

    private static JsonElement clean(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove("Tags");
        return copy;
    }
}
