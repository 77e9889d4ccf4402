/*
 * Stand-in for the officers' backend behind https://login.parking.example and
 * https://<subdomain>.parking.example (every URL in SentryCommunication and LaunchActivity), HTTPS on
 * 127.0.0.1:443. Its data starts from stubs/seed.json; it answers with the JSON keys the app reads
 * (LaunchActivity, MeterGroupModel, MeterModel, MeterSpotModel, ViolationDataModel,
 * ViolationReasonsDataModel, CreateViolationActivity, the ticket and list screens, NewViolationIntentService).
 * Calls other than sign-in need "Authorization: Token token=<token>" and work on that officer's
 * municipality. When an officer's event changes a violation, it is published through PubnubStandIn
 * to the other officers enforcing its meter group. /control/... entries stand in for the parking
 * sensors and the office: an overstay at a spot, a text message to an officer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend implements HttpHandler {

    private static final Map<String, String> EVENTS = new HashMap<>();
    private static final Set<String> IN_PROGRESS = Set.of("claimed", "generating_ticket");

    static {
        EVENTS.put("claim", "claimed");
        EVENTS.put("generate_ticket", "generating_ticket");
        EVENTS.put("generated_ticket", "generating_ticket"); // PalisadesTicketActivity's "ticket handed to infocop"
        EVENTS.put("notify", "notified");
        EVENTS.put("miss", "missed");
        EVENTS.put("unissuable", "unissued");
        EVENTS.put("snooze", "snoozed");
        EVENTS.put("un_snooze", "new");
        EVENTS.put("reset", "new");
    }

    private interface Action {
        Object run(Call call) throws Exception;
    }

    /** An answered refusal: {"error":{"error_code":"<status>","error_message":"..."}} with that HTTP status. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Call {
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        Matcher path;

        Call(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(400, "The body is not a JSON object");
            }
        }

        int id() {
            return Integer.parseInt(path.group(1));
        }
    }

    private final Map<Pattern, Action> routes = new LinkedHashMap<>();
    private final PubnubStandIn pubnub;
    private JSONObject seed;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final List<JSONObject> confirmations = new ArrayList<>();
    private final Map<Integer, byte[]> pictures = new HashMap<>();
    private final List<JSONObject> violations = new ArrayList<>();
    private int nextViolationId;

    Backend(PubnubStandIn pubnub) {
        this.pubnub = pubnub;
        route("POST /api/v1/tokens\\.json", this::signIn);
        route("DELETE /api/v1/tokens/([^/]+)\\.json", this::signOut);
        route("GET /api/v1/meter_groups\\.json", c -> new JSONObject().put("meter_groups", meterGroups(officer(c))));
        route("GET /api/v1/meter_groups/(\\d+)/meters\\.json", this::meters);
        route("GET /api/v1/virtual_devices\\.json", c -> new JSONObject().put("virtual_devices", devices("virtual_devices", officer(c))));
        route("GET /api/v1/violation_reasons\\.json", c -> new JSONObject().put("violation_reasons", reasons(officer(c))));
        route("GET /api/v1/nearby_devices\\.json", this::nearbyDevices);
        route("POST /api/v1/enforcing_parking_areas\\.json", this::setEnforcingAreas);
        route("GET /api/v1/violations\\.json", this::violations);
        route("POST /api/v1/violations\\.json", this::createViolation);
        route("POST /api/v1/violations/pull_missing\\.json", this::pullMissing);
        route("POST /api/v1/violations/(\\d+)/new_event\\.json", this::newEvent);
        route("POST /api/v1/violations/(\\d+)/picture\\.json", this::uploadPicture);
        route("POST /api/v1/mobile_confirmations\\.json", this::mobileConfirmations);
        route("GET /pictures/(\\d+)/(?:original|medium)/[^/]+", c -> servePicture(c.id()));
        route("POST /control/overstay\\.json", c -> new JSONObject().put("violation", reportOverstay(c.json().getInt("spot_id"))));
        route("POST /control/message\\.json", this::controlMessage);
    }

    private void route(String methodAndPath, Action action) {
        routes.put(Pattern.compile(methodAndPath), action);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
            for (Map.Entry<Pattern, Action> route : routes.entrySet()) {
                call.path = route.getKey().matcher(request);
                if (call.path.matches()) {
                    Object answer;
                    synchronized (this) {
                        answer = route.getValue().run(call);
                    }
                    if (answer instanceof byte[]) {
                        StandIns.send(exchange, 200, "image/jpeg", (byte[]) answer);
                    } else {
                        StandIns.sendJson(exchange, 200, (JSONObject) answer);
                    }
                    return;
                }
            }
            throw new Failure(404, "No such resource: " + request);
        } catch (Failure f) {
            StandIns.sendJson(exchange, f.status, error(f.status, f.getMessage()));
        } catch (Exception e) {
            StandIns.sendJson(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", String.valueOf(status)).put("error_message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void reset(Path seedFile) {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
            tokens.clear();
            confirmations.clear();
            pictures.clear();
            violations.clear();
            nextViolationId = 1;
            JSONArray seeded = seed.getJSONArray("violations");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject s = seeded.getJSONObject(i);
                JSONObject device = device(s.getInt("meter_id"));
                JSONObject violation = newViolation(s.getInt("id"), device, s.getString("spot_name"), reason(municipalityOf(device), s.getString("statute_code")),
                        s.getString("plate_number"), s.getString("plate_state"), Instant.now().minus(Duration.ofMinutes(s.getInt("minutes_ago"))));
                violation.put("state", s.getString("state")).put("admin_approved", s.getBoolean("admin_approved"));
                if (s.has("approval_note")) {
                    violation.put("approval_note", s.getString("approval_note"));
                }
                nextViolationId = Math.max(nextViolationId, s.getInt("id") + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the seed " + seedFile.toAbsolutePath(), e);
        }
    }

    // ---- sign-in ----

    private Object signIn(Call c) throws JSONException {
        JSONObject user = c.json().optJSONObject("user");
        JSONObject officer = user == null ? null : find("officers", "email", user.optString("email").toLowerCase());
        if (officer == null || !officer.getString("password").equals(user.optString("password"))) {
            throw new Failure(401, "Invalid email or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, officer);
        JSONArray municipalities = new JSONArray();
        for (JSONObject m : all("municipalities")) {
            municipalities.put(pick(m, "id", "name", "subdomain", "notification_report_name", "latitude", "longitude"));
        }
        return new JSONObject().put("token", token)
                .put("user", pick(officer, "id", "email", "badge_number", "municipality_id", "roles", "enforcing_parking_areas"))
                .put("municipalities", municipalities);
    }

    private Object signOut(Call c) throws JSONException {
        if (tokens.remove(c.path.group(1)) == null) {
            throw new Failure(401, "Not signed in");
        }
        return new JSONObject().put("success", true);
    }

    private JSONObject officer(Call c) {
        String authorization = c.exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject officer = authorization != null && authorization.startsWith("Token token=") ? tokens.get(authorization.substring(12)) : null;
        if (officer == null) {
            throw new Failure(401, "Sign in first");
        }
        return officer;
    }

    // ---- the officer's municipality ----

    private JSONArray meterGroups(JSONObject officer) throws JSONException {
        JSONArray groups = new JSONArray();
        for (JSONObject group : all("meter_groups")) {
            if (group.getInt("municipality_id") == officer.getInt("municipality_id")) {
                int count = 0;
                for (JSONObject meter : all("meters")) {
                    count += meter.getInt("meter_group_id") == group.getInt("id") ? 1 : 0;
                }
                groups.put(new JSONObject(group.toString()).put("count_of_devices", count));
            }
        }
        return groups;
    }

    private Object meters(Call c) throws JSONException {
        JSONObject group = find("meter_groups", "id", c.id());
        if (group == null || group.getInt("municipality_id") != officer(c).getInt("municipality_id")) {
            throw new Failure(404, "Meter group not found");
        }
        JSONArray meters = new JSONArray();
        for (JSONObject meter : all("meters")) {
            if (meter.getInt("meter_group_id") == group.getInt("id")) {
                meters.put(meter);
            }
        }
        return new JSONObject().put("meters", meters);
    }

    private JSONArray devices(String kind, JSONObject officer) throws JSONException {
        JSONArray devices = new JSONArray();
        for (JSONObject device : all(kind)) {
            if (municipalityOf(device).getInt("id") == officer.getInt("municipality_id")) {
                devices.put(device);
            }
        }
        return devices;
    }

    private JSONArray reasons(JSONObject officer) throws JSONException {
        JSONArray reasons = new JSONArray();
        for (JSONObject reason : all("violation_reasons")) {
            if (reason.getInt("municipality_id") == officer.getInt("municipality_id")) {
                reasons.put(reason);
            }
        }
        return reasons;
    }

    /** Meters and virtual devices within distance (miles) of latitude/longitude, nearest first. */
    private Object nearbyDevices(Call c) throws JSONException {
        JSONObject officer = officer(c);
        double latitude = number(c, "latitude");
        double longitude = number(c, "longitude");
        double distance = number(c, "distance");
        List<JSONObject> near = new ArrayList<>();
        for (String kind : new String[] {"meters", "virtual_devices"}) {
            JSONArray devices = devices(kind, officer);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = new JSONObject(devices.getJSONObject(i).toString());
                double miles = miles(latitude, longitude, device.getDouble("latitude"), device.getDouble("longitude"));
                if (miles <= distance) {
                    near.add(device.put("distance", miles));
                }
            }
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONObject().put("nearby_devices", new JSONArray(near));
    }

    private static double number(Call c, String name) {
        try {
            return Double.parseDouble(c.query.getOrDefault(name, "").replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new Failure(422, "Parameter " + name + " must be a number");
        }
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Stores the officer's areas ({"area_id":[ids]}, ids of other municipalities are dropped) and answers them. */
    private Object setEnforcingAreas(Call c) throws JSONException {
        JSONObject officer = officer(c);
        JSONArray ids = c.json().optJSONArray("area_id");
        JSONArray kept = new JSONArray();
        JSONArray answer = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject group = find("meter_groups", "id", ids.getInt(i));
            if (group != null && group.getInt("municipality_id") == officer.getInt("municipality_id")) {
                kept.put(group.getInt("id"));
                answer.put(pick(group, "id", "name"));
            }
        }
        officer.put("enforcing_parking_areas", kept);
        return new JSONObject().put("enforcing_parking_areas", answer);
    }

    // ---- violations ----

    /** The municipality's violations; with my_violations_only=true the officer's: new approved ones in the officer's areas and those the officer has in progress (claimed, generating_ticket). */
    private Object violations(Call c) throws JSONException {
        JSONObject officer = officer(c);
        boolean mine = "true".equals(c.query.get("my_violations_only"));
        JSONArray answer = new JSONArray();
        for (JSONObject violation : violations) {
            if (violation.getInt("municipality_id") == officer.getInt("municipality_id")
                    && (!mine || waitingFor(officer, violation)
                    || violation.optInt("officer_id") == officer.getInt("id") && IN_PROGRESS.contains(violation.getString("state")))) {
                answer.put(violation);
            }
        }
        return new JSONObject().put("violations", answer);
    }

    private Object createViolation(Call c) throws JSONException {
        JSONObject officer = officer(c);
        JSONObject fields = c.json();
        JSONObject device = device(fields.optInt("device_id"));
        if (device == null || municipalityOf(device).getInt("id") != officer.getInt("municipality_id")) {
            throw new Failure(422, "Unknown device " + fields.optString("device_id"));
        }
        JSONObject reason = reason(municipalityOf(device), fields.optString("violation_reason"));
        if (reason == null) {
            throw new Failure(422, "Unknown violation reason " + fields.optString("violation_reason"));
        }
        JSONObject violation = newViolation(nextViolationId++, device, fields.optString("spot_name"), reason,
                fields.optString("license_plate_number"), fields.optString("plate_state_code"), Instant.now());
        violation.put("officer_id", officer.getInt("id")).put("remarks", fields.optString("remarks"));
        return new JSONObject().put("violation", violation);
    }

    private Object newEvent(Call c) throws JSONException {
        JSONObject officer = officer(c);
        JSONObject violation = violationOf(officer, c.id());
        JSONObject fields = c.json();
        String state = EVENTS.get(fields.optString("event"));
        if (state == null) {
            throw new Failure(422, "Unknown event " + fields.optString("event"));
        }
        violation.put("state", state).put("officer_id", state.equals("new") ? JSONObject.NULL : officer.get("id"));
        for (String[] copy : new String[][] {{"plate_number", "plate_number"}, {"license_plate_number", "plate_number"},
                {"payment_due_date", "payment_due_date"}, {"notes", "notes"}}) {
            if (fields.has(copy[0])) {
                violation.put(copy[1], fields.getString(copy[0]));
            }
        }
        publish(violation, officer);
        return new JSONObject().put("violation", violation);
    }

    /** The multipart upload: stores the file part; best_picture and best_picture_medium then point at it. */
    private Object uploadPicture(Call c) throws JSONException {
        JSONObject violation = violationOf(officer(c), c.id());
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new Failure(422, "Expected multipart/form-data");
        }
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "picture.jpg";
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(c.body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(c.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(c.body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(c.body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(c.body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                file = content;
                fileName = filename.group(1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (file == null) {
            throw new Failure(422, "No file in the upload");
        }
        fileName = fields.getOrDefault("violation_picture[file_name]", fileName).replaceAll("[^A-Za-z0-9._-]", "_");
        pictures.put(violation.getInt("id"), file);
        String url = "https://" + c.exchange.getRequestHeaders().getFirst("Host") + "/pictures/" + violation.getInt("id");
        violation.put("best_picture", url + "/original/" + fileName).put("best_picture_medium", url + "/medium/" + fileName);
        return new JSONObject().put("violation_picture", new JSONObject().put("violation_id", violation.getInt("id"))
                .put("picture_type", fields.getOrDefault("violation_picture[picture_type]", "")).put("file_name", fileName)
                .put("url", violation.getString("best_picture")).put("size", file.length));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Object servePicture(int violationId) {
        byte[] picture = pictures.get(violationId);
        if (picture == null) {
            throw new Failure(404, "No picture");
        }
        return picture;
    }

    /** Records who confirmed which violations where. */
    private Object mobileConfirmations(Call c) throws JSONException {
        JSONObject officer = officer(c);
        JSONObject confirmation = c.json().optJSONObject("mobile_confirmation");
        JSONArray ids = confirmation == null ? null : confirmation.optJSONArray("violations");
        JSONObject location = confirmation == null ? null : confirmation.optJSONObject("location");
        JSONArray confirmed = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = Integer.parseInt(ids.getString(i));
            if (find(violations, "id", id) != null) {
                confirmations.add(new JSONObject().put("violation_id", id).put("email", officer.getString("email"))
                        .put("registration_id", confirmation.optString("registration_id"))
                        .put("latitude", location == null ? null : location.opt("latitude"))
                        .put("longitude", location == null ? null : location.opt("longitude")));
                confirmed.put(id);
            }
        }
        return new JSONObject().put("mobile_confirmation", new JSONObject().put("violations", confirmed));
    }

    /** The officer's new violations whose ids the request ({"violations":[ids]}) lacks. */
    private Object pullMissing(Call c) throws JSONException {
        JSONObject officer = officer(c);
        JSONArray known = c.json().optJSONArray("violations");
        Set<String> have = new HashSet<>();
        for (int i = 0; known != null && i < known.length(); i++) {
            have.add(known.getString(i));
        }
        JSONArray missing = new JSONArray();
        for (JSONObject violation : violations) {
            if (waitingFor(officer, violation) && !have.contains(String.valueOf(violation.getInt("id")))) {
                missing.put(violation);
            }
        }
        return new JSONObject().put("violations", missing);
    }

    private Object controlMessage(Call c) throws JSONException {
        JSONObject fields = c.json();
        sendMessage(fields.optString("email"), fields.optString("message_text"));
        return new JSONObject().put("message", fields);
    }

    // ---- for StandIns ----

    synchronized JSONObject reportOverstay(int spotId) {
        try {
            for (JSONObject meter : all("meters")) {
                JSONArray spots = meter.getJSONArray("spots");
                for (int i = 0; i < spots.length(); i++) {
                    if (spots.getJSONObject(i).getInt("id") == spotId) {
                        JSONObject municipality = municipalityOf(meter);
                        JSONObject violation = newViolation(nextViolationId++, meter, spots.getJSONObject(i).getString("name"),
                                reason(municipality, municipality.getString("overstay_statute_code")), "", "", Instant.now());
                        publish(violation, null);
                        return new JSONObject(violation.toString());
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        throw new Failure(404, "Unknown spot " + spotId);
    }

    synchronized void sendMessage(String email, String text) {
        try {
            if (find("officers", "email", email.toLowerCase()) == null) {
                throw new Failure(404, "Unknown officer " + email);
            }
            pubnub.publish(email.toLowerCase(), new JSONObject().put("push_type", "message").put("message_text", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject violation(int id) {
        JSONObject violation = find(violations, "id", id);
        try {
            return violation == null ? null : new JSONObject(violation.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized List<JSONObject> confirmations() {
        return new ArrayList<>(confirmations);
    }

    synchronized boolean tokenLive(String token) {
        return tokens.containsKey(token);
    }

    synchronized boolean signedIn(String email) {
        for (JSONObject officer : tokens.values()) {
            if (officer.optString("email").equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    synchronized List<Integer> enforcingAreas(String email) {
        List<Integer> areas = new ArrayList<>();
        JSONObject officer = find("officers", "email", email.toLowerCase());
        JSONArray ids = officer == null ? new JSONArray() : officer.optJSONArray("enforcing_parking_areas");
        for (int i = 0; i < ids.length(); i++) {
            areas.add(ids.optInt(i));
        }
        return areas;
    }

    synchronized byte[] picture(int violationId) {
        return pictures.get(violationId);
    }

    // ---- helpers ----

    /** ISO time with a "+0000" offset: the app's ZZZZZ pattern reads it on Android and on the JVM alike ("+00:00" only on Android). */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC);

    /** A "new", approved violation at that device and spot, with the reason's code, text and fee and the municipality's numbers. */
    private JSONObject newViolation(int id, JSONObject device, String spotName, JSONObject reason, String plate, String plateState, Instant issued)
            throws JSONException {
        JSONObject municipality = municipalityOf(device);
        JSONObject group = find("meter_groups", "id", groupIdOf(device));
        int number = municipality.getInt("next_violation_number");
        municipality.put("next_violation_number", number + 1);
        Instant at = issued.truncatedTo(ChronoUnit.SECONDS);
        JSONObject violation = new JSONObject()
                .put("id", id)
                .put("state", "new")
                .put("admin_approved", true)
                .put("violation_number", String.valueOf(number))
                .put("ticket_prefix", municipality.getString("ticket_prefix"))
                .put("court_id", municipality.getString("court_id"))
                .put("subdomain", municipality.getString("subdomain"))
                .put("municipality_id", municipality.getInt("id"))
                .put("meter_group_id", group.getInt("id"))
                .put("meter_id", device.getInt("id"))
                .put("spot_name", spotName)
                .put("meter_latitude", device.get("latitude"))
                .put("meter_longitude", device.get("longitude"))
                .put("meter_address", device.getString("address"))
                .put("location", group.getString("name") + ", " + group.getString("city"))
                .put("municipality_parking_offense_code", reason.getString("statute_code"))
                .put("violation_reason", reason.getString("description"))
                .put("violation_fee", reason.getInt("fee"))
                .put("issued_timestamp", TIMESTAMP.format(at))
                .put("payment_due_date", TIMESTAMP.format(at.plus(Duration.ofDays(30))))
                .put("best_picture", "")
                .put("best_picture_medium", "")
                .put("plate_number", plate)
                .put("plate_state", plateState)
                .put("officer_id", JSONObject.NULL);
        violations.add(violation);
        return violation;
    }

    /** Publishes the violation (push_type "violation") to the officers enforcing its meter group, except the one who changed it. */
    private void publish(JSONObject violation, JSONObject actor) throws JSONException {
        JSONObject message = new JSONObject(violation.toString()).put("push_type", "violation");
        for (JSONObject officer : all("officers")) {
            if (officer.getInt("municipality_id") == violation.getInt("municipality_id") && enforces(officer, violation.getInt("meter_group_id"))
                    && (actor == null || officer.getInt("id") != actor.getInt("id"))) {
                pubnub.publish(officer.getString("email"), message);
            }
        }
    }

    private static boolean enforces(JSONObject officer, int groupId) throws JSONException {
        JSONArray areas = officer.getJSONArray("enforcing_parking_areas");
        for (int i = 0; i < areas.length(); i++) {
            if (areas.getInt(i) == groupId) {
                return true;
            }
        }
        return false;
    }

    /** A new, approved violation in one of the officer's areas: what the officer is sent and pulls. */
    private static boolean waitingFor(JSONObject officer, JSONObject violation) throws JSONException {
        return violation.getInt("municipality_id") == officer.getInt("municipality_id") && violation.getString("state").equals("new")
                && violation.getBoolean("admin_approved") && enforces(officer, violation.getInt("meter_group_id"));
    }

    private JSONObject violationOf(JSONObject officer, int id) throws JSONException {
        JSONObject violation = find(violations, "id", id);
        if (violation == null || violation.getInt("municipality_id") != officer.getInt("municipality_id")) {
            throw new Failure(404, "Violation " + id + " not found");
        }
        return violation;
    }

    private JSONObject device(int id) {
        JSONObject meter = find("meters", "id", id);
        return meter != null ? meter : find("virtual_devices", "id", id);
    }

    private static int groupIdOf(JSONObject device) {
        return device.has("meter_group_id") ? device.optInt("meter_group_id") : device.optInt("parking_lot_id");
    }

    private JSONObject municipalityOf(JSONObject device) throws JSONException {
        return find("municipalities", "id", find("meter_groups", "id", groupIdOf(device)).getInt("municipality_id"));
    }

    private JSONObject reason(JSONObject municipality, String statuteCode) throws JSONException {
        for (JSONObject reason : all("violation_reasons")) {
            if (reason.getInt("municipality_id") == municipality.getInt("id") && reason.getString("statute_code").equals(statuteCode)) {
                return reason;
            }
        }
        return null;
    }

    private List<JSONObject> all(String kind) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.optJSONArray(kind);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String kind, String key, Object value) {
        return find(all(kind), key, value);
    }

    private static JSONObject find(List<JSONObject> list, String key, Object value) {
        for (JSONObject item : list) {
            if (String.valueOf(item.opt(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            picked.put(key, from.opt(key));
        }
        return picked;
    }
}
