// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: gets one location fix (with a place name) and reports it to a listener on the main thread; map URL and distance helpers.
package com.valtavel.hextools.Location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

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
    private final Handler main = new Handler(Looper.getMainLooper());

    /** For an activity that is itself the listener. */
    public HexLocationService(Activity activity) {
        this(activity, activity instanceof Listener ? (Listener) activity : null);
    }

    public HexLocationService(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Gets one fix and reports it (or the reason there is none) with this request code. Asks for no permission itself. */
    @SuppressLint("MissingPermission")
    public void requestLocation(int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            report(requestCode, HrLocation.error(HrLocation.NO_PERMISSION));
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (manager.getAllProviders().contains(p) && manager.isProviderEnabled(p)) providers.add(p);
        }
        if (providers.isEmpty()) {
            report(requestCode, HrLocation.error(HrLocation.GPS_OFF));
            return;
        }
        try {
            Location recent = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location l = manager.getAllProviders().contains(p) ? manager.getLastKnownLocation(p) : null;
                if (l != null && System.currentTimeMillis() - l.getTime() <= RECENT_FIX_MS && (recent == null || l.getTime() > recent.getTime()))
                    recent = l;
            }
            if (recent != null) {
                onFix(requestCode, recent);
                return;
            }
            OneFix oneFix = new OneFix(requestCode, manager);
            for (String p : providers)
                manager.requestLocationUpdates(p, 0, 0, oneFix, Looper.getMainLooper());
            main.postDelayed(oneFix::timeOut, FIX_TIMEOUT_MS);
        } catch (SecurityException e) {
            report(requestCode, HrLocation.error(HrLocation.NO_PERMISSION));
        }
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

    @SuppressWarnings("deprecation")
    private void onFix(int requestCode, Location location) {
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        if (mock) {
            report(requestCode, HrLocation.error(HrLocation.MOCK_LOCATION));
            return;
        }
        double lat = location.getLatitude(), lng = location.getLongitude();
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            String name = lat + "," + lng;
            try {
                if (Geocoder.isPresent()) {
                    List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
                    if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
                        name = found.get(0).getAddressLine(0);
                }
            } catch (Exception ignored) {
            }
            report(requestCode, new HrLocation(HrLocation.OK, lat, lng, name));
        }, "HexLocationService").start();
    }

    private void report(int requestCode, HrLocation location) {
        main.post(() -> {
            if (listener != null) listener.onLocationRecieved(requestCode, location);
        });
    }

    /** A map link for "latitude,longitude". */
    public static String getLocationUrl(String coordinates) {
        return "https://maps.google.com/?q=" + (coordinates == null ? "" : coordinates.replace(" ", ""));
    }

    /** "latitude,longitude" to {latitude, longitude}; throws when the text is not that. */
    public static double[] getLatLang(String coordinates) {
        String[] parts = coordinates.split(",");
        if (parts.length != 2) throw new IllegalArgumentException("Not \"lat,lng\": " + coordinates);
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Distance in km between two {latitude, longitude} points. */
    public static double calculateDistance(double[] from, double[] to) {
        float[] meters = new float[1];
        Location.distanceBetween(from[0], from[1], to[0], to[1], meters);
        return meters[0] / 1000.0;
    }
}
