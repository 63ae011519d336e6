/*
 * Robolectric tests drive MainActivity through its real layout, with a MediaRecorder shadow
 * supplying the microphone level and stub ad classes in place of the ad SDK. Counter's statics,
 * the shared interstitial and the mic level are reset before each test, because statics outlive
 * any one activity in the test JVM. Helpers start activities, press the measure button, advance
 * the main looper's clock and register a store that resolves the market intent.
 */
package com.lt.laserwindmetersimulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Mic.class)
public class MainActivityTest {

    /** The microphone: MediaRecorder.getMaxAmplitude() answers amp. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Static so a test can change the level while the activity is recording; every call
         * returns it unchanged until the test sets it again.
         */
        static int amp;

        @Implementation
        protected int getMaxAmplitude() {
            return amp;
        }
    }

    @Before
    public void reset() {
        Counter.vilo = 0;
        Counter.unit = 0;
        Counter.counter = 0;
        Counter.adNotAgain = false;
        Counter.fromFrame = false;
        InterstitialHandler.mInterstitialAd = null;
        Mic.amp = 0;
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private MainActivity startWithMic() {
        // Granting before setup means the activity starts already holding the microphone
        // permission, whereas start() alone leads it to request one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return start();
    }

    private static String reading(Activity a) {
        return ((TextView) a.findViewById(R.id.textView)).getText().toString();
    }

    private static void touch(Activity a, int action) {
        // Zero times and position; dispatching straight to the view reaches its touch listener
        // without hit-testing a window.
        a.findViewById(R.id.measureb).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void release(Activity a) {
        touch(a, MotionEvent.ACTION_DOWN);
        touch(a, MotionEvent.ACTION_UP);
    }

    private static void tick(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void canOpenMarket(Activity a) {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        // Any name works; the entry only has to match the exact market URI for this package so
        // resolveActivity stops returning null.
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.lt.laserwindmetersimulator")), store);
    }

    private static void assertMarketOpened(Activity a) {
        // getNextStartedActivity removes the intent it returns, so later null checks see only
        // activities started after this one.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.lt.laserwindmetersimulator", next.getDataString());
    }

    private static void assertInfoAlert(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        assertEquals(a.getString(R.string.app_info1title),
                ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void startShowsLastReadingAndAsksForMicrophone() {
        Counter.vilo = 3.14159f;
        MainActivity a = start();
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals("Ad", ((TextView) a.findViewById(R.id.adView)).getText().toString());
        assertEquals("3.14\nm/s", reading(a));
        assertEquals(Typeface.createFromAsset(a.getAssets(), "fonts/digit.ttf"),
                ((TextView) a.findViewById(R.id.textView)).getTypeface());
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Request code 102 with a grant makes the activity finish and start a new copy of itself.
        a.onRequestPermissionsResult(102, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void holdingMeasureShowsSpeedFromMicrophoneLevel() {
        Mic.amp = 1000; // 60 dB
        MainActivity a = startWithMic();
        // Five seconds of a loud mic with no press still leaves 0.0, so the reading only follows
        // the mic while the button is held.
        tick(5000);
        assertEquals("0.0\nm/s", reading(a));

        touch(a, MotionEvent.ACTION_DOWN);
        tick(5000);
        assertEquals("1.26\nm/s", reading(a));
        touch(a, MotionEvent.ACTION_UP);
        Vibrator v = (Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(v).getMilliseconds());

        // While released, a louder mic leaves the shown value at 1.26; a quick tap and 200 ms are
        // enough to show the new level's 1.95.
        Mic.amp = 2000;
        tick(5000);
        assertEquals("1.26\nm/s", reading(a));
        release(a);
        tick(200);
        assertEquals("1.95\nm/s", reading(a));

        Mic.amp = 0; // long silence: the moving average falls below 1, then to 0
        touch(a, MotionEvent.ACTION_DOWN);
        tick(200000);
        assertEquals("0.0\nm/s", reading(a));
    }

    @Test
    public void releasesRunTheInterstitialCountDown() {
        MainActivity a = start();
        // The interstitial is loaded after the first release, so start or that release created the
        // shared handler that reset() cleared.
        release(a);
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());

        // From 1, a release counts down to 0 and leaves the ready ad unshown.
        Counter.counter = 1;
        release(a);
        assertEquals(0, Counter.counter);
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());

        // At 0 a release shows the ad, which the stub marks as used up, and sets adNotAgain; the
        // next release finds an ad loaded again while the flag stays set.
        release(a);
        assertFalse(InterstitialHandler.mInterstitialAd.isLoaded());
        assertTrue(Counter.adNotAgain);

        release(a);
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());
        assertTrue(Counter.adNotAgain);

        // From 5, a release clears adNotAgain and leaves a count somewhere in 0 to 2, so only the
        // range is checked.
        Counter.counter = 5;
        release(a);
        assertFalse(Counter.adNotAgain);
        assertTrue(Counter.counter >= 0 && Counter.counter <= 2);

        Counter.counter = 1;
        // fromFrame makes one release skip the count-down and clears the flag; the release after
        // it counts down as usual.
        Counter.fromFrame = true;
        release(a);
        assertEquals(1, Counter.counter);
        assertFalse(Counter.fromFrame);
        release(a);
        assertEquals(0, Counter.counter);
    }

    @Test
    public void changeUnitCyclesAndRestartShowsSameReading() {
        // 10 m/s traces to 22.37 mph (times 2.23694), 36.0 km/h (times 3.6) and back to 10.0 m/s
        // as clicks move the unit from 0 to 1 to 2 and back to 0.
        Counter.vilo = 10;
        MainActivity a = start();
        String[] shown = {"22.37\nmph", "36.0\nkm/h", "10.0\nm/s"};
        for (String expected : shown) {
            a.findViewById(R.id.unit).performClick();
            assertTrue(a.isFinishing());
            // Each click finishes the activity; building a new one from the intent it started
            // shows the reading carries over through Counter's statics.
            a = start(shadowOf(a).getNextStartedActivity());
            assertEquals(expected, reading(a));
        }
    }

    @Test
    public void rateOpensMarketWhenSomethingCanThenInfoAlert() {
        MainActivity a = startWithMic();
        a.findViewById(R.id.rate).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        canOpenMarket(a);
        a.findViewById(R.id.rate).performClick();
        assertMarketOpened(a);

        // commit() writes synchronously, so the click already sees LAUNCHES at 1 and shows the
        // info alert instead of opening the store.
        a.getSharedPreferences("RATER", 0).edit().putInt("LAUNCHES", 1).commit();
        a.findViewById(R.id.rate).performClick();
        assertInfoAlert(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void rateDialogShowsOnceThenInfoAlert() {
        MainActivity a = startWithMic();
        canOpenMarket(a);
        // The first review press stores LAUNCHES 1 in the RATER preferences and shows the rate
        // prompt; with that value set, the second press gives the info alert.
        a.findViewById(R.id.review).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CustomDialog && d.isShowing());
        assertEquals(1, a.getSharedPreferences("RATER", 0).getInt("LAUNCHES", 0));

        d.findViewById(R.id.rate_now).performClick();
        assertMarketOpened(a);
        assertFalse(d.isShowing());

        a.findViewById(R.id.review).performClick();
        assertInfoAlert(a);
    }
}
