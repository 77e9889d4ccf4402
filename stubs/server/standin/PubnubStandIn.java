/*
 * Stand-in for PubNub's subscribe service, plain HTTP on 127.0.0.1:80 (pubsub.pubnub.com and
 * pubsub-1.pubnub.com through stubs/hosts), as com.pubnub:pubnub:3.7.10 calls it from
 * NewViolationIntentService: the long-poll GET /v2/subscribe/<sub_key>/<channels>/0?tt=<timetoken>
 * (tt=0 is answered at once with a fresh timetoken, later polls are held until a message for one of
 * the channels is newer than tt, or answered empty after 280 s, before the client's 310 s timeout) and
 * the leave GET /v2/presence/sub_key/<sub_key>/channel/<channels>/leave. Messages come from Backend.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PubnubStandIn implements HttpHandler {

    private static final long HOLD_MILLIS = 280000;

    /** channel → messages, each {"t": timetoken, "d": message}, oldest first */
    private final Map<String, List<JSONObject>> channels = new HashMap<>();
    /** channels that got a first (tt=0) answer since the last reset and have not left */
    private final Set<String> subscribed = new HashSet<>();
    private long lastTimetoken;
    private boolean stopped;

    synchronized void reset() {
        channels.clear();
        subscribed.clear();
        notifyAll();
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    synchronized void publish(String channel, JSONObject message) {
        try {
            channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(new JSONObject().put("t", nextTimetoken()).put("d", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        notifyAll();
    }

    synchronized boolean waitForSubscriber(String channel, long millis) throws InterruptedException {
        long deadline = now() + millis;
        while (!subscribed.contains(channel) && now() < deadline) {
            wait(Math.max(1, deadline - now()));
        }
        return subscribed.contains(channel);
    }

    @Override
    public void handle(HttpExchange exchange) {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        try {
            if (path.length == 6 && path[1].equals("v2") && path[2].equals("subscribe")) {
                StandIns.sendJson(exchange, 200, subscribe(names(path[4]), timetoken(exchange.getRequestURI().getRawQuery())));
            } else if (path.length == 8 && path[1].equals("v2") && path[2].equals("presence") && path[7].equals("leave")) {
                synchronized (this) {
                    subscribed.removeAll(names(path[6]));
                }
                StandIns.sendJson(exchange, 200, new JSONObject().put("status", 200).put("message", "OK").put("action", "leave").put("service", "Presence"));
            } else {
                StandIns.sendJson(exchange, 404, new JSONObject().put("status", 404).put("error", true).put("message", "Not Found"));
            }
        } catch (Exception e) {
            StandIns.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers {"t":{"t":"<timetoken>","r":1},"m":[{"c":"<channel>","d":<message>}...]}, holding the poll until there is something newer than since. */
    private synchronized JSONObject subscribe(List<String> names, long since) throws Exception {
        JSONArray messages = new JSONArray();
        long timetoken = since;
        if (since == 0) {
            subscribed.addAll(names);
            notifyAll();
            timetoken = nextTimetoken();
        } else {
            long deadline = now() + HOLD_MILLIS;
            while (true) {
                for (String name : names) {
                    for (JSONObject message : channels.getOrDefault(name, new ArrayList<>())) {
                        if (message.getLong("t") > since) {
                            messages.put(new JSONObject().put("c", name).put("d", message.get("d")));
                            timetoken = Math.max(timetoken, message.getLong("t"));
                        }
                    }
                }
                if (messages.length() > 0 || stopped || now() >= deadline) {
                    break;
                }
                wait(Math.max(1, deadline - now()));
            }
        }
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(timetoken)).put("r", 1)).put("m", messages);
    }

    /** A 17-digit timetoken (tenths of microseconds since 1970), rising with every call. */
    private long nextTimetoken() {
        Instant now = Instant.now();
        lastTimetoken = Math.max(lastTimetoken + 1, now.getEpochSecond() * 10000000L + now.getNano() / 100);
        return lastTimetoken;
    }

    /** Wall-clock milliseconds, read through Instant so that Robolectric's clock does not stand in for it. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static List<String> names(String rawChannels) {
        List<String> names = new ArrayList<>();
        for (String raw : rawChannels.split(",")) {
            names.add(URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return names;
    }

    private static long timetoken(String rawQuery) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("tt=")) {
                return Long.parseLong(pair.substring(3));
            }
        }
        return 0;
    }
}
