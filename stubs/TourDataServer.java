/*
 * Stand-in for the tour data server: a small HTTP server on this machine that answers from
 * stubs/tour_data.json. POST / with {"action": "tour", "id", "type"} gives that tour with its direct
 * children (a route's children are its members); {"action": "locate", "lat", "lng"} gives the
 * country and city whose circles hold the position (-1 for none); {"action": "home", "month"} gives
 * the tours recommended in that month, each with its children. GET /image/NAME serves
 * stubs/thumbs/NAME.png.
 */
package com.alnora.gsjyg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TourDataServer {
    private static HttpServer server;
    private final List<JSONObject> tours = new ArrayList<>();

    /**
     * Listens at the address of the app's data_server setting, once per JVM.
     */
    public static synchronized void start(String address) throws IOException, JSONException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(address);
        final TourDataServer data = new TourDataServer();
        JSONArray array = new JSONObject(Files.readString(new File("stubs/tour_data.json").toPath())).getJSONArray("tours");
        for (int i = 0; i < array.length(); i++) {
            data.tours.add(array.getJSONObject(i));
        }
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException e) {
            return; // already served by this JVM's earlier sandbox
        }
        server.createContext("/", exchange -> data.handle(exchange));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/image/")) {
                File file = new File("stubs/thumbs", path.substring("/image/".length()) + ".png");
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Object reply = answer(request);
                body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                code = 404;
                body = new byte[0];
            }
        } catch (JSONException e) {
            code = 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(JSONObject request) throws JSONException {
        switch (request.getString("action")) {
            case "tour":
                JSONObject tour = find(request.getInt("type"), request.getInt("id"));
                return tour == null ? null : withChildren(tour);
            case "locate":
                double lat = request.getDouble("lat");
                double lng = request.getDouble("lng");
                JSONObject country = holding(1, -1, lat, lng);
                JSONObject city = country == null ? null : holding(0, country.getInt("id"), lat, lng);
                return new JSONObject().put("country", country == null ? -1 : country.getInt("id"))
                        .put("city", city == null ? -1 : city.getInt("id"));
            case "home":
                JSONArray home = new JSONArray();
                for (JSONObject t : tours) {
                    JSONArray months = t.optJSONArray("months");
                    for (int i = 0; months != null && i < months.length(); i++) {
                        if (months.getInt(i) == request.getInt("month")) {
                            home.put(withChildren(t));
                        }
                    }
                }
                return home;
            default:
                return null;
        }
    }

    private JSONObject find(int type, int id) throws JSONException {
        for (JSONObject t : tours) {
            if (t.getInt("type") == type && t.getInt("id") == id) {
                return t;
            }
        }
        return null;
    }

    private JSONObject withChildren(JSONObject tour) throws JSONException {
        JSONArray children = new JSONArray();
        JSONArray members = tour.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                children.put(find(members.getJSONArray(i).getInt(0), members.getJSONArray(i).getInt(1)));
            }
        } else {
            for (JSONObject t : tours) {
                if (t.optInt("parentType", -1) == tour.getInt("type") && t.optInt("parentId", -1) == tour.getInt("id")) {
                    children.put(t);
                }
            }
        }
        return new JSONObject(tour.toString()).put("children", children);
    }

    /**
     * The tour of that type (and parent id, unless -1) whose circle holds the position, nearest
     * centre first.
     */
    private JSONObject holding(int type, int parentId, double lat, double lng) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject t : tours) {
            double distance = distance(lat, lng, t.getDouble("lat"), t.getDouble("lng"));
            if (t.getInt("type") == type && (parentId == -1 || t.optInt("parentId") == parentId)
                    && distance <= t.getInt("radius") && distance < bestDistance) {
                best = t;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, a)));
    }
}
