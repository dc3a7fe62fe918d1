// Stand-in for Google Play services maps (not served, cannot run here): a style read from a raw
// resource, which must hold a JSON array of style rules.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    public final JSONArray rules;

    public MapStyleOptions(String json) throws JSONException {
        // Throws on bad JSON here; the real one leaves that to setMapStyle.
        rules = new JSONArray(json);
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new MapStyleOptions(s.hasNext() ? s.next() : "");
        } catch (java.io.IOException | JSONException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }
}
