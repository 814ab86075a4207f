/*
 * Replacement of the app's exchange-rate web service (stubs/server), for runs and tests on this
 * machine: a plain HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port that
 * answers every request util.RestClient sends from what it stores, seeded from
 * stubs/data/webservice.json. The same server stores and serves uploaded images (/files/), answers
 * the places lookups (PlacesService, /places/) and stands in for the Twitter API (TwitterStandIn,
 * /twitter/).
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebService {

    /** Base URL of the service, read by util.RestClient. */
    public static final String BASE_URL = "currenseek.base_url";
    /** Base URL of the places lookups, read by util.PlacesAutoCompleteAdapter and LocationFinder. */
    public static final String PLACES_URL = "currenseek.places_url";
    /** URL of the default advert image (a placeholder served here), read by Advertisement. */
    public static final String DEFAULT_AD_URL = "currenseek.default_ad_url";
    /**
     * The last one-time code issued by /order/contact/update or /order/resend/otp. The real service
     * sends it by SMS; here it is kept in this system property so that a test (in any class
     * loader) can read it.
     */
    public static final String LAST_OTP = "currenseek.last_otp";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final List<String> OPEN_STATUSES = Arrays.asList("booked", "pending_approval",
            "awaiting_user", "payment_requested", "payment_failed", "payment_cancelled");

    final String root;
    private final HttpServer server;
    private final PlacesService places;
    private final TwitterStandIn twitter;
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> currencies = new LinkedHashMap<>();
    private final Map<Integer, Branch> branches = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, JsonObject> compliance = new HashMap<>();
    private final Map<String, JsonObject> alerts = new LinkedHashMap<>();
    private final Map<String, String[]> otps = new HashMap<>();
    private final List<JsonObject> adverts = new ArrayList<>();
    private final Map<String, List<JsonObject>> advertViews = new HashMap<>();
    private final List<JsonObject> offers = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private final Map<String, String> pendingOutletImages = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int nextBranchId = 1;
    private int nextMemberId = 1;
    private int nextFile = 1;
    private int advertIndex;

    /**
     * Starts the one server of this JVM unless the base-URL property says that one runs already,
     * and points the app (currenseek.*) and twitter4j (twitter4j.*) at it. Returns the base URL.
     */
    public static synchronized String startIfNeeded() {
        if (System.getProperty(BASE_URL) == null) {
            try {
                new WebService(0).publish();
            } catch (IOException e) {
                throw new IllegalStateException("web-service replacement did not start", e);
            }
        }
        return System.getProperty(BASE_URL);
    }

    /** Runs the replacement alone: prints its base URL and stays up. */
    public static void main(String[] args) {
        System.out.println(startIfNeeded());
    }

    /**
     * Returns the last one-time code the service issued, or null before the first.
     */
    public static String lastOtp() {
        return System.getProperty(LAST_OTP);
    }

    WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        load(seed);
        places = new PlacesService(seed.getAsJsonArray("places"));
        twitter = new TwitterStandIn(this, seed.getAsJsonArray("twitterUsers"));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webservice");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void publish() {
        System.setProperty(PLACES_URL, root + "/places");
        System.setProperty(DEFAULT_AD_URL, seedImage("default-ad", new JsonPrimitive("#9E9E9E")));
        twitter.publish(root + "/twitter");
        System.setProperty(BASE_URL, root + "/webservice");
    }

    private static String readSeed() throws IOException {
        try (InputStream in = WebService.class.getResourceAsStream("/stubs/webservice.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(new File("stubs/data/webservice.json").toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- seed

    private void load(JsonObject seed) {
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("currencies")) {
            JsonObject c = e.getAsJsonObject();
            currencies.put(c.get("shortCode").getAsString(), c);
        }
        for (JsonElement e : seed.getAsJsonArray("branches")) {
            JsonObject s = e.getAsJsonObject();
            Branch b = new Branch(s.get("id").getAsInt());
            for (String k : Arrays.asList("name", "addressLine1", "addressLine2", "city", "state", "country",
                    "zipCode", "telephone", "website", "isHaggle")) {
                if (s.has(k)) b.info.add(k, s.get(k));
            }
            b.latitude = s.get("latitude").getAsDouble();
            b.longitude = s.get("longitude").getAsDouble();
            b.allowBooking = s.get("allowBooking").getAsInt();
            b.offer = s.get("offer").getAsInt();
            b.image = seedImage("branch-" + b.id, s.get("image"));
            b.openingHours = hours(s.getAsJsonObject("hours"));
            long updated = now - s.get("ratesUpdatedMinutesAgo").getAsLong() * 60000L;
            JsonObject discounts = s.has("discounts") ? s.getAsJsonObject("discounts") : new JsonObject();
            for (Map.Entry<String, JsonElement> r : s.getAsJsonObject("rates").entrySet()) {
                String[] pair = r.getKey().split(">");
                Pair p = b.pair(pair[0], pair[1]);
                p.rate = r.getValue().getAsDouble();
                p.lastUpdated = updated;
                if (discounts.has(r.getKey())) p.discounts = discounts.getAsJsonArray(r.getKey());
            }
            branches.put(b.id, b);
            nextBranchId = Math.max(nextBranchId, b.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            members.put(m.get("memberId").getAsString(), m);
            nextMemberId = Math.max(nextMemberId, Integer.parseInt(m.get("memberId").getAsString()) + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject review = new JsonObject();
            review.addProperty("rating", r.get("rating").getAsDouble());
            review.addProperty("reviewText", r.get("reviewText").getAsString());
            review.addProperty("createdOn", format(now - r.get("minutesAgo").getAsLong() * 60000L));
            if (r.has("memberId")) review.addProperty("memberId", r.get("memberId").getAsString());
            branches.get(r.get("branchId").getAsInt()).reviews.add(review);
        }
        int n = 1;
        for (JsonElement e : seed.getAsJsonArray("adverts")) {
            adverts.add(promotion(e.getAsJsonObject(), "advert-" + n++));
        }
        n = 1;
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            offers.add(promotion(e.getAsJsonObject(), "offer-" + n++));
        }
    }

    /** An advert or offer of the seed, its image made a URL and its link defaulting to the image. */
    private JsonObject promotion(JsonObject seed, String name) {
        JsonObject o = seed.deepCopy();
        o.addProperty("image", seedImage(name, seed.get("image")));
        if (!o.has("link")) o.addProperty("link", o.get("image").getAsString());
        return o;
    }

    /** Expands the seed's {days, bookingDays, fromTime, toTime} into one entry a day, Sunday = 1. */
    private static JsonArray hours(JsonObject h) {
        JsonArray week = new JsonArray();
        for (int dow = 1; dow <= 7; dow++) {
            JsonObject day = new JsonObject();
            day.addProperty("dow", dow);
            day.addProperty("isOpen", h.get("days").getAsString().contains(String.valueOf(dow)));
            day.addProperty("isBookingOpen", h.get("bookingDays").getAsString().contains(String.valueOf(dow)));
            day.addProperty("fromTime", h.get("fromTime").getAsString());
            day.addProperty("toTime", h.get("toTime").getAsString());
            week.add(day);
        }
        return week;
    }

    /** A seed colour "#RRGGBB" becomes a stored placeholder PNG; returns its URL, or null. */
    String seedImage(String name, JsonElement colour) {
        if (colour == null || colour.isJsonNull()) return null;
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.getAsString().substring(1), 16);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(name + ".png", out.toByteArray());
        return root + "/files/" + name + ".png";
    }

    // ---------------------------------------------------------------- HTTP

    /** One request as received: method, path segments, raw query, headers and body. */
    static final class Request {
        final String method;
        final String path;
        final String[] seg;
        final String rawQuery;
        final Headers headers;
        final byte[] body;

        Request(String method, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            List<String> parts = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) parts.add(s);
            }
            this.seg = parts.toArray(new String[0]);
            this.rawQuery = rawQuery;
            this.headers = headers;
            this.body = body;
        }

        /** The same request with the first path segment dropped. */
        Request inner() {
            return new Request(method, path.substring(path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1)),
                    rawQuery, headers, body);
        }

        boolean is(String m, int segments) {
            return method.equals(m) && seg.length == segments;
        }

        /** Query values; decoded only when asked, since the app sends them unencoded. */
        Map<String, String> query(boolean decode) {
            Map<String, String> q = new HashMap<>();
            if (rawQuery == null) return q;
            for (String p : rawQuery.split("&")) {
                int i = p.indexOf('=');
                String k = i < 0 ? p : p.substring(0, i);
                String v = i < 0 ? "" : p.substring(i + 1);
                q.put(k, decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
            }
            return q;
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            String top = r.seg.length > 0 ? r.seg[0] : "";
            switch (top) {
                case "webservice":
                    synchronized (this) {
                        reply = service(r.inner(), Arrays.copyOfRange(r.seg, 1, r.seg.length));
                    }
                    break;
                case "places":
                    reply = places.handle(r);
                    break;
                case "twitter":
                    reply = twitter.handle(r);
                    break;
                case "files":
                    reply = file(r);
                    break;
                default:
                    reply = fail(404, "no such path");
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException
                 | NullPointerException | UnsupportedOperationException e) {
            reply = fail(400, "bad request: " + e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Reply json(int status, JsonElement body) {
        return Reply.text(status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private Reply ok(JsonObject body) {
        body.addProperty("success", true);
        return json(200, body);
    }

    private Reply ok() {
        return ok(new JsonObject());
    }

    private Reply fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return json(status, o);
    }

    private Reply file(Request r) {
        byte[] data = r.seg.length == 2 ? files.get(r.seg[1]) : null;
        if (data == null) return fail(404, "no such file");
        return new Reply(200, r.seg[1].endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    /** Stores an image and returns the URL it is served at. */
    synchronized String storeFile(byte[] data, String extension) {
        String name = "img-" + nextFile++ + extension;
        files.put(name, data);
        return root + "/files/" + name;
    }

    // ---------------------------------------------------------------- routing

    private Reply service(Request r, String[] s) {
        String top = s.length > 0 ? s[0] : "";
        switch (top) {
            case "search":
                if (r.is("GET", 1)) return search(r);
                break;
            case "branch":
                return branch(r, s);
            case "currency":
                if (r.method.equals("GET") && s.length == 1) return currencies();
                break;
            case "order":
                return order(r, s);
            case "profile":
                if (r.is("POST", 1)) return saveProfile(r);
                if (r.method.equals("GET") && s.length == 2) return profile(s[1]);
                if (r.method.equals("POST") && s.length == 3 && s[2].equals("image")) return upload(r, "profile", s[1]);
                if (r.method.equals("POST") && s.length == 3 && s[2].equals("compliance")) return compliance(r, s[1]);
                break;
            case "alert":
                if (r.is("POST", 1)) return saveAlert(r, null);
                if (r.is("PUT", 3) && s[1].equals("edit")) return saveAlert(r, s[2]);
                if (r.is("DELETE", 3) && s[1].equals("delete")) {
                    return alerts.remove(s[2]) != null ? ok() : fail(404, "no such alert");
                }
                break;
            case "offer":
                if (r.is("GET", 2)) return offers();
                break;
            case "adv":
                if (r.is("GET", 1)) return adverts(r);
                if (r.is("POST", 2)) return advertViewed(r, s[1]);
                break;
            case "image":
                if (r.is("POST", 1)) return upload(r, "image", null);
                if (r.is("GET", 2) && s[1].equals("advertisement")) return advertImage();
                break;
            default:
        }
        return fail(404, "no such endpoint");
    }

    private Reply branch(Request r, String[] s) {
        if (r.is("POST", 1)) return createBranch(r);
        if (s.length < 2) return fail(404, "no such endpoint");
        Branch b = branches.get(Integer.valueOf(s[1]));
        if (b == null) return fail(404, "no such branch");
        if (r.is("GET", 2)) return branchDetails(b);
        if (r.is("PUT", 2)) {
            b.update(r.json());
            return ok();
        }
        if (s.length == 7 && s[2].equals("rate") && s[3].equals("from") && s[5].equals("to")) {
            if (r.method.equals("GET")) return rate(b, s[4], s[6]);
            if (r.method.equals("POST")) return updateRate(r, b, s[4], s[6]);
        }
        if (r.is("GET", 3) && s[2].equals("search")) return branchRates(r, b);
        if (r.is("POST", 3) && s[2].equals("review")) return writeReview(r, b);
        if (r.is("GET", 3) && s[2].equals("review")) return reviews(r, b);
        if (r.is("GET", 4) && s[2].equals("review") && s[3].equals("summary")) return reviewSummary(b);
        if (r.is("GET", 4) && s[2].equals("member")) return bookedStatus(b, s[3]);
        if (r.is("POST", 3) && s[2].equals("image")) return upload(r, "branch", s[1]);
        return fail(404, "no such endpoint");
    }

    private Reply order(Request r, String[] s) {
        if (r.is("POST", 1)) return book(r);
        if (r.is("GET", 1)) return bookingList(r);
        if (r.is("GET", 3) && s[1].equals("booking")) {
            Booking booking = bookings.get(s[2]);
            return booking == null ? fail(404, "no such booking") : ok(bookingJson(booking));
        }
        if (r.is("POST", 4) && s[1].equals("payment") && s[2].equals("cancel")) return cancelPayment(r, s[3]);
        if (r.is("POST", 3) && s[1].equals("cancel")) return cancelBooking(r, s[2]);
        if (r.is("POST", 3) && s[1].equals("contact") && s[2].equals("update")) return issueOtp(r);
        if (r.is("POST", 3) && s[1].equals("resend") && s[2].equals("otp")) return issueOtp(r);
        if (r.is("POST", 3) && s[1].equals("verify") && s[2].equals("otp")) return verifyOtp(r);
        if (s.length == 3) {
            Booking booking = bookings.get(s[1]);
            if (booking == null) return fail(404, "no such booking");
            if (s[2].equals("alert") && r.method.equals("GET")) return messages(booking);
            if (s[2].equals("alert") && r.method.equals("POST")) return sendMessage(r, booking);
            if (s[2].equals("bookingcollected") && r.method.equals("POST")) return collected(r, booking);
        }
        return fail(404, "no such endpoint");
    }

    // ---------------------------------------------------------------- branches and rates

    /** An exchange point: the fields the app sends, plus its rates, hours and reviews. */
    final class Branch {
        final int id;
        final JsonObject info = new JsonObject();
        double latitude;
        double longitude;
        String image;
        int allowBooking;
        int offer;
        String deviceId;
        JsonArray openingHours = new JsonArray();
        final Map<String, Pair> pairs = new LinkedHashMap<>();
        final List<JsonObject> reviews = new ArrayList<>();

        Branch(int id) {
            this.id = id;
        }

        /** The branch's pair from -> to, added with the currency's scale and limits when new. */
        Pair pair(String from, String to) {
            Pair p = pairs.get(from + ">" + to);
            if (p == null) {
                p = new Pair(from, to);
                pairs.put(from + ">" + to, p);
            }
            return p;
        }

        /** Takes the Outlet fields the app sends; coordinates become numbers. */
        void update(JsonObject outlet) {
            for (Map.Entry<String, JsonElement> e : outlet.entrySet()) {
                if (e.getValue().isJsonNull() || e.getKey().equals("memberId") || e.getKey().equals("deviceId")
                        || e.getKey().equals("id")) continue;
                info.add(e.getKey(), e.getValue());
            }
            if (outlet.has("latitude")) latitude = Double.parseDouble(outlet.get("latitude").getAsString());
            if (outlet.has("longitude")) longitude = Double.parseDouble(outlet.get("longitude").getAsString());
            for (String k : Arrays.asList("name", "addressLine1", "addressLine2", "telephone")) {
                if (!info.has(k)) info.addProperty(k, "");
            }
        }

        double averageRating() {
            double sum = 0;
            for (JsonObject r : reviews) sum += r.get("rating").getAsDouble();
            return reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0;
        }

        /** The branch as search entries and details show it. */
        JsonObject json() {
            JsonObject o = info.deepCopy();
            o.addProperty("id", id);
            o.addProperty("latitude", latitude);
            o.addProperty("longitude", longitude);
            o.addProperty("image", image);
            o.addProperty("averageRating", averageRating());
            return o;
        }
    }

    /** A branch's rate for one currency pair: 'to' per 1 'from'. */
    final class Pair {
        final String from;
        final String to;
        Double rate;
        final int scale;
        JsonArray discounts = new JsonArray();
        final JsonObject limit;
        long lastUpdated;

        Pair(String from, String to) {
            this.from = from;
            this.to = to;
            JsonObject foreign = currencies.get("MYR".equals(from) ? to : from);
            scale = foreign != null && foreign.has("scale") ? foreign.get("scale").getAsInt() : 1;
            if (foreign != null && foreign.has("limit")) {
                limit = foreign.getAsJsonObject("limit").deepCopy();
            } else {
                limit = new JsonObject();
                limit.addProperty("min", "");
                limit.addProperty("max", "");
                limit.addProperty("approval", "");
            }
        }
    }

    private static JsonObject code(String shortCode) {
        JsonObject o = new JsonObject();
        o.addProperty("shortCode", shortCode);
        return o;
    }

    private Reply search(Request r) {
        Map<String, String> q = r.query(false);
        String[] location = q.getOrDefault("location", "").split(",");
        if (location.length != 2) return fail(400, "location must be lat,lng");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        String key = q.get("from") + ">" + q.get("to");
        Double radius = q.containsKey("distance") ? Double.valueOf(q.get("distance")) : null;
        final boolean ascending = "asc".equalsIgnoreCase(q.get("order"));

        List<JsonObject> entries = new ArrayList<>();
        for (Branch b : branches.values()) {
            Pair p = b.pairs.get(key);
            double distance = haversineKm(lat, lng, b.latitude, b.longitude);
            if (p == null || p.rate == null || (radius != null && distance > radius)) continue;
            JsonObject e = new JsonObject();
            e.addProperty("rate", p.rate);
            e.addProperty("scale", p.scale);
            e.add("from", code(p.from));
            e.add("to", code(p.to));
            e.add("discounts", p.discounts.deepCopy());
            e.add("limit", p.limit.deepCopy());
            e.addProperty("allowBooking", b.allowBooking);
            e.addProperty("offer", b.offer);
            e.add("openingHours", b.openingHours.deepCopy());
            JsonObject branch = b.json();
            branch.addProperty("distance", Math.round(distance * 1000) / 1000.0);
            branch.addProperty("lastUpdated", format(p.lastUpdated));
            e.add("branch", branch);
            entries.add(e);
        }
        Comparator<JsonObject> byRate = Comparator.comparingDouble(e -> e.get("rate").getAsDouble());
        entries.sort((ascending ? byRate : byRate.reversed()).thenComparingDouble(
                e -> e.getAsJsonObject("branch").get("distance").getAsDouble()));

        JsonObject extension = new JsonObject();
        if (!entries.isEmpty()) {
            JsonObject first = new JsonObject();
            first.addProperty("rate", entries.get(0).get("rate").getAsDouble());
            JsonObject last = new JsonObject();
            last.addProperty("rate", entries.get(entries.size() - 1).get("rate").getAsDouble());
            extension.add("first", first);
            extension.add("last", last);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("totalResults", entries.size());
        if (q.containsKey("count")) {
            int count = Integer.parseInt(q.get("count"));
            if (count < entries.size()) entries = entries.subList(0, count);
        }
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("entries", gson.toJsonTree(entries));
        o.add("extension", extension);
        return json(200, o);
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply createBranch(Request r) {
        JsonObject outlet = r.json();
        if (!outlet.has("name") || !outlet.has("latitude") || !outlet.has("longitude")) {
            return fail(400, "name, latitude and longitude are required");
        }
        Branch b = new Branch(nextBranchId++);
        b.update(outlet);
        b.deviceId = str(outlet, "deviceId");
        if (b.deviceId != null) b.image = pendingOutletImages.remove(b.deviceId);
        branches.put(b.id, b);
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        return ok(o);
    }

    private Reply branchDetails(Branch b) {
        JsonObject o = b.json();
        if (!o.has("isHaggle")) o.addProperty("isHaggle", false);
        return ok(o);
    }

    private Reply rate(Branch b, String from, String to) {
        Pair p = b.pairs.get(from + ">" + to);
        if (p == null || p.rate == null) return fail(404, "the branch has no rate for this pair");
        JsonObject o = new JsonObject();
        o.addProperty("rate", p.rate);
        o.addProperty("scaleFactor", p.scale);
        o.add("discounts", p.discounts.deepCopy());
        o.add("limit", p.limit.deepCopy());
        o.addProperty("offer", b.offer);
        o.addProperty("lastUpdated", format(p.lastUpdated));
        return ok(o);
    }

    private Reply updateRate(Request r, Branch b, String from, String to) {
        if (!currencies.containsKey(from) || !currencies.containsKey(to) || from.equals(to)) {
            return fail(400, "unknown currency pair");
        }
        double rate = r.json().get("exchangeRate").getAsDouble();
        if (!(rate > 0) || Double.isInfinite(rate)) return fail(400, "the rate must be positive");
        Pair p = b.pair(from, to);
        p.rate = rate;
        p.lastUpdated = System.currentTimeMillis();
        return ok();
    }

    /** The branch's pairs with the given to (buy side) or from (sell side) currency. */
    private Reply branchRates(Request r, Branch b) {
        Map<String, String> q = r.query(false);
        JsonArray entries = new JsonArray();
        for (Pair p : b.pairs.values()) {
            if (q.containsKey("to") && !p.to.equals(q.get("to"))) continue;
            if (q.containsKey("from") && !p.from.equals(q.get("from"))) continue;
            JsonObject e = new JsonObject();
            e.add("from", code(p.from));
            e.add("to", code(p.to));
            if (p.rate != null) {
                e.addProperty("rate", p.rate);
                e.addProperty("lastUpdated", format(p.lastUpdated));
            }
            e.addProperty("scaleFactor", p.scale);
            entries.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        return ok(o);
    }

    private Reply currencies() {
        JsonArray list = new JsonArray();
        for (JsonObject c : currencies.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("shortCode", c.get("shortCode").getAsString());
            o.addProperty("name", c.get("name").getAsString());
            list.add(o);
        }
        return json(200, list);
    }

    // ---------------------------------------------------------------- reviews

    private Reply writeReview(Request r, Branch b) {
        JsonObject in = r.json();
        double rating = Double.parseDouble(in.get("rating").getAsString());
        if (rating < 0 || rating > 5) return fail(400, "rating must be 0 to 5");
        JsonObject review = new JsonObject();
        review.addProperty("rating", rating);
        review.addProperty("reviewText", in.has("reviewText") ? in.get("reviewText").getAsString() : "");
        review.addProperty("createdOn", format(System.currentTimeMillis()));
        String memberId = str(in, "memberId");
        if (memberId != null && members.containsKey(memberId)) review.addProperty("memberId", memberId);
        String guid = str(in, "bookingGuid");
        if (guid != null) review.addProperty("bookingGuid", guid);
        b.reviews.add(review);
        return ok();
    }

    /** Newest first, paged by offset and limit. */
    private Reply reviews(Request r, Branch b) {
        Map<String, String> q = r.query(false);
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        List<JsonObject> newest = new ArrayList<>(b.reviews);
        Collections.reverse(newest);
        JsonArray page = new JsonArray();
        for (int i = offset; i < newest.size() && i < offset + limit; i++) {
            JsonObject review = newest.get(i).deepCopy();
            JsonObject m = review.has("memberId") ? members.get(review.remove("memberId").getAsString()) : null;
            if (m != null) {
                JsonObject member = new JsonObject();
                member.addProperty("facebookid", str(m, "facebookId", ""));
                member.addProperty("googleid", str(m, "googleId", ""));
                member.addProperty("twitterid", str(m, "twitterId", ""));
                member.addProperty("name", memberName(m));
                review.add("member", member);
            }
            page.add(review);
        }
        return json(200, page);
    }

    private Reply reviewSummary(Branch b) {
        JsonObject o = new JsonObject();
        o.addProperty("average", b.averageRating());
        o.addProperty("count", b.reviews.size());
        return ok(o);
    }

    private Reply bookedStatus(Branch b, String memberId) {
        boolean booked = false;
        for (Booking k : bookings.values()) {
            booked |= k.branchId == b.id && k.memberId != null && k.memberId.equals(memberId);
        }
        JsonObject o = new JsonObject();
        o.addProperty("bookedstatus", booked);
        return ok(o);
    }

    // ---------------------------------------------------------------- bookings

    /** A booking of a branch's rate. */
    static final class Booking {
        String guid;
        String code;
        String status;
        String memberId;
        String from;
        String to;
        String purpose;
        String reason;
        int branchId;
        int scale;
        int duration;
        double rate;
        double fromAmount;
        double toAmount;
        long collectionBy;
        long createdOn;
        long lastUpdatedOn;
        final List<JsonObject> messages = new ArrayList<>();
        final List<JsonObject> transactions = new ArrayList<>();

        void setStatus(String status) {
            this.status = status;
            lastUpdatedOn = System.currentTimeMillis();
        }
    }

    private Reply book(Request r) {
        JsonObject in = r.json();
        Branch b = branches.get(in.get("branchId").getAsInt());
        if (b == null) return fail(404, "no such branch");
        if (b.allowBooking != 1) return fail(403, "the branch takes no bookings");
        Booking k = new Booking();
        k.from = in.get("fromCurrency").getAsString();
        k.to = in.get("toCurrency").getAsString();
        Pair p = b.pairs.get(k.from + ">" + k.to);
        if (p == null || p.rate == null) return fail(400, "the branch has no rate for this pair");
        k.rate = in.get("rate").getAsDouble();
        k.fromAmount = in.get("fromAmount").getAsDouble();
        k.toAmount = in.get("toAmount").getAsDouble();
        if (!(k.rate > 0) || !(k.fromAmount > 0) || !(k.toAmount > 0)) return fail(400, "rate and amounts must be positive");
        double foreign = "MYR".equals(k.from) ? k.toAmount : k.fromAmount;
        Double min = limit(p, "min");
        Double max = limit(p, "max");
        Double approval = limit(p, "approval");
        if ((min != null && foreign < min) || (max != null && foreign > max)) {
            return fail(400, "the amount is outside the branch's limits");
        }
        k.guid = UUID.randomUUID().toString();
        k.code = bookingCode();
        k.memberId = str(in, "memberId");
        k.branchId = b.id;
        k.scale = p.scale;
        k.duration = in.has("duration") ? in.get("duration").getAsInt() : 0;
        k.collectionBy = in.get("collectionBy").getAsLong() * 1000L;
        k.createdOn = System.currentTimeMillis();
        k.setStatus(approval != null && foreign >= approval ? "pending_approval" : "booked");
        bookings.put(k.guid, k);
        return ok(bookingJson(k));
    }

    private static Double limit(Pair p, String name) {
        JsonElement v = p.limit.get(name);
        return v == null || v.isJsonNull() || v.getAsString().isEmpty() ? null : v.getAsDouble();
    }

    private String bookingCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(letters.charAt(random.nextInt(letters.length())));
            boolean used = false;
            for (Booking k : bookings.values()) used |= k.code.equals(code.toString());
            if (!used) return code.toString();
        }
    }

    /** The booking as the app reads it; a booked rate not collected in time has expired. */
    private JsonObject bookingJson(Booking k) {
        if (k.status.equals("booked") && System.currentTimeMillis() > k.collectionBy) k.setStatus("expired");
        Branch b = branches.get(k.branchId);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("guid", k.guid);
        o.addProperty("bookingCode", k.code);
        o.addProperty("status", k.status);
        o.addProperty("rate", k.rate);
        o.addProperty("fromAmount", k.fromAmount);
        o.addProperty("toAmount", k.toAmount);
        o.addProperty("scale", k.scale);
        o.addProperty("duration", k.duration);
        o.addProperty("collectionBy", format(k.collectionBy));
        o.addProperty("createdOn", format(k.createdOn));
        o.addProperty("lastUpdatedOn", format(k.lastUpdatedOn));
        if (k.memberId != null) o.addProperty("memberId", k.memberId);
        JsonObject branch = new JsonObject();
        branch.addProperty("id", b.id);
        for (String f : Arrays.asList("name", "telephone", "addressLine1", "addressLine2")) branch.add(f, b.info.get(f));
        branch.addProperty("latitude", b.latitude);
        branch.addProperty("longitude", b.longitude);
        if (b.image != null) {
            branch.addProperty("image", b.image);
            o.addProperty("image", b.image);
        }
        o.add("branch", branch);
        o.add("fromCurrency", code(k.from));
        o.add("toCurrency", code(k.to));
        if (k.purpose != null) o.addProperty("purposeOfTransaction", k.purpose);
        if (k.reason != null) o.addProperty("reason", k.reason);
        if (!k.transactions.isEmpty()) o.add("transactionDetails", gson.toJsonTree(k.transactions));
        return o;
    }

    /** The member's bookings (memberId "null": those made without one), newest first. */
    private Reply bookingList(Request r) {
        Map<String, String> q = r.query(false);
        String memberId = q.get("memberId");
        if ("null".equals(memberId)) memberId = null;
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        List<Booking> mine = new ArrayList<>();
        for (Booking k : bookings.values()) {
            if (memberId == null ? k.memberId == null : memberId.equals(k.memberId)) mine.add(k);
        }
        Collections.reverse(mine);
        JsonArray page = new JsonArray();
        for (int i = offset; i < mine.size() && i < offset + limit; i++) page.add(bookingJson(mine.get(i)));
        return json(200, page);
    }

    private boolean isOwner(Booking k, JsonObject in) {
        String memberId = str(in, "memberId");
        return k.memberId == null || memberId == null || k.memberId.equals(memberId);
    }

    private Reply cancelBooking(Request r, String guid) {
        Booking k = bookings.get(guid);
        if (k == null) return fail(404, "no such booking");
        JsonObject in = r.json();
        if (!isOwner(k, in)) return fail(403, "not this member's booking");
        bookingJson(k);
        if (!OPEN_STATUSES.contains(k.status)) return fail(409, "the booking is " + k.status);
        k.reason = str(in, "reason");
        k.setStatus("cancelled");
        return ok();
    }

    private Reply cancelPayment(Request r, String guid) {
        Booking k = bookings.get(guid);
        if (k == null) return fail(404, "no such booking");
        JsonObject in = r.json();
        String id = in.get("transactionId").getAsString();
        JsonObject t = null;
        for (JsonObject x : k.transactions) {
            if (x.get("transactionId").getAsString().equals(id)) t = x;
        }
        if (t == null) {
            t = new JsonObject();
            t.addProperty("transactionId", id);
            t.addProperty("FpxRefId", "");
            t.addProperty("bankName", "");
            k.transactions.add(t);
        }
        String now = format(System.currentTimeMillis());
        t.addProperty("status", "payment_cancelled");
        t.addProperty("transactionDate", now);
        t.addProperty("transactionTime", now);
        t.addProperty("reason", str(in, "reason", ""));
        k.setStatus("payment_cancelled");
        return ok();
    }

    private Reply collected(Request r, Booking k) {
        JsonObject in = r.json();
        if (!isOwner(k, in)) return fail(403, "not this member's booking");
        String status = in.get("status").getAsString();
        if (!status.equals("confirmed") && !status.equals("rejected")) return fail(400, "status is confirmed or rejected");
        if (Arrays.asList("cancelled", "rejected", "expired").contains(k.status)) {
            return fail(409, "the booking is " + k.status);
        }
        k.reason = str(in, "reason");
        k.setStatus("collection_" + status);
        return ok();
    }

    /** Newest first. */
    private Reply messages(Booking k) {
        JsonArray data = new JsonArray();
        for (int i = k.messages.size() - 1; i >= 0; i--) data.add(k.messages.get(i));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return ok(o);
    }

    private Reply sendMessage(Request r, Booking k) {
        JsonObject in = r.json();
        String text = str(in, "message", "").trim();
        if (text.isEmpty()) return fail(400, "empty message");
        JsonObject m = new JsonObject();
        m.addProperty("messageGuid", UUID.randomUUID().toString());
        m.addProperty("message", text);
        m.addProperty("isExchanger", false);
        m.addProperty("createdOn", format(System.currentTimeMillis()));
        k.messages.add(m);
        JsonObject o = new JsonObject();
        o.add("data", m.deepCopy());
        return ok(o);
    }

    // ---------------------------------------------------------------- phone number and one-time code

    private Reply issueOtp(Request r) {
        JsonObject in = r.json();
        String phone = str(in, "phoneNo", "").trim();
        if (phone.replaceAll("[^0-9]", "").length() < 6) return fail(400, "invalid phone number");
        String code = String.format("%04d", random.nextInt(10000));
        otps.put(str(in, "memberId", ""), new String[] {phone, code});
        System.setProperty(LAST_OTP, code);
        return ok();
    }

    private Reply verifyOtp(Request r) {
        JsonObject in = r.json();
        String key = str(in, "memberId", "");
        String[] issued = otps.get(key);
        if (issued == null || !issued[1].equals(str(in, "otp", "").trim())) return fail(400, "wrong code");
        otps.remove(key);
        JsonObject m = members.get(key);
        if (m != null) {
            m.addProperty("phoneNo", issued[0]);
            m.addProperty("phoneVerified", true);
        }
        JsonObject o = new JsonObject();
        o.addProperty("phoneNo", issued[0]);
        return ok(o);
    }

    // ---------------------------------------------------------------- members

    private Reply saveProfile(Request r) {
        JsonObject in = r.json();
        JsonObject m = members.get(str(in, "memberId", ""));
        for (String id : Arrays.asList("googleId", "twitterId", "facebookId")) {
            String value = str(in, id, "");
            if (m != null || value.isEmpty()) continue;
            for (JsonObject x : members.values()) {
                if (value.equals(str(x, id))) m = x;
            }
        }
        if (m == null) {
            m = new JsonObject();
            m.addProperty("memberId", String.valueOf(nextMemberId++));
            members.put(m.get("memberId").getAsString(), m);
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("memberId") && !e.getKey().equals("password") && !e.getValue().isJsonNull()) {
                m.add(e.getKey(), e.getValue());
            }
        }
        String memberId = m.get("memberId").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("memberId", memberId);
        o.addProperty("shareUrl", root + "/share/" + memberId);
        return ok(o);
    }

    private Reply profile(String memberId) {
        JsonObject m = members.get(memberId);
        return m == null ? fail(404, "no such member") : ok(m.deepCopy());
    }

    private static String memberName(JsonObject m) {
        String name = (str(m, "firstName", "") + " " + str(m, "lastName", "")).trim();
        return name.isEmpty() ? str(m, "userName", "") : name;
    }

    private Reply compliance(Request r, String memberId) {
        if (!members.containsKey(memberId)) return fail(404, "no such member");
        JsonObject in = r.json();
        for (String f : Arrays.asList("fullName", "passportNric", "addressLine1", "city", "country",
                "telephone", "nationality", "purposeOfTransaction")) {
            if (str(in, f, "").trim().isEmpty()) return fail(400, f + " is required");
        }
        String guid = str(in, "bookingGuid");
        Booking k = guid == null ? null : bookings.get(guid);
        if (guid != null && k == null) return fail(404, "no such booking");
        compliance.put(memberId, in);
        if (k != null) {
            k.purpose = in.get("purposeOfTransaction").getAsString();
            k.lastUpdatedOn = System.currentTimeMillis();
        }
        return ok();
    }

    // ---------------------------------------------------------------- alerts

    private Reply saveAlert(Request r, String guid) {
        JsonObject in = r.json();
        JsonObject a;
        if (guid == null) {
            a = new JsonObject();
            a.addProperty("guid", UUID.randomUUID().toString());
            a.addProperty("createdOn", format(System.currentTimeMillis()));
        } else {
            a = alerts.get(guid);
            if (a == null) return fail(404, "no such alert");
        }
        double rate = in.get("rate").getAsDouble();
        double amount = in.get("amount").getAsDouble();
        String from = in.get("fromCurrency").getAsString();
        String to = in.get("toCurrency").getAsString();
        if (!(rate > 0) || !(amount > 0)) return fail(400, "rate and amount must be positive");
        if (!currencies.containsKey(from) || !currencies.containsKey(to)) return fail(400, "unknown currency");
        a.addProperty("name", str(in, "name", ""));
        a.addProperty("rate", rate);
        a.addProperty("amount", amount);
        a.addProperty("distance", in.get("distance").getAsDouble());
        a.addProperty("searchLatitude", in.get("searchLatitude").getAsDouble());
        a.addProperty("searchLongitude", in.get("searchLongitude").getAsDouble());
        a.add("fromCurrency", code(from));
        a.add("toCurrency", code(to));
        a.addProperty("ihave", in.get("iHave").getAsBoolean());
        String memberId = str(in, "memberId");
        if (memberId != null) a.addProperty("memberId", memberId);
        // The deadline arrives as epoch ms of midnight UTC of the picked day; a missing one keeps
        // the stored day, or today for a new alert.
        String deadline = str(in, "deadline");
        if (deadline != null || !a.has("deadline")) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d");
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            a.addProperty("deadline", day.format(new Date(deadline != null ? Long.parseLong(deadline) : System.currentTimeMillis())));
        }
        alerts.put(a.get("guid").getAsString(), a);
        return ok(a.deepCopy());
    }

    // ---------------------------------------------------------------- offers and adverts

    private Reply offers() {
        JsonObject o = new JsonObject();
        o.add("offers", gson.toJsonTree(offers));
        return ok(o);
    }

    private Reply adverts(Request r) {
        String category = r.query(false).get("category");
        JsonArray list = new JsonArray();
        for (JsonObject a : adverts) {
            if (category != null && a.has("category") && !a.get("category").getAsString().equals(category)) continue;
            list.add(a);
        }
        return json(200, list);
    }

    /** The advert image to show next; each call moves on to the next advert. */
    private Reply advertImage() {
        if (adverts.isEmpty()) return fail(404, "no adverts");
        JsonObject a = adverts.get(advertIndex++ % adverts.size());
        JsonObject o = new JsonObject();
        o.addProperty("imageUrl", a.get("image").getAsString());
        o.addProperty("link", a.get("link").getAsString());
        return ok(o);
    }

    private Reply advertViewed(Request r, String guid) {
        boolean known = false;
        for (JsonObject a : adverts) known |= a.get("guid").getAsString().equals(guid);
        if (!known) return fail(404, "no such advert");
        JsonObject view = r.json();
        view.addProperty("reportedOn", format(System.currentTimeMillis()));
        advertViews.computeIfAbsent(guid, g -> new ArrayList<>()).add(view);
        JsonObject o = new JsonObject();
        o.addProperty("views", advertViews.get(guid).size());
        return ok(o);
    }

    // ---------------------------------------------------------------- uploads

    /**
     * Stores the JPEG of a multipart upload (part "binary", then text parts memberId, deviceId and
     * image_type, then the closing delimiter) and attaches it: to the branch, to the member,
     * or, for a new exchange point (image_type 2), to the device's newest branch that has none.
     */
    private Reply upload(Request r, String kind, String id) {
        Map<String, byte[]> parts = multipart(r.body);
        byte[] image = parts.get("binary");
        if (image == null || image.length == 0) return fail(400, "no image part");
        String deviceId = parts.containsKey("deviceId") ? new String(parts.get("deviceId"), StandardCharsets.UTF_8) : null;
        String type = parts.containsKey("image_type") ? new String(parts.get("image_type"), StandardCharsets.UTF_8) : "";
        Branch branch = null;
        JsonObject member = null;
        if (kind.equals("branch")) branch = branches.get(Integer.valueOf(id));
        if (kind.equals("profile") && (member = members.get(id)) == null) return fail(404, "no such member");
        String url = storeFile(image, ".jpg");
        if (branch != null) branch.image = url;
        if (member != null) member.addProperty("image", url);
        if (kind.equals("image") && type.equals("2") && deviceId != null) {
            Branch newest = null;
            for (Branch b : branches.values()) {
                if (deviceId.equals(b.deviceId) && b.image == null) newest = b;
            }
            if (newest != null) newest.image = url;
            else pendingOutletImages.put(deviceId, url);
        }
        JsonObject record = new JsonObject();
        record.addProperty("url", url);
        record.addProperty("kind", kind);
        record.addProperty("imageType", type);
        if (deviceId != null) record.addProperty("deviceId", deviceId);
        if (parts.containsKey("memberId")) record.addProperty("memberId", new String(parts.get("memberId"), StandardCharsets.UTF_8));
        uploads.add(record);
        JsonObject o = new JsonObject();
        o.addProperty("image", url);
        return ok(o);
    }

    /** Splits a multipart body on "--*****" by hand; returns each part's body by its name. */
    static Map<String, byte[]> multipart(byte[] body) {
        // The boundary is fixed here and the boundary parameter of the request's Content-Type
        // header is never read, unlike a standard multipart/form-data parser, which splits the
        // body on the boundary that header declares. A body built with any other boundary
        // therefore gives one chunk holding the whole body, so the "binary" part is missing and
        // upload answers 400.
        byte[] delimiter = "--*****".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = 0;
        while (start <= body.length) {
            int end = indexOf(body, delimiter, start);
            if (end < 0) end = body.length;
            byte[] chunk = Arrays.copyOfRange(body, start, end);
            start = end + delimiter.length;
            String text = new String(chunk, StandardCharsets.ISO_8859_1);
            int headerEnd = text.indexOf("\r\n\r\n");
            if (text.startsWith("--") || headerEnd < 0) continue;
            String headers = text.substring(0, headerEnd);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            int to = chunk.length;
            if (to >= 2 && chunk[to - 2] == '\r' && chunk[to - 1] == '\n') to -= 2;
            parts.put(name, Arrays.copyOfRange(chunk, headerEnd + 4, Math.max(to, headerEnd + 4)));
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    static String format(long millis) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static String str(JsonObject o, String key, String otherwise) {
        String v = str(o, key);
        return v == null ? otherwise : v;
    }
}
