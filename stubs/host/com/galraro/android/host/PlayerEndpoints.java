/*
 * The Kotlin player's part of the stand-in server. Station play itself (track lists, play tokens,
 * stream locations, the audio, votes, skips) is the radio's (RadioEndpoints); this part answers
 * the forms the Kotlin client asks them in (a request without the Java client's StoreId header):
 * station tracks with their vote as an object, votes answered each in a station vote, play logs by ActionType (Play starts a track,
 * Complete ends it, a Skip leaves it unfinished, as the skip count reads it). And its own:
 * a track by id, lyrics of songs, the stakkars and their audio (a liked track goes to the user's collection: ProfileEndpoints).
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;


import java.util.List;
import java.util.Map;


public class PlayerEndpoints implements StubServer.Endpoints {

    /** The publishers of the stakkars, the spoken pieces between tracks, by stakkar id from 1. */
    private static final String[] STAKKAR_PUBLISHERS = {"Nada Kita", "Rina at Breakfast", "Weekend Desk"};
    /** Play logs of tracks played outside a station: {user, device, track, action}. */
    public final List<String[]> queuePlays = new ArrayList<>();

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (!path.startsWith("/api/v2/") || server.header("StoreId") != null) {
            return null;
        }
        String[] p = path.substring("/api/v2/".length()).split("/");
        String route = method + " " + path.substring("/api/v2/".length()).replaceAll("(?<=/|^)\\d+(?=/|$)", "#");
        int id = 0;   // the last number in the path
        for (String segment : p) {
            id = segment.matches("\\d+") ? Integer.parseInt(segment) : id;
        }
        if (host.equals("metadata.example")) {
            if (route.equals("GET tracks/#")) {
                JsonObject track = server.part(ProfileEndpoints.class).tracks.get(id);
                return track != null ? StubServer.ok(track) : StubServer.error(404, "message", "no such track");
            }
            return route.equals("GET songs/#/lyrics") ? lyrics(id) : null;
        }
        if (!host.equals("services.example") || !route.matches("(POST stations/#/gettracks|PUT stations/#/vote|POST plays/#|GET stakkars/#(/streamlocation)?)")) {
            return null;
        }
        if (userId == null) {
            return StubServer.error(401, "message", "Authorization has been denied for this request.");
        }
        RadioEndpoints radio = server.part(RadioEndpoints.class);
        switch (route) {
            case "POST stations/#/gettracks": {
                Object[] answer = radio.answer(server, host, method, path, query, body, userId);
                if (answer != null && (Integer) answer[0] == 200) {
                    for (JsonElement track : ((JsonElement) answer[1]).getAsJsonArray()) {
                        JsonObject json = track.getAsJsonObject();
                        if (json.has("Vote")) {
                            JsonObject vote = new JsonObject();
                            vote.add("Id", json.get("TrackId"));
                            vote.add("Vote", json.get("Vote"));
                            vote.addProperty("Type", "Track");
                            json.add("Vote", vote);
                        }
                    }
                }
                return answer;
            }
            case "PUT stations/#/vote": {
                Object[] answer = radio.answer(server, host, method, path, query, body, userId);
                if ((Integer) answer[0] == 200) {
                    JsonArray votes = new JsonArray();
                    for (JsonElement vote : ((JsonElement) answer[1]).getAsJsonArray()) {
                        JsonObject stationVote = new JsonObject();
                        stationVote.add("Vote", vote);
                        votes.add(stationVote);
                    }
                    answer[1] = votes;
                }
                return answer;
            }
            case "POST plays/#": {
                JsonObject log = new JsonParser().parse(body).getAsJsonObject();
                if (!log.has("ActionType")) {
                    return null;
                }
                String action = log.get("ActionType").getAsString();
                if (!action.matches("Play|Pause|Skip|Complete") || !log.has("TrackId")) {
                    return StubServer.error(400, "message", "bad play log");
                }
                if (!"Station".equals(log.has("Source") ? log.get("Source").getAsString() : "")) {
                    if (!Integer.valueOf(userId).equals(server.deviceUser(id))) {
                        return StubServer.error(400, "message", "bad play log");
                    }
                    queuePlays.add(new String[]{"" + userId, "" + id, log.get("TrackId").getAsString(), action});
                    JsonObject value = new JsonObject();
                    value.addProperty("Value", true);
                    return StubServer.ok(value);
                }
                JsonObject radioLog = new JsonObject();
                radioLog.add("TrackId", log.get("TrackId"));
                radioLog.add("SourceId", log.get("SourceId"));
                radioLog.addProperty("Action", action.equals("Play") ? "Start" : action.equals("Complete") ? "End" : "Progress");
                return radio.answer(server, host, method, path, query, radioLog.toString(), userId);
            }
            case "GET stakkars/#": {
                if (id < 1 || id > STAKKAR_PUBLISHERS.length) {
                    return StubServer.error(404, "message", "no such stakkar");
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("Image", "");
                profile.addProperty("DisplayName", STAKKAR_PUBLISHERS[id - 1]);
                JsonObject publisher = new JsonObject();
                publisher.add("Profile", profile);
                JsonObject stakkar = new JsonObject();
                stakkar.addProperty("StakkarId", id);
                stakkar.add("Publisher", publisher);
                stakkar.addProperty("Type", "Audio");
                stakkar.addProperty("HideDialog", false);
                return StubServer.ok(stakkar);
            }
            case "GET stakkars/#/streamlocation":
                // A stakkar's audio is the catalogue track of its number.
                return id < 1 || id > STAKKAR_PUBLISHERS.length ? StubServer.error(404, "message", "no such stakkar")
                        : StubServer.ok(new JsonPrimitive(radio.mediaLocation(id)));
            default:
                return null;
        }
    }


    /** Timed lyrics (a line every five seconds) of the songs of the catalogue; every fourth song has none. */
    private static Object[] lyrics(int songId) {
        if (songId < 1 || songId > RadioEndpoints.TRACKS || songId % 4 == 0) {
            return StubServer.error(404, "message", "no lyrics");
        }
        StringBuilder text = new StringBuilder();
        for (int line = 0; line * 5 < RadioEndpoints.TRACK_SECONDS; line++) {
            text.append(String.format("[00:%02d.00]%s, line %d\n", line * 5, RadioEndpoints.trackName(songId), line + 1));
        }
        JsonObject value = new JsonObject();
        value.addProperty("Value", text.toString());
        return StubServer.ok(value);
    }
}
