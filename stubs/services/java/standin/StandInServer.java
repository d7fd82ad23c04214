// Stand-in for the app's outside services (not reachable here), one HTTP server on this machine's
// loopback, port 18765, that the strings storage_service_url and times_service_url name:
// - storage: POST /tables/BlobBlobs?containerName=&blobName= answers {"sasUrl": ...}, a URL on this
//   server signed for that blob; GET /<container>/<blob>?sig= serves it (403 bad signature, 404 no
//   blob). The blobs turin.db, milan.db and rome.db are built at start with sqlite3 from
//   src/main/sql/schema.sql and the sample data beside this folder.
// - geocoding: GET /maps/api/geocode/json?address= answers in Google's JSON shape from places.txt.
//   The app's Google URL stays as it is: start() points the JVM's HTTP proxy at this server.
// - bus times: GET /times?stop= answers <arrival line=".." time="HH:MM"/> for the next runs after
//   now, from times.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
    public static final int PORT = 18765;
    private static final String BASE_URL = "http://127.0.0.1:" + PORT;
    private static final File DATA = new File("stubs/services/data");
    /** The built blobs, by container: target/standin/cities/turin.db and so on. */
    public static final File BLOBS = new File("target/standin");

    private static HttpServer server;
    private static final byte[] KEY = new SecureRandom().generateSeed(32);

    /**
     * Builds the blobs, starts the server and points the JVM's HTTP proxy at it, once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File cities = new File(BLOBS, "cities");
        cities.mkdirs();
        for (String city : new String[]{"turin", "milan", "rome"}) {
            File db = new File(cities, city + ".db");
            db.delete();
            Process sqlite = new ProcessBuilder("sqlite3", db.getPath(), ".read src/main/sql/schema.sql",
                    ".read " + new File(DATA, city + ".sql")).inheritIO().start();
            if (sqlite.waitFor() != 0) {
                throw new IOException("sqlite3 could not build " + db);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/tables/BlobBlobs", StandInServer::issueSasUrl);
        server.createContext("/maps/api/geocode/json", StandInServer::geocode);
        server.createContext("/times", StandInServer::times);
        server.createContext("/", StandInServer::serveBlob);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(PORT));
    }

    private static void issueSasUrl(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!exchange.getRequestMethod().equals("POST") || query.get("containerName") == null || query.get("blobName") == null) {
            send(exchange, 400, "text/plain", "POST with containerName and blobName");
            return;
        }
        String blobPath = "/" + query.get("containerName") + "/" + query.get("blobName");
        send(exchange, 201, "application/json", "{\"sasUrl\": \"" + BASE_URL + blobPath + "?sig=" + sign(blobPath) + "\"}");
    }

    private static void serveBlob(HttpExchange exchange) throws IOException {
        String blobPath = exchange.getRequestURI().getPath();
        String sig = query(exchange).get("sig");
        File blob = new File(BLOBS, blobPath);
        if (sig == null || !MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), sign(blobPath).getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 403, "text/plain", "Signature not valid");
        } else if (!blob.isFile()) {
            send(exchange, 404, "text/plain", "No such blob");
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(blob.toPath()));
        }
    }

    /**
     * Only the address parameter is read; any key is ignored, whereas Google's geocoder requires
     * one and refuses requests without it.
     */
    private static void geocode(HttpExchange exchange) throws IOException {
        String address = String.valueOf(query(exchange).get("address")).toLowerCase();
        String results = "";
        for (String[] place : table("places.txt")) {
            // At most one result, from the first row whose two names both occur in the address;
            // Google can return several, each with more fields than the address and location given
            // here.
            if (results.isEmpty() && address.contains(place[0]) && address.contains(place[1])) {
                results = "{\"formatted_address\": \"" + place[0] + ", " + place[1] + "\", \"geometry\": {\"location\": {\"lat\": "
                        + place[2] + ", \"lng\": " + place[3] + "}}}";
            }
        }
        send(exchange, 200, "application/json", "{\"results\": [" + results + "], \"status\": \""
                + (results.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
    }

    /**
     * The next two runs of each line at the stop, soonest first; a line runs every so many minutes
     * from its first run, all day round.
     */
    private static void times(HttpExchange exchange) throws IOException {
        String stop = query(exchange).get("stop");
        LocalTime now = LocalTime.now();
        int nowMinutes = now.getHour() * 60 + now.getMinute();
        TreeMap<Integer, List<String>> arrivals = new TreeMap<Integer, List<String>>();
        for (String[] run : table("times.txt")) {
            if (run[0].equals(stop)) {
                int every = Integer.parseInt(run[3]);
                int first = LocalTime.parse(run[2]).getHour() * 60 + LocalTime.parse(run[2]).getMinute();
                int wait = Math.floorMod(first - nowMinutes, every);
                for (int next = wait; next < wait + 2 * every; next += every) {
                    int at = (nowMinutes + next) % (24 * 60);
                    arrivals.computeIfAbsent(next, k -> new ArrayList<String>()).add(String.format(
                            "  <arrival line=\"%s\" time=\"%02d:%02d\"/>\n", run[1], at / 60, at % 60));
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<arrivals stop=\"" + stop + "\">\n");
        arrivals.values().forEach(list -> list.forEach(xml::append));
        send(exchange, 200, "text/xml", xml.append("</arrivals>\n").toString());
    }

    private static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(DATA, name).toPath())) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    private static String sign(String blobPath) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(blobPath.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
