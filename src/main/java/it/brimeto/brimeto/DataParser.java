/*
 * Walks the routes, legs and steps of a Directions JSON reply and decodes each step's encoded
 * polyline. The points of all steps are appended to their route's path, so each route yields one
 * flat list of string lat/lng maps.
 */
package it.brimeto.brimeto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Turns a Directions reply into one list of {"lat","lng"} points per route. */
public class DataParser {

    /**
     * Any missing key or bad value throws inside the loops, and the whole result becomes an empty
     * list rather than a partial one.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                List<HashMap<String, String>> path = new ArrayList<>();
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        decodePoly(jSteps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
                    }
                }
                routes.add(path);
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
        return routes;
    }

    /** Google's encoded polyline algorithm: zig-zag deltas of 1e-5 degrees in 5-bit chunks. */
    private static void decodePoly(String encoded, List<HashMap<String, String>> path) {
        int index = 0;
        int[] latLng = new int[2];
        // Each point is two varints, latitude then longitude. Each is a delta added to the
        // previous value, and latLng carries the running totals from one point to the next.
        while (index < encoded.length()) {
            for (int c = 0; c < 2; c++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character carries 63 plus a 5-bit chunk, with 0x20 set on every chunk
                    // except the last. For example, '?' (63) gives 0, so no change; 'A' (65) gives
                    // result 2, which is even, so +1; '@' (64) gives 1, which is odd, so ~0 = -1.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                latLng[c] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            HashMap<String, String> point = new HashMap<>();
            // Dividing the integer sum by 1E5 gives degrees, so 3850000 becomes 38.5.
            point.put("lat", String.valueOf(latLng[0] / 1E5));
            point.put("lng", String.valueOf(latLng[1] / 1E5));
            path.add(point);
        }
    }
}
