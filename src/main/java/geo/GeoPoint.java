/*
 * Holds a latitude and a longitude as boxed Float values that stay null until set. The getters and
 * setters read and write them with no range checks.
 */
package geo;

/**
 * A position: latitude and longitude in degrees.
 */
public class GeoPoint {
    private Float latitude;
    private Float longitude;

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }
}
