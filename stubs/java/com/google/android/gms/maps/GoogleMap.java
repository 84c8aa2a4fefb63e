// Stand-in for Google Maps' GoogleMap: no tiles are drawn; it keeps the map type, camera and polygons
// for anyone to read, reports camera changes after the move (on the main looper), and its
// my-location layer follows the device's LocationManager (GPS and network).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LocationManager mLocationManager;
    private final SupportMapFragment mFragment;
    private final List<PolygonOptions> mPolygons = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener mCameraListener;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private OnMyLocationChangeListener mMyLocationListener;
    private final LocationListener mFixes = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            if (mMyLocationListener != null) mMyLocationListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context, SupportMapFragment fragment) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mFragment = fragment;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        View view = mFragment.getView();
        mCamera = update.apply(view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
        notifyCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    /** Tells the camera listener, if any when the main looper gets to it, where the camera is. */
    void notifyCameraChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) mCameraListener.onCameraChange(mCamera);
            }
        });
    }

    public void addPolygon(PolygonOptions options) {
        mPolygons.add(options);
    }

    /** The polygons drawn so far (a stand-in accessor: the real map draws them on screen). */
    public List<PolygonOptions> getPolygons() {
        return mPolygons;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mLocationManager.removeUpdates(mFixes);
        if (enabled) {
            for (String provider : providers()) {
                mLocationManager.requestLocationUpdates(provider, 0L, 0f, mFixes, Looper.getMainLooper());
            }
        }
    }

    /** The latest fix of the my-location layer, else the last known GPS then network one; null when the layer is off. */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) return null;
        for (String provider : providers()) {
            if (mMyLocation == null) mMyLocation = mLocationManager.getLastKnownLocation(provider);
        }
        return mMyLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationListener = listener;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.getAllProviders().contains(provider)) providers.add(provider);
        }
        return providers;
    }
}
