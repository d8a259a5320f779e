/*
 * The stand-in server's endpoints for the Kotlin services: each device's messaging token, and the
 * sync track lists of the stations (a station's tracks as the radio part plays them and serves their
 * audio). A track withdrawn from the catalogue stays in the lists but can no longer
 * be played or downloaded.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncEndpoints implements StubServer.Endpoints {

    /** device id -> its messaging token. */
    public final Map<Integer, String> messagingTokens = new HashMap<>();
    /** Tracks withdrawn from the catalogue. */
    public final Set<Integer> withdrawn = new HashSet<>();

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (!host.equals("services.example") || userId == null) {
            return null;
        }
        if (method.equals("PUT") && path.equals("/api/v2/users/setdevicemessagetoken")) {
            int deviceId = Integer.parseInt(query.get("deviceId"));
            boolean own = userId.equals(server.deviceUser(deviceId));
            if (own) {
                messagingTokens.put(deviceId, query.get("token"));
            }
            return StubServer.ok(new JsonPrimitive(own));
        }
        if (method.equals("POST") && path.matches("/api/v2/plays/\\d+/\\d+/token")
                && withdrawn.contains(Integer.valueOf(path.split("/")[5]))) {
            return StubServer.error(404, "message", "track withdrawn");
        }
        if (method.equals("POST") && path.matches("/api/v2/stations/\\d+/getsynctracks")) {
            RadioEndpoints radio = server.part(RadioEndpoints.class);
            int station = Integer.parseInt(path.split("/")[4]);
            if (radio.kotlinStation(station) == null) {
                return StubServer.error(404, "message", "no such station");
            }
            JsonArray list = new JsonArray();
            for (int track : radio.pool(station)) {
                JsonObject entry = new JsonObject();
                entry.add("Track", RadioEndpoints.trackJson(track));
                list.add(entry);
            }
            return StubServer.ok(list);
        }
        return null;
    }
}
