/*
 * Shows on a satellite map a polygon passed in the launching intent as a GeoJSON string under
 * "points". onCreate asks the map fragment for its map asynchronously; once it arrives, the points
 * are parsed and a one-shot camera-change listener draws the polygon and fits the camera to its
 * bounds. The home button closes the screen with a cancelled result.
 */
package lk.letsta.whitelabel.conversation_support;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.util.GeoJSONLib;

public class ViewPolygonActivity extends ActionBarActivity {

    private GoogleMap map;
    private static final String TAG = "ViewPolygonActivity";
    private ArrayList<LatLng> mLocationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_polygon);
        SupportMapFragment sup = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        sup.getMapAsync(mapReceived);
    }

    /**
     * Runs once the map is ready; map and mLocationList are only set here, and drawPolygon is only
     * reached through the listener installed here, so it never runs before both exist.
     */
    private OnMapReadyCallback mapReceived = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                String geoJson = getIntent().getStringExtra("points");

                mLocationList = GeoJSONLib.fromPolygonGeojson(geoJson);

                // draw on the first camera change so the camera can snap to the polygon bounds
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        drawPolygon();
                        // Removing the listener after the first change keeps later camera moves,
                        // including the one drawPolygon makes itself, from adding the polygon
                        // again.
                        map.setOnCameraChangeListener(null);
                    }
                });
            }
        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_polygon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home :
                // The up arrow leaves without a result, the same as cancelling.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void drawPolygon() {

        Log.d(TAG, "drawingPolygon for " + mLocationList.size() + " points");

        // An empty list draws nothing and leaves the camera where it is;
        // LatLngBounds.Builder.build throws when no point has been included.
        if (!mLocationList.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LatLng l : mLocationList) {
                builder.include(l);
            }

            PolygonOptions rectOptions = new PolygonOptions();
            rectOptions.addAll(mLocationList);
            rectOptions.strokeColor(Color.RED);
            rectOptions.fillColor(Color.BLUE);

            map.addPolygon(rectOptions);

            LatLngBounds bounds = builder.build();
            // Moves the camera so every point fits on screen, with 3 pixels of padding around the
            // bounds.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 3));
        }
    }
}
