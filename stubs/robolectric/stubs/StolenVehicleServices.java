/*
 * Stand-in for the two outside stolen-vehicle services the app asks (the Europe one answers XML,
 * the Africa one JSON). One HTTPS server on 127.0.0.1:443, in a JVM of its own, answers at the paths of the app's URLs
 * for both host names, looking the VIN up in stubs/stolen-vehicles.json; a VIN it does not hold
 * gets each service's not-found answer. The JVM maps the two host names to this machine
 * (-Djdk.net.hosts.file) and trusts the certificate made by build/stolen-services-cert.sh.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StolenVehicleServices {

    private static final String DATA = "stubs/stolen-vehicles.json";
    private static final String KEYSTORE = "target/stolen-services.p12";
    private static final String PID = "stubs.stolenVehicleServices.pid";

    private StolenVehicleServices() {
    }

    /**
     * Starts the services in a JVM of their own (the app's process has Robolectric's TLS
     * provider installed, which the JDK's server side cannot run on) unless they already answer.
     * They stop when the process that started them ends.
     */
    public static synchronized void start() throws Exception {
        if (answering())
            return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process services = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StolenVehicleServices.class.getName())
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        System.setProperty(PID, String.valueOf(services.pid()));
        for (int i = 0; i < 100 && !answering(); i++) {
            if (!services.isAlive())
                throw new IllegalStateException("the stolen-vehicle services did not start");
            Thread.sleep(100);
        }
    }

    /** Stops the services, as when the outside servers cannot be reached; start brings them back. */
    public static synchronized void stop() {
        // The id is kept JVM-wide: each Robolectric sandbox loads this class anew.
        Long pid = Long.getLong(PID);
        if (pid != null)
            ProcessHandle.of(pid).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
    }

    private static boolean answering() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/checkvin.php", StolenVehicleServices::europe);
        server.createContext("/api/vehicles/", StolenVehicleServices::africa);
        server.start();
        // Runs until the starting process ends and closes this one's input.
        System.in.transferTo(java.io.OutputStream.nullOutputStream());
        System.exit(0);
    }

    /** GET /checkvin.php?format=xml&id=KEY&vin=VIN, answered in XML. */
    private static void europe(HttpExchange exchange) throws IOException {
        String vin = queryValue(exchange.getRequestURI().getRawQuery(), "vin");
        JSONObject entry = lookUp(vin, "europe");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        if (entry == null) {
            xml.append("<code>1</code><message>VIN not found</message><vin>").append(escape(vin)).append("</vin>");
        } else {
            xml.append("<vin>").append(escape(vin)).append("</vin>");
            for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                xml.append('<').append(key).append('>').append(escape(entry.optString(key))).append("</").append(key).append('>');
            }
        }
        xml.append("</response>\n");
        reply(exchange, "application/xml", xml.toString());
    }

    /** GET /api/vehicles/VIN, answered in JSON. */
    private static void africa(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String vin = path.substring(path.lastIndexOf('/') + 1);
        JSONObject entry = lookUp(vin, "africa");
        String json = entry != null ? entry.toString() : "{\"result\":\"No data found\"}";
        reply(exchange, "application/json", json);
    }

    private static JSONObject lookUp(String vin, String service) throws IOException {
        try {
            JSONArray vehicles = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getJSONArray("vehicles");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject vehicle = vehicles.getJSONObject(i);
                if (vehicle.getString("vin").equalsIgnoreCase(vin))
                    return vehicle.optJSONObject(service);
            }
            return null;
        } catch (JSONException e) {
            throw new IOException(DATA + ": " + e.getMessage(), e);
        }
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
