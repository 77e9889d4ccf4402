/*
 * Stand-ins for the servers the app calls and nobody can reach from here: the officers' backend
 * (https://login.parking.example and https://<subdomain>.parking.example, see Backend) and PubNub's
 * subscribe service (http://pubsub-1.pubnub.com, see PubnubStandIn). Both run on this machine,
 * 127.0.0.1:443 and 127.0.0.1:80; stubs/hosts points the host names here and the trust store made by
 * stubs/keystore.sh vouches for the backend's certificate. Started once per JVM (inside the tests or
 * by main); every start() resets the data to stubs/seed.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandIns {

    /** Name of the thread that owns the running servers; a copy of these classes in another class loader finds it by this name. */
    private static final String OWNER = "standin-owner";
    private static Backend backend;
    private static PubnubStandIn pubnub;

    private StandIns() {
    }

    /** Starts both servers once (stopping a copy that another class loader started) and resets their data to the seed. */
    public static synchronized void start() {
        if (backend == null) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(OWNER)) {
                    thread.interrupt();
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            PubnubStandIn p = new PubnubStandIn();
            Backend b = new Backend(p);
            CompletableFuture<Void> up = new CompletableFuture<>();
            Thread owner = new Thread(() -> own(b, p, up), OWNER);
            owner.setDaemon(true); // the servers' threads inherit it, so they never hold the JVM open
            owner.start();
            up.join();
            backend = b;
            pubnub = p;
        }
        pubnub.reset();
        backend.reset(Paths.get(System.getProperty("standin.seed", "stubs/seed.json")));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-ins running: backend https://127.0.0.1:443 (login.parking.example, <subdomain>.parking.example), "
                + "PubNub http://127.0.0.1:80 (pubsub-1.pubnub.com). Ctrl-C stops them.");
        Thread.currentThread().join();
    }

    /** Creates a "new" violation at that meter spot and publishes it to the officers enforcing the spot's meter group. */
    public static JSONObject reportOverstay(int spotId) {
        return running().reportOverstay(spotId);
    }

    /** Publishes {"push_type":"message","message_text":text} on the officer's channel (the e-mail). */
    public static void sendMessage(String email, String text) {
        running().sendMessage(email, text);
    }

    /** The violation as the server holds it (a copy), or null. */
    public static JSONObject violation(int id) {
        return running().violation(id);
    }

    /** The violation's state, or null when there is no such violation. */
    public static String violationState(int id) {
        JSONObject violation = violation(id);
        return violation == null ? null : violation.optString("state");
    }

    /** Mobile confirmations recorded so far: {"violation_id","email","registration_id","latitude","longitude"} each. */
    public static List<JSONObject> confirmations() {
        return running().confirmations();
    }

    public static boolean tokenLive(String token) {
        return running().tokenLive(token);
    }

    /** Whether the officer holds at least one live token. */
    public static boolean signedIn(String email) {
        return running().signedIn(email);
    }

    /** The meter group ids the officer enforces now. */
    public static List<Integer> enforcingAreas(String email) {
        return running().enforcingAreas(email);
    }

    /** The bytes of the picture uploaded for that violation, or null. */
    public static byte[] picture(int violationId) {
        return running().picture(violationId);
    }

    /** Waits up to millis until a PubNub client has subscribed to that channel since the last start(). */
    public static boolean waitForSubscriber(String channel, long millis) throws InterruptedException {
        PubnubStandIn p;
        synchronized (StandIns.class) {
            running();
            p = pubnub;
        }
        return p.waitForSubscriber(channel, millis);
    }

    private static synchronized Backend running() {
        if (backend == null) {
            throw new IllegalStateException("StandIns.start() first");
        }
        return backend;
    }

    /** Runs on the owner thread: starts the servers, then waits until another class loader's copy interrupts it. */
    private static void own(Backend b, PubnubStandIn p, CompletableFuture<Void> up) {
        HttpsServer https = null;
        HttpServer http = null;
        Object forever = new Object();
        try {
            ExecutorService pool = Executors.newCachedThreadPool(task -> {
                Thread worker = new Thread(task, "standin-worker");
                worker.setDaemon(true); // a held long-poll must not hold the JVM open
                return worker;
            });
            InetAddress loopback = InetAddress.getLoopbackAddress();
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", b);
            https.setExecutor(pool);
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            http.createContext("/", p);
            http.setExecutor(pool);
            https.start();
            http.start();
            up.complete(null);
            synchronized (forever) {
                while (true) {
                    forever.wait();
                }
            }
        } catch (InterruptedException e) {
            // another copy takes the ports over
        } catch (Exception e) {
            up.completeExceptionally(e);
        } finally {
            p.stop();
            if (https != null) {
                https.stop(0);
            }
            if (http != null) {
                http.stop(0);
            }
            synchronized (StandIns.class) {
                if (backend == b) {
                    backend = null;
                    pubnub = null;
                }
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stubs/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            out.write(body);
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    static void sendJson(HttpExchange exchange, int status, JSONObject body) {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
