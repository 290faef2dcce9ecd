package cyralix.servo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import geo.GeoPoint;

/**
 * The device's position, from Android's LocationManager (GPS and network), shared by all screens.
 */
public class LocationProvider implements LocationListener {
    private static LocationProvider instance;
    private LocationManager manager;
    private Location location;

    public static synchronized LocationProvider getInstance() {
        if (instance == null) instance = new LocationProvider();
        return instance;
    }

    /** The latest position heard, else the last one known to GPS or the network; null when none is known. */
    public Location getLocation() {
        if (location == null && manager != null) {
            try {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("Rou", "No last known location: " + e);
            }
        }
        return location;
    }

    /** getLocation() as a GeoPoint; null when no position is known. */
    public GeoPoint getGeoPoint() {
        Location current = getLocation();
        if (current == null) return null;
        GeoPoint point = new GeoPoint();
        point.setLatitude((float) current.getLatitude());
        point.setLongitude((float) current.getLongitude());
        return point;
    }

    /** Listens to the GPS and network providers (at most once a minute or every 10 m). */
    public void startLocationUpdates(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.getAllProviders().contains(provider))
                    manager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 10, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w("Rou", "Location updates not allowed: " + e);
            }
        }
    }

    public void stopLocationUpdates() {
        if (manager != null) manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
