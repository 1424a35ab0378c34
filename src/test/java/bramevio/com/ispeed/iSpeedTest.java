/*
 * Drives the iSpeed activity under Robolectric through its layouts, rating prompt, about dialog,
 * location permission, speed and distance readouts and GPS provider notices. Each test builds the
 * activity with start, which may grant fine location first. It then feeds simulated GPS fixes
 * through fix, which also advances the main looper so each fix is handled before the views are
 * read. The rating preference file is shared between activity instances built within one test,
 * which is how the prompt test checks what a second and third launch do.
 */
package bramevio.com.ispeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class iSpeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The LocationManager the activity registers with, so simulated fixes and provider switches
     * reach the activity's listeners.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The preference file the activity writes the rating choice to, read here to check what was
     * stored under linkInfo.
     */
    private final SharedPreferences ratingInfo = app.getSharedPreferences("ratingInfo", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The permission must be granted before setup runs the activity's lifecycle; a later grant
     * only takes effect after a pause and resume, as the GPS permission test shows.
     */
    private iSpeed start(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        iSpeed activity = Robolectric.buildActivity(iSpeed.class).setup().get();
        idle();
        return activity;
    }

    private void fix(double latitude, float metresPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setSpeed(metresPerSecond);
        // Fixes closer than the 1 ms that iSpeed asks for are dropped: each fix is a second on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to listeners registered for the GPS provider, and idleFor then
        // runs their callbacks on the main looper.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TextView view(iSpeed activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(iSpeed activity, int id) {
        return view(activity, id).getText().toString();
    }

    /**
     * Assumes the latest dialog is the rate prompt that start just showed; idle lets the click's
     * effects, such as a toast, stored preference or started intent, take place before the
     * asserts.
     */
    private static void clickRatePrompt(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void startsWithTheLayoutForEachScreenSize() {
        String[] screens = {"w320dp-h470dp", "w1280dp-h720dp-land", "w1366dp-h768dp-land", "w1920dp-h1080dp-land", "w2560dp-h1440dp-land", "w3840dp-h2160dp-land"};
        // Expected kmScale text sizes, paired by index with screens; the two largest screens share
        // 80.
        float[] speedTextSizes = {40, 48, 56, 64, 80, 80};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i]);
            iSpeed activity = start(false);
            // The screen string is the failure message, so a mismatch names the configuration.
            assertEquals(screens[i], speedTextSizes[i], view(activity, R.id.kmScale).getTextSize(), 0.01);
            assertEquals(Color.RED, view(activity, R.id.kmScale).getCurrentTextColor());
            assertEquals(Color.RED, view(activity, R.id.miloScale).getCurrentTextColor());
            for (int id : new int[]{R.id.tvKm, R.id.tvMax, R.id.tvSpeedStatus, R.id.tvMiles}) {
                assertNotNull(view(activity, id));
            }
            Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
            assertNotNull(bar.getMenu().findItem(R.id.about));
        }
    }

    @Test
    public void ratePromptAsksUntilYesStoresRatedAndOpensTheStore() {
        start(false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Declining must leave linkInfo unset, which is why the next launch asks again.
        clickRatePrompt(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Ok, you can rate us next time!", ShadowToast.getTextOfLatestToast());
        assertFalse(ratingInfo.contains("linkInfo"));

        iSpeed activity = start(false);
        // A new launch shows a fresh prompt, because nothing was stored by the refusal.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        clickRatePrompt(DialogInterface.BUTTON_POSITIVE);
        assertEquals("rated", ratingInfo.getString("linkInfo", ""));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ispeed", store.getDataString());

        // Counting shown dialogs across a third launch proves that once rated, no prompt appears.
        int shown = ShadowDialog.getShownDialogs().size();
        start(false);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aboutMenuItemShowsTheDeveloper() {
        iSpeed activity = start(false);
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Runs the about item as if chosen from the toolbar menu.
        bar.getMenu().performIdentifierAction(R.id.about, 0);
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About Developer", ((TextView) about.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Developer: Nova Apps\nEmail: developer@mail.example", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void gpsWaitsForThePermissionAndStartsOnTheNextResume() {
        ActivityController<iSpeed> controller = Robolectric.buildActivity(iSpeed.class).setup();
        // Without the grant, setup requests fine location with request code 10, and a fix is
        // ignored, leaving kmScale empty.
        assertEquals(10, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        fix(0, 10);
        assertEquals("", text(controller.get(), R.id.kmScale));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant alone is not enough; the pause and resume cycle is what starts location
        // updates.
        controller.pause().resume();
        fix(0, 10);
        // 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("36.0 Km/h", text(controller.get(), R.id.kmScale));

        // Paused, the activity gets no fixes; they start again on resume.
        controller.pause();
        fix(0, 20);
        assertEquals("36.0 Km/h", text(controller.get(), R.id.kmScale));
        controller.resume();
        fix(0, 20);
        assertEquals("72.0 Km/h", text(controller.get(), R.id.kmScale));
    }

    @Test
    public void speedShowsKmhMilesAndTheMaximumOfEarlierFixes() {
        iSpeed activity = start(true);
        fix(0, 10);
        assertEquals("36.0 Km/h", text(activity, R.id.kmScale));
        assertEquals("22.3 Miles/h", text(activity, R.id.miloScale));
        // The max line lags one fix: after the first fix at 36.0 it still reads 0.0, and after
        // 72.0 it shows 36.0, so it reflects fixes before the current one.
        assertEquals("Max: 0.0 Km/h, 0.0 Miles/h", text(activity, R.id.tvMax));
        fix(0, 20);
        assertEquals("72.0 Km/h", text(activity, R.id.kmScale));
        assertEquals("44.7 Miles/h", text(activity, R.id.miloScale));
        assertEquals("Max: 36.0 Km/h, 22.3 Miles/h", text(activity, R.id.tvMax));
    }

    @Test
    public void speedBandsAndTheirEdgesInKmh() {
        iSpeed activity = start(true);
        // Each row holds a speed in m/s, the expected label and the expected colour. In km/h: 11.1
        // is 39.96 (Low), 40/3.6 is 40 (Moderate), 65/3.6 is 65 (still Moderate), 18.1 is 65.16
        // (High), 100/3.6 is 100 (still High) and 27.8 is 100.08 (Very High). So 40 opens
        // Moderate, while 65 and 100 stay in the lower band.
        Object[][] bands = {
                {11.1f, "Speed: Low", Color.GRAY},
                {40 / 3.6f, "Speed: Moderate", Color.GREEN},
                {65 / 3.6f, "Speed: Moderate", Color.GREEN},
                {18.1f, "Speed: High", Color.BLUE},
                {100 / 3.6f, "Speed: High", Color.BLUE},
                {27.8f, "Speed: Very High", Color.RED},
        };
        for (Object[] band : bands) {
            // The speed comes out of the Object row boxed, hence the cast before it is passed as a
            // float.
            fix(0, (Float) band[0]);
            assertEquals(band[1], text(activity, R.id.tvSpeedStatus));
            assertEquals(band[2], view(activity, R.id.tvSpeedStatus).getCurrentTextColor());
        }

        // Zero speed falls in Low and shows 0.0 in both units.
        fix(0, 0);
        assertEquals("Speed: Low", text(activity, R.id.tvSpeedStatus));
        assertEquals("0.0 Km/h", text(activity, R.id.kmScale));
        assertEquals("0.0 Miles/h", text(activity, R.id.miloScale));
    }

    @Test
    public void tripDistanceSumsEachLegInKmAndMiles() {
        iSpeed activity = start(true);
        // Fixes only change latitude, so each 0.01° leg runs along a meridian and is about 1.11 km
        // (111.19 × 0.01). The first fix has no predecessor and adds no distance.
        fix(0, 10);
        fix(0.01, 10);
        assertEquals("1.111 Km", text(activity, R.id.tvKm));
        assertEquals("0.690 Miles", text(activity, R.id.tvMiles));
        fix(0.02, 10);
        assertEquals("2.223 Km", text(activity, R.id.tvKm));
        assertEquals("1.381 Miles", text(activity, R.id.tvMiles));

        // calcDistance takes latitude then longitude for each point and returns kilometres. One
        // degree of latitude gives 111.19, and one degree of longitude at 60° gives half that,
        // 55.60, because cos 60° = 0.5.
        assertEquals(111.19, activity.calcDistance(0, 0, 1, 0), 0.01);
        assertEquals(55.60, activity.calcDistance(60, 0, 60, 1), 0.01);
    }

    @Test
    public void providerNoticesWhenGpsIsSwitchedOffAndOn() {
        start(true);
        // Switching the provider off and on makes the activity toast each change; idle lets the
        // callback and toast run before the toast text is read.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("Sorry, GPS (location) is disabled.\nTurn on GPS (location) in your phone!", ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("GPS (location) has been enabled.", ShadowToast.getTextOfLatestToast());
    }
}
