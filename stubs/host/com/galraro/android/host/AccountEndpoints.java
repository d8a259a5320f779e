/*
 * The stand-in server's account endpoints (sign-in and settings of the radio app), on the
 * accounts and profiles StubServer keeps: a username login added to the signed-in user, username
 * check, profile details, password change and reset, referral codes, terms, social sign-in (whose
 * tokens can't be checked here, so none is accepted) and the ad rules.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountEndpoints implements StubServer.Endpoints {

    /** Referral codes the server knows: code -> {BrandingId, Message}. */
    public final Map<String, String[]> referralCodes = new HashMap<>();
    /** The terms in force: their version and the document per language. */
    public volatile int termsVersion = 1;
    public final Map<String, String> terms = new HashMap<>();
    public volatile int adFirstMinutes = 3;
    public volatile int adIntervalMinutes = 12;
    /** Usernames a password reset mail went to, in order. */
    public final java.util.List<String> resetMails = new java.util.ArrayList<>();

    private final Map<Integer, Set<String>> addedCodes = new HashMap<>();
    private final Map<Integer, Integer> acceptedTerms = new HashMap<>();

    public AccountEndpoints() {
        referralCodes.put("RADIO2024", new String[]{"7", "Welcome, your referral code was added."});
        terms.put("en", "https://media.example/terms/en.pdf");
        terms.put("id", "https://media.example/terms/id.pdf");
    }

    @Override
    public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                           String body, Integer userId) {
        if (host.equals("metadata.example") && method.equals("GET") && path.equals("/api/v2/groups/terms")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> entry : terms.entrySet()) {
                JsonObject term = new JsonObject();
                term.addProperty("Language", entry.getKey());
                term.addProperty("Value", entry.getValue());
                list.add(term);
            }
            return StubServer.ok(list);
        }
        if (!host.equals("services.example") || !path.startsWith("/api/v2/users/")) {
            return null;
        }
        String call = method + " " + path.substring("/api/v2/users/".length());
        if (call.startsWith("GET usernames/")) {
            // Taken: {"Value": true}; free: 404.
            String name = call.substring("GET usernames/".length());
            return server.accounts().containsKey(name) ? value(true) : StubServer.error(404, "message", "no such username");
        }
        if (call.equals("GET forgotpassword")) {
            String name = query.get("username");
            if (name == null || name.trim().isEmpty()) {
                return StubServer.error(400, "message", "a username is needed");
            }
            if (!server.accounts().containsKey(name) || name.startsWith("device-")) {
                return StubServer.error(404, "message", "no such username");
            }
            resetMails.add(name);
            return StubServer.ok(new JsonObject());
        }
        if (call.equals("PUT sociallogin") || call.equals("PUT socialconnect")) {
            // The token would be checked with the social network, which can't be reached: it is unknown.
            return StubServer.error(400, "message", "The " + query.get("type") + " token could not be verified.");
        }
        if (userId == null) {
            return null;
        }
        JsonObject profile = server.profile(userId);
        JsonObject request = !body.trim().startsWith("{") ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        switch (call) {
            case "POST login":
                return addLogin(server, profile, userId, request);
            case "PATCH me/details":
                String[][] fields = {{"FirstName", "FirstName"}, {"LastName", "LastName"}, {"Email", "PrimaryEmail"}, {"PrimaryEmail", "PrimaryEmail"},
                        {"Gender", "Gender"}, {"BirthYear", "BirthYear"}, {"IsPublic", "IsPublic"},
                        {"OptedIn", "OptedIn"}, {"Language", "Language"}, {"Tags", "Tags"}};
                for (String[] field : fields) {
                    if (request.has(field[0])) {
                        profile.add(field[1], request.get(field[0]));
                    }
                }
                return value(true);
            case "POST me/password":
                return changePassword(server, profile, request);
            case "POST addreferralcode":
                return referral(userId, query.get("code"));
            case "GET getadrules":
                JsonObject rules = new JsonObject();
                rules.addProperty("AdFirstMinutes", adFirstMinutes);
                rules.addProperty("AdIntervalMinutes", adIntervalMinutes);
                return StubServer.ok(rules);
            default:
                break;
        }
        if (path.matches("/api/v2/users/\\d+/(terms|acceptterms)")) {
            if (Integer.parseInt(path.split("/")[4]) != userId) {
                return StubServer.error(403, "message", "another user's terms");
            }
            if (path.endsWith("acceptterms")) {
                acceptedTerms.put(userId, termsVersion);
                return StubServer.ok(new JsonPrimitive(true));
            }
            JsonObject latest = new JsonObject();
            latest.addProperty("Language", "en");
            latest.addProperty("Value", terms.get("en"));
            JsonObject answer = new JsonObject();
            answer.add("Terms", latest);
            answer.addProperty("IsLatest", Integer.valueOf(termsVersion).equals(acceptedTerms.get(userId)));
            return StubServer.ok(answer);
        }
        return null;
    }

    /** A username login for the signed-in user; its password signs in through the password grant. */
    private Object[] addLogin(StubServer server, JsonObject profile, int userId, JsonObject request) {
        String name = string(request, "Username");
        String password = string(request, "Password");
        if (name == null || password == null || !name.matches("\\p{Alnum}{2,30}") || password.length() < 6) {
            return StubServer.error(400, "message", "a username of 2 to 30 letters or digits and a password of 6 or more");
        }
        if (server.accounts().containsKey(name)) {
            return StubServer.error(409, "message", "the username is taken");
        }
        server.accounts().put(name, new String[]{password, String.valueOf(userId)});
        JsonObject login = new JsonObject();
        login.addProperty("Type", "Username");
        login.addProperty("Value", name);
        profile.getAsJsonArray("Logins").add(login);
        return StubServer.ok(new JsonPrimitive(true));
    }

    /** Changes the password of the user's username login when the old one matches. */
    private Object[] changePassword(StubServer server, JsonObject profile, JsonObject request) {
        for (JsonElement login : profile.getAsJsonArray("Logins")) {
            String[] account = server.accounts().get(login.getAsJsonObject().get("Value").getAsString());
            if (login.getAsJsonObject().get("Type").getAsString().equals("Username") && account != null) {
                if (!account[0].equals(string(request, "OldPassword"))) {
                    return StubServer.error(400, "message", "Incorrect password");
                }
                String password = string(request, "NewPassword");
                if (password == null || password.length() < 6) {
                    return StubServer.error(400, "message", "Password must be a minimum of 6 characters");
                }
                account[0] = password;
                return value(true);
            }
        }
        return StubServer.error(400, "message", "the user has no password login");
    }

    private Object[] referral(int userId, String code) {
        JsonObject result = new JsonObject();
        String[] known = code == null ? null : referralCodes.get(code.toUpperCase());
        Set<String> added = addedCodes.computeIfAbsent(userId, id -> new HashSet<>());
        if (known == null) {
            result.addProperty("Message", "The referral code " + code + " is not known.");
        } else if (!added.add(code.toUpperCase())) {
            result.addProperty("Message", "The referral code " + code + " was added before.");
        } else {
            result.addProperty("BrandingId", known[0]);
            result.addProperty("Message", known[1]);
        }
        JsonObject answer = new JsonObject();
        answer.add("Value", result);
        return StubServer.ok(answer);
    }

    private static Object[] value(boolean value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Value", value);
        return StubServer.ok(answer);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
