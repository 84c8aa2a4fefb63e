package lk.letsta.whitelabel.models;

/**
 * A GeoJSON point as read by Gson: {"type":"point","coordinates":[lng,lat]}.
 */
public class GeoJSON {
    private String type;
    private double[] coordinates;

    public double[] getCoordinates() {
        return coordinates;
    }
}
