// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: gets one location fix (with a place name) and reports it to a listener on the main thread; map URL and distance helpers.
package com.valtavel.hextools.Location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HexLocationService {

    public interface Listener {
        void onLocationRecieved(int requestCode, HrLocation hrLocation);
    }

    private static final long FIX_TIMEOUT_MS = 20_000;
    private static final long RECENT_FIX_MS = 2 * 60_000;

    private final Activity activity;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** For an activity that is itself the listener. */
    public HexLocationService(Activity activity) {
        this(activity, (Listener) activity);
    }

    public HexLocationService(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Gets one fix and reports it (or the reason there is none) with this request code. The callers hold the location permission. */
    @SuppressLint("MissingPermission")
    public void requestLocation(int requestCode) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (manager.isProviderEnabled(provider)) providers.add(provider);
        if (providers.isEmpty()) {
            report(requestCode, HrLocation.error(HrLocation.GPS_OFF));
            return;
        }
        Location recent = null;
        for (String provider : providers) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && System.currentTimeMillis() - last.getTime() <= RECENT_FIX_MS && (recent == null || last.getTime() > recent.getTime()))
                recent = last;
        }
        if (recent != null) {
            onFix(requestCode, recent);
            return;
        }
        OneFix oneFix = new OneFix(requestCode, manager);
        for (String provider : providers)
            manager.requestLocationUpdates(provider, 0, 0, oneFix, Looper.getMainLooper());
        mainHandler.postDelayed(oneFix::timeOut, FIX_TIMEOUT_MS);
    }

    /** Takes the first fix from any provider, or reports "no fix" after the timeout. */
    private class OneFix implements LocationListener {
        final int requestCode;
        final LocationManager manager;
        boolean done;

        OneFix(int requestCode, LocationManager manager) {
            this.requestCode = requestCode;
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (done) return;
            done = true;
            manager.removeUpdates(this);
            onFix(requestCode, location);
        }

        void timeOut() {
            if (done) return;
            done = true;
            manager.removeUpdates(this);
            report(requestCode, HrLocation.error(HrLocation.NO_FIX));
        }
    }

    private void onFix(int requestCode, Location location) {
        if (location.isMock()) {
            report(requestCode, HrLocation.error(HrLocation.MOCK_LOCATION));
            return;
        }
        double lat = location.getLatitude(), lng = location.getLongitude();
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            String name = lat + "," + lng;
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
                if (!found.isEmpty()) name = found.get(0).getAddressLine(0);
            } catch (Exception ignored) {
            }
            report(requestCode, new HrLocation(HrLocation.OK, lat, lng, name));
        }, "HexLocationService").start();
    }

    private void report(int requestCode, HrLocation location) {
        mainHandler.post(() -> listener.onLocationRecieved(requestCode, location));
    }

    /** A map link for "latitude,longitude". */
    public static String getLocationUrl(String coordinates) {
        return "https://maps.google.com/?q=" + coordinates;
    }

    /** "latitude,longitude" to {latitude, longitude}; throws when the text is not that. */
    public static double[] getLatLang(String coordinates) {
        String[] parts = coordinates.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Distance in km between two {latitude, longitude} points. */
    public static double calculateDistance(double[] from, double[] to) {
        float[] meters = new float[1];
        Location.distanceBetween(from[0], from[1], to[0], to[1], meters);
        return meters[0] / 1000.0;
    }
}
