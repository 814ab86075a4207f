/*
 * Plain stand-in for the Twitter API calls that twitter4j 4.0.7 makes for the app (part of the
 * web-service replacement, not a rebuild of the service): OAuth request token, the authorize page
 * (it signs in one of the stand-in users of stubs/data/webservice.json and redirects back to the
 * app's callback URL with an oauth_verifier), access token, users/show and statuses/update (a
 * text the user has posted before is refused with Twitter's duplicate error, code 187, HTTP 403).
 * Tokens and verifiers are issued and checked; OAuth signatures are not verified.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TwitterStandIn {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    /** Request token -> {secret, callback, verifier, userId}; verifier and user set once authorized. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final List<JsonObject> statuses = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Status ids here count up by one from this value, unlike Twitter's time-based ids.
     */
    private long nextStatusId = 1000000000000000000L;

    TwitterStandIn(WebService service, JsonArray seedUsers) {
        for (JsonElement e : seedUsers) {
            JsonObject s = e.getAsJsonObject();
            JsonObject u = new JsonObject();
            long id = s.get("id").getAsLong();
            String image = service.seedImage("twitter-" + id, s.get("image"));
            u.addProperty("id", id);
            u.addProperty("id_str", String.valueOf(id));
            u.addProperty("name", s.get("name").getAsString());
            u.addProperty("screen_name", s.get("screen_name").getAsString());
            u.addProperty("profile_image_url", image);
            u.addProperty("profile_image_url_https", image);
            u.addProperty("created_at", twitterDate(System.currentTimeMillis()));
            users.put(id, u);
        }
    }

    /** Points twitter4j's base URLs (its twitter4j.* system properties) at this stand-in. */
    void publish(String base) {
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
    }

    synchronized WebService.Reply handle(WebService.Request r) {
        String path = String.join("/", r.seg);
        Map<String, String> params = r.query(true);
        params.putAll(form(r));
        params.putAll(oauthHeader(r));
        switch (r.method + " " + path) {
            case "POST twitter/oauth/request_token":
                return requestToken(params);
            case "GET twitter/oauth/authorize":
            case "GET twitter/oauth/authenticate":
                return authorize(params);
            case "POST twitter/oauth/access_token":
                return accessToken(params);
            case "GET twitter/1.1/users/show.json":
                return showUser(params);
            case "POST twitter/1.1/statuses/update.json":
                return updateStatus(params);
            default:
                return error(404, 34, "Sorry, that page does not exist.");
        }
    }

    private WebService.Reply requestToken(Map<String, String> p) {
        // Only the presence of a consumer key is checked, so any non-empty key is accepted.
        if (p.getOrDefault("oauth_consumer_key", "").isEmpty()) return error(401, 32, "Could not authenticate you.");
        String token = token();
        String secret = token();
        requestTokens.put(token, new String[] {secret, p.getOrDefault("oauth_callback", "oob"), null, null});
        return form(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /** Signs in the stand-in user named by screen_name (the first one when none is given). */
    private WebService.Reply authorize(Map<String, String> p) {
        String token = p.get("oauth_token");
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null) return WebService.Reply.text(401, "text/html", "<html><body>Invalid request token.</body></html>");
        // Unlike Twitter's authorize page, no sign-in form is shown. The first seed user is taken
        // unless a later one's screen_name equals the screen_name parameter, so a name with no
        // match still signs in the first user.
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (user == null || u.get("screen_name").getAsString().equals(p.get("screen_name"))) user = u;
        }
        request[2] = token();
        request[3] = user.get("id_str").getAsString();
        String back = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token
                + "&oauth_verifier=" + request[2];
        WebService.Reply reply = WebService.Reply.text(302, "text/html",
                "<html><body><a href=\"" + back + "\">Return to the app</a></body></html>");
        reply.headers.put("Location", back);
        return reply;
    }

    private WebService.Reply accessToken(Map<String, String> p) {
        String[] request = requestTokens.get(p.getOrDefault("oauth_token", ""));
        if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
            return error(401, 89, "Invalid or expired token.");
        }
        requestTokens.remove(p.get("oauth_token"));
        long userId = Long.parseLong(request[3]);
        String token = userId + "-" + token();
        // This secret is returned but not stored, so later requests are recognised by oauth_token
        // alone.
        String secret = token();
        accessTokens.put(token, userId);
        return form(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + userId
                + "&screen_name=" + users.get(userId).get("screen_name").getAsString());
    }

    private WebService.Reply showUser(Map<String, String> p) {
        // Any issued access token may look up any seed user, and only seed users exist here, so
        // other ids or names get 404 with code 50.
        if (!accessTokens.containsKey(p.getOrDefault("oauth_token", ""))) return error(401, 89, "Invalid or expired token.");
        for (JsonObject u : users.values()) {
            if (u.get("id_str").getAsString().equals(p.get("user_id"))
                    || u.get("screen_name").getAsString().equalsIgnoreCase(p.getOrDefault("screen_name", ""))) {
                return WebService.json(200, u);
            }
        }
        return error(404, 50, "User not found.");
    }

    private WebService.Reply updateStatus(Map<String, String> p) {
        Long userId = accessTokens.get(p.getOrDefault("oauth_token", ""));
        if (userId == null) return error(401, 89, "Invalid or expired token.");
        String text = p.getOrDefault("status", "");
        if (text.isEmpty()) return error(403, 170, "Missing required parameter: status.");
        for (JsonObject s : statuses) {
            if (s.getAsJsonObject("user").get("id").getAsLong() == userId && s.get("text").getAsString().equals(text)) {
                return error(403, 187, "Status is a duplicate.");
            }
        }
        JsonObject status = new JsonObject();
        long id = nextStatusId++;
        status.addProperty("id", id);
        status.addProperty("id_str", String.valueOf(id));
        status.addProperty("text", text);
        status.addProperty("created_at", twitterDate(System.currentTimeMillis()));
        status.add("user", users.get(userId).deepCopy());
        statuses.add(status);
        return WebService.json(200, status);
    }

    private String token() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) s.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        return s.toString();
    }

    private static String twitterDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static WebService.Reply form(int status, String body) {
        return WebService.Reply.text(status, "text/plain; charset=utf-8", body);
    }

    private static WebService.Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject o = new JsonObject();
        o.add("errors", errors);
        return WebService.json(status, o);
    }

    /** The parameters of an x-www-form-urlencoded body. */
    private static Map<String, String> form(WebService.Request r) {
        Map<String, String> p = new HashMap<>();
        String body = new String(r.body, StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header. */
    private static Map<String, String> oauthHeader(WebService.Request r) {
        Map<String, String> p = new HashMap<>();
        String header = r.headers.getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) return p;
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return p;
    }
}
