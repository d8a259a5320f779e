/*
 * The stand-in server's endpoints for the Kotlin sign-up: the PIN (OTP) sent to a mobile number and
 * its check, the premium package's costs, their purchase and the cancellation of the subscription,
 * the content languages (the catalogue and each user's choice) and the app's translations.
 * Payment can't be taken here: a purchase is refused as unpaid unless a test put the user among the paying.
 */
package com.galraro.android.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Answers one request at a time under the object's lock, testing host, method and path in turn; a
 * null result means the request is not one of these endpoints, and every failure is built by
 * StubServer.error. A PIN stays under its number from requestotp until validateotp matches it, and
 * then the number moves into registered. Costs, languages and translations are fixed in the
 * constructor, while the public maps and sets hold state that a test can read or seed between
 * calls. Purchases, cancellation and the language choice need a userId and act on that user's
 * profile from the server.
 */
public class KotlinAccountEndpoints implements StubServer.Endpoints {

    /** The PIN last sent to each number (what the text message would carry). */
    public final Map<String, Integer> pins = new HashMap<>();
    /** The numbers whose PIN was confirmed. */
    public final Set<String> registered = new HashSet<>();
    /** False: the registration service answers 503. */
    public volatile boolean serviceAvailable = true;
    /** userId -> the cost id of the user's subscription. */
    public final Map<Integer, Integer> subscriptions = new HashMap<>();
    /** The users who pay for what they buy (only a test's own call adds one). */
    public final Set<Integer> paying = new HashSet<>();
    private final Map<Integer, JsonObject> costs = new LinkedHashMap<>();
    private final Map<String, String> languages = new LinkedHashMap<>();
    /** key -> language -> value, of the "app" category. */
    private final Map<String, Map<String, String>> translations = new LinkedHashMap<>();
    private final Random random = new Random();

    public KotlinAccountEndpoints() {
        cost(11, 3, "IDR", "5000", "Week", 1, "Premium weekly", true);
        cost(12, 3, "IDR", "18000", "Month", 1, "Premium monthly", true);
        cost(13, 4, "EUR", "4.99", "Month", 1, "Premium", true);
        languages.put("id", "Bahasa Indonesia");
        languages.put("en", "English");
        languages.put("jv", "Basa Jawa");
        translation("subscribe_title", "Go premium", "Jadi premium");
        translation("welcome_title", "Welcome to Nada", "Selamat datang di Nada");
    }

    @Override
    public synchronized Object[] answer(StubServer server, String host, String method, String path,
                                        Map<String, String> query, String body, Integer userId) {
        if (host.equals("metadata.example") && method.equals("GET") && path.equals("/api/v2/groups/contentlanguages")) {
            JsonArray list = new JsonArray();
            languages.forEach((code, name) -> list.add(language(code, name)));
            return StubServer.ok(list);
        }
        if (!host.equals("services.example")) {
            return null;
        }
        String call = method + " " + path.replaceFirst("^/api/v2/", "");
        if (call.equals("GET application/translations")) {
            JsonArray list = new JsonArray();
            if ("app".equals(query.get("category"))) {
                translations.forEach((key, values) -> {
                    JsonArray localised = new JsonArray();
                    values.forEach((language, value) -> {
                        if (query.get("language") == null || query.get("language").equals(language)) {
                            JsonObject one = new JsonObject();
                            one.addProperty("Language", language);
                            one.addProperty("Value", value);
                            localised.add(one);
                        }
                    });
                    JsonObject translation = new JsonObject();
                    translation.addProperty("Key", key);
                    translation.add("Values", localised);
                    list.add(translation);
                });
            }
            return StubServer.ok(list);
        }
        if (call.equals("GET users/requestotp") || call.equals("GET users/validateotp")) {
            if (!serviceAvailable) {
                return StubServer.error(503, "Message", "The registration service is unavailable.");
            }
            String msisdn = query.get("msisdn");
            if (msisdn == null || !msisdn.matches("\\+?\\d{8,15}")) {
                return StubServer.error(400, "Message", "That is not a mobile number.");
            }
            if (call.endsWith("requestotp")) {
                pins.put(msisdn, 1000 + random.nextInt(9000));
                return StubServer.ok(new JsonObject());
            }
            Integer pin = pins.get(msisdn);
            if (pin == null || !String.valueOf(pin).equals(query.get("otp"))) {
                return StubServer.error(400, "Message", "The PIN is not correct.");
            }
            pins.remove(msisdn);
            registered.add(msisdn);
            return StubServer.ok(new JsonObject());
        }
        boolean packages = path.startsWith("/api/v2/packages/");
        if (!packages && !call.equals("GET users/requestcancelsubscription") && !call.equals("PUT users/updatecontentlanguages")) {
            return null;
        }
        if (packages && method.equals("GET") && path.matches("/api/v2/packages/[^/]+/costs")) {
            if (!path.split("/")[4].equals("premium")) {
                return StubServer.error(404, "Message", "no such package");
            }
            JsonArray list = new JsonArray();
            costs.values().stream().filter(c -> c.get("ApplicationId").getAsString().equals(query.get("applicationId")))
                    .forEach(list::add);
            return StubServer.ok(list);
        }
        if (userId == null) {
            return StubServer.error(401, "message", "Authorization has been denied for this request.");
        }
        JsonObject profile = server.profile(userId);
        if (packages && method.equals("POST") && path.matches("/api/v2/packages/premium/purchasecost/\\d+")) {
            JsonObject cost = costs.get(Integer.valueOf(path.split("/")[6]));
            if (cost == null) {
                return StubServer.error(404, "Message", "no such cost");
            }
            boolean ownDevice = false;
            for (JsonElement device : profile.getAsJsonArray("Devices")) {
                ownDevice |= device.getAsJsonObject().get("DeviceId").getAsString().equals(query.get("deviceId"));
            }
            if (!ownDevice) {
                return StubServer.error(403, "Message", "not your device");
            }
            if (!paying.contains(userId)) {
                return StubServer.error(402, "Message", "The payment was not made.");
            }
            subscriptions.put(userId, cost.get("CostId").getAsInt());
            return StubServer.ok(new JsonObject());
        }
        if (call.equals("GET users/requestcancelsubscription")) {
            return subscriptions.remove(userId) == null
                    ? StubServer.error(404, "Message", "There is no subscription to cancel.")
                    : StubServer.ok(new JsonObject());
        }
        if (call.equals("PUT users/updatecontentlanguages")) {
            JsonArray chosen = new JsonArray();
            for (JsonElement code : new JsonParser().parse(body).getAsJsonArray()) {
                String name = languages.get(code.getAsString().toLowerCase());
                if (name == null) {
                    return StubServer.error(400, "Message", "no such language: " + code.getAsString());
                }
                chosen.add(language(code.getAsString().toLowerCase(), name));
            }
            profile.add("ContentLanguages", chosen);
            return StubServer.ok(new JsonObject());
        }
        return StubServer.error(404, "Message", "no such endpoint");
    }

    private void cost(int id, int applicationId, String currency, String amount, String durationType, int length,
                      String name, boolean autoRenew) {
        JsonObject merchant = new JsonObject();
        merchant.addProperty("Name", "Carrier billing");
        merchant.addProperty("MerchantId", 1);
        JsonObject title = new JsonObject();
        title.addProperty("Language", "en");
        title.addProperty("Value", name);
        JsonArray names = new JsonArray();
        names.add(title);
        JsonObject cost = new JsonObject();
        cost.addProperty("CostId", id);
        cost.addProperty("ApplicationId", applicationId);
        cost.addProperty("Currency", currency);
        cost.addProperty("Cost", amount);
        cost.addProperty("MerchantCode", "carrier");
        cost.addProperty("MerchantId", 1);
        cost.add("Merchant", merchant);
        cost.addProperty("IsAutoRenew", autoRenew);
        cost.addProperty("DurationType", durationType);
        cost.addProperty("DurationLength", length);
        cost.add("Name", names);
        costs.put(id, cost);
    }

    private static JsonObject language(String code, String name) {
        JsonObject language = new JsonObject();
        language.addProperty("Code", code);
        language.addProperty("LocalDisplayName", name);
        return language;
    }

    private void translation(String key, String english, String indonesian) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("en", english);
        values.put("id", indonesian);
        translations.put(key, values);
    }
}
