// Stand-in for the maps provider behind the app's server: place search, details, reverse geocoding and straight-line directions over the seed's places.
package com.obvalin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.obvalin.backend.Backend.Fail;
import static com.obvalin.backend.Backend.Req;
import static com.obvalin.backend.Backend.ok;
import static com.obvalin.backend.Calls.dbl;
import static com.obvalin.backend.Calls.object;
import static com.obvalin.backend.Calls.str;

/** The maps calls carry the provider's keys, not the agent's token, so none of them checks a session. */
final class Maps {

    private final Backend b;

    Maps(Backend backend) {
        b = backend;
    }

    void register() {
        b.calls.put("maps/get_address_from_jungle_place_api", this::search);
        b.calls.put("maps/get_place_details_from_place_i_d", this::details);
        b.calls.put("maps/get_jungle_maps_search_reverse", this::reverse);
        b.calls.put("maps/get_jungle_maps_direction_api", this::directions);
    }

    private List<JsonObject> places() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.state.getAsJsonArray("places")) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject prediction(JsonObject place) {
        return object("placeID", str(place, "place_id"), "name", str(place, "name"), "address", str(place, "address"),
                "latLng", object("latitude", dbl(place, "lat"), "longitude", dbl(place, "lng")));
    }

    /** Haversine distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double number(Req r, String key) {
        try {
            return Double.parseDouble(r.s(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Places whose name or address contains the text, nearest to the current position first. */
    private JsonObject search(Req r) {
        String text = r.need("text").toLowerCase(Locale.ROOT);
        double lat = number(r, "currentlatitude"), lng = number(r, "currentlongitude");
        JsonArray found = new JsonArray();
        places().stream()
                .filter(p -> (str(p, "name") + " " + str(p, "address")).toLowerCase(Locale.ROOT).contains(text))
                .sorted(Comparator.comparingDouble(p -> metres(lat, lng, dbl(p, "lat"), dbl(p, "lng"))))
                .forEach(p -> found.add(prediction(p)));
        JsonObject out = ok(found);
        out.add("predictions", found);
        return out;
    }

    private JsonObject details(Req r) {
        String id = r.need("placeId");
        for (JsonObject p : places()) {
            if (str(p, "place_id").equals(id)) {
                JsonObject result = object("place_id", id, "name", str(p, "name"), "formatted_address", str(p, "address"),
                        "geometry", object("location", object("lat", dbl(p, "lat"), "lng", dbl(p, "lng"))));
                JsonArray results = new JsonArray();
                results.add(result);
                JsonObject out = ok(object("results", results));
                out.add("resultData", out.get("data"));
                return out;
            }
        }
        throw new Fail(201, "No place with id " + id);
    }

    private JsonObject reverse(Req r) {
        double lat = Double.parseDouble(r.need("lat")), lng = Double.parseDouble(r.need("lng"));
        // The nearest seed place is returned however far from the point it lies, with that
        // distance in metres, whereas a real reverse geocoder gives the address at the point
        // itself.
        JsonObject nearest = places().stream().min(Comparator.comparingDouble(p -> metres(lat, lng, dbl(p, "lat"), dbl(p, "lng"))))
                .orElseThrow(() -> new Fail(201, "No address found"));
        JsonObject data = prediction(nearest);
        data.addProperty("distance", Math.round(metres(lat, lng, dbl(nearest, "lat"), dbl(nearest, "lng"))));
        return ok(data);
    }

    /** A straight line through the points, as an encoded polyline, with its length in metres. */
    private JsonObject directions(Req r) {
        JsonElement points = r.json("points");
        if (!points.isJsonArray() || points.getAsJsonArray().size() < 2) throw new Fail(100, "Parameter missing: points");
        StringBuilder line = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        double distance = 0, prevLat = 0, prevLng = 0;
        int i = 0;
        for (JsonElement e : points.getAsJsonArray()) {
            double lat = dbl(e.getAsJsonObject(), "lat"), lng = dbl(e.getAsJsonObject(), "lng");
            // The length is the sum of great-circle legs between consecutive points on a sphere of
            // radius 6371 km, whereas a real directions service measures the route it finds along
            // roads.
            if (i++ > 0) distance += metres(prevLat, prevLng, lat, lng);
            long la = Math.round(lat * 1e5), ln = Math.round(lng * 1e5);
            encode(la - lastLat, line);
            encode(ln - lastLng, line);
            lastLat = la;
            lastLng = ln;
            prevLat = lat;
            prevLng = lng;
        }
        JsonArray paths = new JsonArray();
        paths.add(object("points", line.toString(), "distance", Math.round(distance)));
        return ok(object("paths", paths));
    }

    /** One value of the polyline encoding the app decodes (5 decimal places, zig-zag, 5-bit chunks). */
    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
