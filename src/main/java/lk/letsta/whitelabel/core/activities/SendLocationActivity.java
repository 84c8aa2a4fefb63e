/*
 * Lets the user return their current position to the calling activity as GeoJSON. onCreate checks
 * which location providers are enabled and then shows a locating dialog or a prompt that leads to
 * the location settings screen. After that it requests the map asynchronously. When the map is
 * ready and both location permissions are granted, the my-location layer is turned on, and each
 * fix cancels the dialog and zooms the camera there. Save puts a geojson extra into the result
 * with RESULT_OK and finishes; cancel, the home arrow and the back key leave through
 * onBackPressed.
 */
package lk.letsta.whitelabel.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.util.GeoJSONLib;

public class SendLocationActivity extends ActivityWithToolbar {

    /**
     * Created in onCreate but shown only when GPS and network are both enabled; the location
     * listener cancels it in every case.
     */
    private ProgressDialog progressDialog;

    private SupportMapFragment supportMapFragment;
    /**
     * Only mapReady sets this. It is null until the map is delivered, and both onResume and the
     * save handler check for that.
     */
    private GoogleMap googleMap;

    private GoogleMap.OnMyLocationChangeListener onMyLocationChangedListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            // The dialog is cancelled on every fix, even if it was never shown. The camera zooms
            // to level 15 on each new fix, so it follows the device as it moves.
            progressDialog.cancel();

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
        }
    };

    private OnMapReadyCallback mapReady = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            SendLocationActivity.this.googleMap = googleMap;

            // Both fine and coarse permissions must already be granted, and nothing here requests
            // them. Without them the location layer stays off, getMyLocation returns null and save
            // shows the no-position toast.
            if (ActivityCompat.checkSelfPermission(SendLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(SendLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                SendLocationActivity.this.googleMap.setMyLocationEnabled(true);
                SendLocationActivity.this.googleMap.setOnMyLocationChangeListener(SendLocationActivity.this.onMyLocationChangedListener);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.send_location);

        progressDialog = new ProgressDialog(this);

        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // This check runs only once per creation. Returning from the settings screen goes through
        // onResume, which does not repeat it.
        checkLocationServices();

        supportMapFragment.getMapAsync(mapReady);


        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(onCancelListener);

        View save = findViewById(R.id.save);
        save.setOnClickListener(onSaveListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (googleMap == null) {
            // Asks for the map again if it has not been delivered yet, for example after returning
            // from settings, so mapReady may run more than once.
            this.supportMapFragment.getMapAsync(this.mapReady);
        }
    }

    @Override
    protected void onDestroy() {
        // A locating dialog still showing would leak its window with this screen.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private void checkLocationServices() {
        // GPS and network both on shows the locating dialog, both off asks the user to enable
        // location services, and exactly one on asks for high accuracy.
        if (isHighAccuracyConfigured()) {
            this.showLocatingMessage();
        } else if (!isGPSEnabled() && !isNetworkLocalizationEnabled()) {
            this.showEnableLocationServices();
        } else {
            this.showEnableHighAccuracy();
        }
    }

    private boolean isHighAccuracyConfigured() {
        return isGPSEnabled() && isNetworkLocalizationEnabled();
    }

    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkLocalizationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showEnableLocationServices() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.title_location_services)
                .setMessage(R.string.enable_location_services)
                .setPositiveButton(R.string.enable_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent locationServicesIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(locationServicesIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining to enable any location source leaves the screen, since no fix
                        // can be acquired.
                        onBackPressed();
                    }
                });
        if(!isFinishing()) {
            dialogBuilder.show();
        }
    }

    private void showEnableHighAccuracy() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.title_high_accuracy)
                .setMessage(R.string.enable_high_accuracy)
                .setPositiveButton(R.string.enable_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent locationServicesIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(locationServicesIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Declining high accuracy only closes the dialog and keeps the map, because
                    // one provider is still enabled.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if(!isFinishing()) {
            dialogBuilder.show();
        }

    }

    private void showLocatingMessage() {
        this.progressDialog.setTitle(getString(R.string.getting_location));
        this.progressDialog.setMessage(getString(R.string.please_wait));

        if(!isFinishing()) {
            this.progressDialog.show();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_send_location;
    }

    private View.OnClickListener onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener onSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Uses the map's own my-location fix at the moment of the tap, not the point the
            // camera shows. A missing map or a missing fix shows a toast and keeps the screen
            // open.
            Location location = googleMap != null ? googleMap.getMyLocation() : null;
            if (location != null) {
                // The position is converted by GeoJSONLib.fromLatLng and returned under the key
                // geojson, which the caller reads from the result intent.
                intent.putExtra("geojson", GeoJSONLib.fromLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                setResult(RESULT_OK, intent);
                finish();
            } else{
                Toast.makeText(SendLocationActivity.this, R.string.no_position_acquired, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
