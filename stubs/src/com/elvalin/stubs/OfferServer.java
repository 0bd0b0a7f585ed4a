/*
 * Stand-in for the offer server that the SDK talks to, which can't be had here. It serves, under
 * <api_base_url><api_placement_id>/ of src/main/resources/config.json and with its credentials:
 * GET offer/get/, POST offer/<offer_id>/, the termsofuse/ and privacypolicy/ pages, and the PNG
 * logos in stubs/. The offers come from stubs/offers.json. Each authorized offer request and each
 * form for a known offer is printed and kept in `requests`; the forms also go to
 * target/offer-submissions.jsonl.
 */
package com.elvalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferServer {
    /** Each one recorded: {"route": ..., "params": {name: value, or an array when repeated}}. */
    public final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<JSONObject>();
    private final HttpServer server;
    private final JSONArray offers;
    private final String prefix;
    private final String authorization;
    private final AtomicLong lastSession = new AtomicLong(1000);

    public OfferServer(int port) throws Exception {
        JSONObject config = config();
        prefix = new URL(config.getString("api_base_url")).getPath() + config.getString("api_placement_id") + "/";
        String credentials = config.getString("api_username") + ":" + config.getString("api_password");
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        offers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "offers.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = new URL(config().getString("api_base_url")).getPort();
        OfferServer server = new OfferServer(port);
        System.out.println("offer server on http://127.0.0.1:" + server.getPort() + server.prefix);
    }

    private static JSONObject config() throws Exception {
        try (InputStream input = OfferServer.class.getResourceAsStream("/config.json")) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Path logo = Paths.get("stubs").resolve(path.substring(1)).normalize();
            if (path.endsWith(".png") && logo.startsWith("stubs") && Files.isRegularFile(logo)) {
                send(exchange, 200, "image/png", Files.readAllBytes(logo));
                return;
            }
            String route = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            if (route.equals("termsofuse/") || route.equals("privacypolicy/")) {
                String title = route.startsWith("terms") ? "Terms of use" : "Privacy policy";
                send(exchange, 200, "text/html", ("<html><body><h1>" + title + "</h1><p>" + title
                        + " of the offers in this placement.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!route.startsWith("offer/")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"offers\"");
                send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean get = "GET".equals(exchange.getRequestMethod());
            Map<String, List<String>> params = parse(get ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = null;
            if (get && route.equals("offer/get/")) {
                record(route, params);
                answer = pickOffer(params, exchange);
            } else if (!get) {
                answer = submit(route.substring(6, route.length() - 1), params);
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"error\":\"no offer\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The offers whose delivery types are all in the request's capabilities and whose countries,
     * when listed, hold its country_code; the request count picks one of them in turn.
     */
    private JSONObject pickOffer(Map<String, List<String>> params, HttpExchange exchange) throws Exception {
        List<String> capabilities = params.getOrDefault("capabilities", new ArrayList<String>());
        List<JSONObject> fitting = new ArrayList<JSONObject>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            boolean fits = true;
            JSONArray types = offer.getJSONArray("delivery_types");
            for (int j = 0; j < types.length(); j++) {
                fits &= capabilities.contains(types.getString(j));
            }
            JSONArray countries = offer.optJSONArray("countries");
            boolean inCountry = countries == null || countries.length() == 0;
            for (int j = 0; countries != null && j < countries.length(); j++) {
                inCountry |= countries.getString(j).equals(first(params, "country_code"));
            }
            if (fits && inCountry) {
                fitting.add(offer);
            }
        }
        if (fitting.isEmpty()) {
            return null;
        }
        String count = first(params, "request_count");
        long index = (count == null ? 0 : Long.parseLong(count) - 1) % fitting.size();
        JSONObject offer = new JSONObject(fitting.get((int) index).toString());
        String logo = offer.optString("advertiser_logo");
        if (!logo.isEmpty() && !logo.startsWith("http")) {
            offer.put("advertiser_logo", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + logo);
        }
        String session = first(params, "session_pk");
        offer.put("session_pk", session != null ? Long.parseLong(session) : lastSession.incrementAndGet());
        return offer;
    }

    private JSONObject submit(String offerId, Map<String, List<String>> params) throws Exception {
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("offer_id").equals(offerId)) {
                record("offer/" + offerId + "/", params);
                Files.createDirectories(Paths.get("target"));
                try (FileWriter out = new FileWriter("target/offer-submissions.jsonl", true)) {
                    out.write(new JSONObject().put("offer_id", offerId).put("form", toJson(params)) + "\n");
                }
                return new JSONObject().put("status", "ok");
            }
        }
        return null;
    }

    private void record(String route, Map<String, List<String>> params) throws Exception {
        JSONObject request = new JSONObject().put("route", route).put("params", toJson(params));
        System.out.println("offer server: " + request);
        requests.add(request);
    }

    private static JSONObject toJson(Map<String, List<String>> params) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            List<String> values = param.getValue();
            json.put(param.getKey(), values.size() == 1 ? values.get(0) : new JSONArray(values));
        }
        return json;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
