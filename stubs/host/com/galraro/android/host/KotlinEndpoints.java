/*
 * The stand-in server's endpoints for the Kotlin app's start (splash and configuration): each
 * user's settings for an application, kept in memory.
 */
package com.galraro.android.host;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class KotlinEndpoints implements StubServer.Endpoints {

    /** "userId/applicationId" -> settings. */
    private final Map<String, JsonObject> settings = new HashMap<>();

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (host.equals("services.example") && method.equals("GET") && path.matches("/api/v2/users/\\d+/settings")) {
            if (userId == null) {
                return StubServer.error(401, "message", "Authorization has been denied for this request.");
            }
            int owner = Integer.parseInt(path.split("/")[4]);
            if (owner != userId) {
                return StubServer.error(403, "message", "not your settings");
            }
            return StubServer.ok(settings.computeIfAbsent(owner + "/" + query.get("applicationId"), key -> {
                JsonObject fresh = new JsonObject();
                fresh.addProperty("AllowAlbumNavigation", false);
                fresh.addProperty("OfflineMaximumDuration", 0);
                return fresh;
            }));
        }
        return null;
    }
}
