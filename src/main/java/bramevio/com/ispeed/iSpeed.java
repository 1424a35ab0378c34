/*
 * Shows the device's GPS speed in km/h and miles/h, the highest speed seen, a coloured speed band
 * and the distance covered since the activity was created. onCreate picks a layout from the
 * screen's pixel size, binds the text views and may show a rate prompt. onResume checks the fine
 * location permission and registers this activity for GPS updates, and onPause removes them. Each
 * fix reaches onLocationChanged, which updates the speed texts, the maximum, the band and, through
 * calcDistance, the running total, all kept in fields shared across fixes.
 */
package bramevio.com.ispeed;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class iSpeed extends AppCompatActivity implements LocationListener {
    private LocationManager locationManager;

    /**
     * The last two fixes in degrees; onLocationChanged writes them in turn, so either pair may
     * hold the newer point.
     */
    private double myLat1;
    private double myLon1;
    private double myLat2;
    private double myLon2;

    /**
     * Latest speed in km/h, converted from the fix's metres per second.
     */
    private double curSpeed;
    /**
     * Running distance in km, summed from legs between consecutive fixes; it starts at 0 and
     * nothing here resets it.
     */
    private double totalDistance;
    /**
     * Mean Earth radius in km, which makes calcDistance return km.
     */
    private double earthRadius = 6371.0;

    /**
     * flagSwitch says which point slot the next fix fills (false means point 1); flagInit turns
     * true once both slots hold a fix, so the very first fix adds no leg.
     */
    private boolean flagInit = false;
    private boolean flagSwitch = false;

    private TextView kmDisplay;
    private TextView miloDisplay;
    private TextView showKm;
    private TextView showMax;
    private TextView showSpeedStatus;
    private TextView showMiles;

    /**
     * Highest km/h seen in this activity instance, kept only in memory.
     */
    private double speedMax = 0.0;

    private SharedPreferences.Editor sharedPrefsEditor;
    /**
     * Backed by the private "ratingInfo" file; the key "linkInfo" holding "rated" stops the rate
     * prompt.
     */
    private SharedPreferences sharedPreferences;

    private AlertDialog.Builder alertDialog;

    private WindowManager windowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Choose layout by screen resolution
        if (width > 800 && height > 480) {
            if (width <= 800 && height <= 480 || width > 1280 && height > 720) {
                if (width <= 1280 && height <= 720 || width > 1280 && height > 768) {
                    if (width <= 1280 && height <= 768 || width > 1920 && height > 1080) {
                        if (width > 1920 || height > 1080) {
                            setContentView(R.layout.xxxhdpi);
                        }
                    } else {
                        setContentView(R.layout.xxhdpi);
                    }
                } else {
                    setContentView(R.layout.xhdpi_large);
                }
            } else {
                setContentView(R.layout.xhdpi_small);
            }
        } else {
            setContentView(R.layout.hdpi);
        }

        alertDialog = new AlertDialog.Builder(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // These ids must exist in whichever layout was set above, since onLocationChanged writes
        // to all six views.
        kmDisplay = findViewById(R.id.kmScale);
        miloDisplay = findViewById(R.id.miloScale);
        showKm = findViewById(R.id.tvKm);
        showMax = findViewById(R.id.tvMax);
        showSpeedStatus = findViewById(R.id.tvSpeedStatus);
        showMiles = findViewById(R.id.tvMiles);

        kmDisplay.setTextColor(Color.RED);
        miloDisplay.setTextColor(Color.RED);

        sharedPreferences = getSharedPreferences("ratingInfo", Context.MODE_PRIVATE);
        sharedPrefsEditor = sharedPreferences.edit();

        // The prompt appears on each onCreate until the positive button has stored "rated"; "No,
        // thanks" only shows a toast, so the question returns next time.
        if (!sharedPreferences.getString("linkInfo", "").equals("rated")) {
            alertDialog.setTitle("Rate Us!")
                    .setMessage("Would you like to rate us?")
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(iSpeed.this, "Ok, you can rate us next time!", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setPositiveButton("Yes, sure", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sharedPrefsEditor.putString("linkInfo", "rated");
                            // commit writes synchronously, so the flag is saved before the link
                            // opens in another activity.
                            sharedPrefsEditor.commit();
                            String appUrl = "https://play.google.com/store/apps/details?id=com.example.ispeed";
                            Intent appUrlIntent = new Intent(Intent.ACTION_VIEW);
                            appUrlIntent.setData(Uri.parse(appUrl));
                            startActivity(appUrlIntent);
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens this dialog, from a builder of its own so that no rate prompt button
        // comes with it.
        new AlertDialog.Builder(this).setTitle("About Developer")
                .setMessage("Developer: Nova Apps\nEmail: developer@mail.example")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // An empty listener is enough, as an AlertDialog button closes the dialog when
                    // clicked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

        // Returning true marks the selection as handled.
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // getSpeed is in metres per second; times 3600 over 1000 gives km/h, so 10 m/s becomes 36
        // km/h.
        curSpeed = (location.getSpeed() * 3600 / 1000);
        try {
            // "%.4s" keeps at most four characters and truncates rather than rounds, so 12.3456
            // shows as "12.3" and a standing fix as "0.0".
            kmDisplay.setText(String.format("%.4s", curSpeed) + " Km/h");
            // 0.62137 converts km to miles, so 36 km/h gives 22.36932, shown as "22.3" Miles/h.
            miloDisplay.setText(String.format("%.4s", curSpeed * 0.62137) + " Miles/h");
            // The maximum shown is the one from before this fix is compared below, so a new peak
            // appears from the next fix on.
            showMax.setText("Max: " + String.format("%.4s", speedMax) + " Km/h" + ", " + String.format("%.4s", speedMax * 0.62137) + " Miles/h");
        } catch (Exception e) {
        }

        if (curSpeed > speedMax) {
            speedMax = curSpeed;
        }

        // Bands in km/h: below 40 Low, 40 to 65 Moderate, above 65 up to 100 High, above 100 Very
        // High; 65.0 is Moderate and 65.1 is High.
        if (curSpeed < 40) {
            showSpeedStatus.setText("Speed: Low");
            showSpeedStatus.setTextColor(Color.GRAY);
        } else if (curSpeed >= 40 && curSpeed <= 65) {
            showSpeedStatus.setText("Speed: Moderate");
            showSpeedStatus.setTextColor(Color.GREEN);
        } else if (curSpeed > 65 && curSpeed <= 100) {
            showSpeedStatus.setText("Speed: High");
            showSpeedStatus.setTextColor(Color.BLUE);
        } else {
            showSpeedStatus.setText("Speed: Very High");
            showSpeedStatus.setTextColor(Color.RED);
        }

        // Fixes are stored alternately as point 1 and point 2; each new fix adds the leg to the other point
        if (!flagSwitch) {
            // Traced: fix A fills point 1 and adds nothing; fix B fills point 2 and adds A to B;
            // fix C overwrites point 1 and adds B to C; fix D overwrites point 2 and adds C to D.
            // So each fix after the first adds exactly one leg from the previous fix.
            myLat1 = location.getLatitude();
            myLon1 = location.getLongitude();
            flagSwitch = true;
            if (flagInit) {
                totalDistance += calcDistance(myLat1, myLon1, myLat2, myLon2);
            }
        } else if (flagSwitch) {
            myLat2 = location.getLatitude();
            myLon2 = location.getLongitude();
            totalDistance += calcDistance(myLat1, myLon1, myLat2, myLon2);
            flagSwitch = false;
            flagInit = true;
        }
        try {
            // At most five characters are kept here, so 1.23456 km shows as "1.234".
            showKm.setText(String.format("%.5s", totalDistance) + " Km");
            // Miles are derived from the km total at display time, not summed separately.
            showMiles.setText(String.format("%.5s", totalDistance * 0.62137) + " Miles");
        } catch (Exception e) {
        }

    }

    // Haversine distance in km
    public double calcDistance(double la1, double lo1, double la2, double lo2) {
        // Inputs are in degrees; a is the haversine of the central angle and c that angle in
        // radians. Example: from latitude 0 to 1 at equal longitude, a is about 7.615e-5, c about
        // 0.017453 and the result about 111.19 km.
        double dLat = Math.toRadians(la2 - la1);
        double dLon = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(dLat / 2), 2) +
                Math.pow(Math.sin(dLon / 2), 2) * Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2));
        double c = 2 * Math.asin(Math.sqrt(a));
        double distance = earthRadius * c;

        return distance;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Called while this activity is registered for updates; it and onProviderDisabled only show a
     * toast and leave the tracking state as it is.
     */
    @Override
    public void onProviderEnabled(String s) {
        Toast.makeText(this, "GPS (location) has been enabled.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(this, "Sorry, GPS (location) is disabled.\nTurn on GPS (location) in your phone!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission no updates are registered in this call; below Android M nothing
        // is requested either, so no fixes arrive. The request code 10 identifies this request in
        // the permission result.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        } else {
            // A minimum time of 1 ms and a distance of 0 ask for every fix the GPS provider
            // delivers. The points are kept across pause and resume, so the first fix after
            // resuming adds one straight leg from the last fix before the pause.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1L, 0.0F, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The updates start again in onResume.
        locationManager.removeUpdates(this);
    }
}
