/*
 * Converts map points to and from GeoJSON-like JSON strings, always writing each position as
 * longitude then latitude. A single point becomes a point object. A list becomes a Polygon whose
 * coordinates are a flat array of positions, and fromPolygonGeojson reads that same flat shape
 * back.
 */
package lk.letsta.whitelabel.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONLib
{
    public static String fromLatLng(LatLng mLocation) {
        JSONObject geo = new JSONObject();

        try
        {
            geo.put("type", "point");
            JSONArray coordinates = new JSONArray();
            // GeoJSON order puts longitude first, then latitude.
            coordinates.put(mLocation.longitude);
            coordinates.put(mLocation.latitude);
            geo.put("coordinates", coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geo.toString();
    }

    public static String fromLatLngList(ArrayList<LatLng> mLocationList) {
        JSONObject geo = new JSONObject();

        try
        {
            geo.put("type", "Polygon");
            JSONArray coordinates = new JSONArray();

            // Points keep list order; an empty list gives an empty coordinates array.
            for(LatLng location : mLocationList)
            {
                JSONArray jsonLoc = new JSONArray();
                jsonLoc.put(location.longitude);
                jsonLoc.put(location.latitude);

                coordinates.put(jsonLoc);

            }
            geo.put("coordinates", coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geo.toString();
    }

    public static ArrayList<LatLng> fromPolygonGeojson(String geojson) {

        ArrayList<LatLng> list = new ArrayList<LatLng>();

        try {

            JSONObject json = new JSONObject(geojson);
            JSONArray coordinates = json.getJSONArray("coordinates");

            for(int c=0;c<coordinates.length();c++)
            {
                JSONArray coor = coordinates.getJSONArray(c);
                // Each entry is read as [lng, lat], so [80.5, 7.25] becomes LatLng(7.25, 80.5).
                list.add(new LatLng(coor.getDouble(1), coor.getDouble(0)));
            }


        } catch (JSONException e) {
            // On bad input the list is returned as far as it was filled, and may be empty.
            e.printStackTrace();
        }
        return list;
    }

}
