// Stand-in for Google Maps' CameraUpdate: a camera move, to a point and zoom or to fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera after this move on a map view of the given size in pixels; bounds are fitted with
     * 256 pixels per 360 degrees at zoom 0.
     */
    CameraPosition apply(int width, int height) {
        if (mBounds == null) return new CameraPosition(mTarget, mZoom);
        double lngSpan = mBounds.northeast.longitude - mBounds.southwest.longitude;
        double latSpan = mBounds.northeast.latitude - mBounds.southwest.latitude;
        double scale = Math.min((width - 2 * mPadding) / lngSpan, (height - 2 * mPadding) / latSpan) * 360 / 256;
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        return new CameraPosition(mBounds.getCenter(), Float.isNaN(zoom) ? 0 : zoom);
    }
}
