/*
 * Exercises SettingNewActivity under Robolectric: its checkboxes against the default shared
 * preferences, the ringtone spinner, the on/off test alarm with its torch and player, the back
 * arrow and isOnline. Each test builds a fresh, fully set-up activity through open(), after setUp
 * has pinned the static spinner position and shadowed media playback and flash support, so results
 * do not depend on an earlier test.
 */
package garrerel.findphonebyclap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingNewActivityTest {

    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // pos is static, so it is reset here; starting at 0 lets the flash-off test expect the
        // siren1 source and lets the spinner test see it change to 3.
        SettingNewActivity.pos = 0;
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play whichever file the activity picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reports a camera flash, the feature the launcher's alarm checks before turning on the
        // torch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private SettingNewActivity open() {
        return Robolectric.buildActivity(SettingNewActivity.class).setup().get();
    }

    @Test
    public void checkboxesOpenWithStoredChoiceAndStoreTaps() {
        // Only siren gets a stored value; flash has none, so its box opening ticked shows an
        // absent key reads as ticked.
        pref.edit().putBoolean("siren", false).commit();
        SettingNewActivity activity = open();
        assertTrue(activity.flashlight_check.isChecked());
        assertFalse(activity.siren_check.isChecked());

        activity.flashlight_check.performClick();
        activity.siren_check.performClick();
        // Each getBoolean default is the opposite of the expected value, so these pass only if the
        // taps wrote the keys: flash from true to false, siren from false to true.
        assertFalse(pref.getBoolean("flash", true));
        assertTrue(pref.getBoolean("siren", false));
    }

    @Test
    public void spinnerShowsRingtonesAndSelectsOne() {
        SettingNewActivity activity = open();
        // Eight rows; index 7 is the last and is labelled Ring_8, one above its index.
        assertEquals(8, activity.spinner1.getCount());
        TextView row = (TextView) activity.spinner1.getAdapter().getView(7, null, activity.spinner1);
        assertEquals("Ring_8", row.getText().toString());

        activity.spinner1.setSelection(3);
        // The spinner delivers its selection callback through the main looper, so it is idled
        // before checking; selecting 3 gives pos 3 and the toast select_3.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(3, SettingNewActivity.pos);
        assertEquals("select_3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testAlarmStartsAndStopsTorchAndChosenRingtone() {
        SettingNewActivity activity = open();
        activity.spinner1.setSelection(3);
        shadowOf(activity.getMainLooper()).idle();

        activity.onoff.performClick();
        // Kept in a local because the second click sets activity.cam back to null, yet this
        // camera's released state must still be checked.
        Camera cam = activity.cam;
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(activity.mp.isPlaying());
        assertTrue(activity.mp.isLooping());
        // Spinner index 3 maps to the raw resource ring3, read through an android.resource URI
        // built from the package name and resource id.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ring3),
                shadowOf(activity.mp).getDataSource());
        assertEquals(R.drawable.on, shadowOf(activity.onoff.getBackground()).getCreatedFromResId());

        activity.onoff.performClick();
        assertTrue(shadowOf(cam).isReleased());
        assertNull(activity.cam);
        assertNull(activity.mp);
        assertEquals(R.drawable.off, shadowOf(activity.onoff.getBackground()).getCreatedFromResId());
    }

    @Test
    public void testAlarmWithFlashOffOpensNoCamera() {
        pref.edit().putBoolean("flash", false).commit();
        SettingNewActivity activity = open();

        activity.onoff.performClick();
        assertNull(activity.cam);
        // With pos left at 0 from setUp, the source is siren1 rather than a ring file.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren1),
                shadowOf(activity.mp).getDataSource());

        activity.onoff.performClick();
        assertNull(activity.mp);
    }

    @Test
    public void testAlarmStopsBothPartsAfterTheirBoxesAreUnticked() {
        SettingNewActivity activity = open();
        activity.onoff.performClick();
        Camera cam = activity.cam;
        // Unticking both boxes mid-alarm must not stop the second click from ending the torch and
        // player already started.
        activity.flashlight_check.performClick();
        activity.siren_check.performClick();

        activity.onoff.performClick();
        assertTrue(shadowOf(cam).isReleased());
        assertNull(activity.mp);
    }

    @Test
    public void backArrowClosesTheScreenAndStopsTheTestAlarm() {
        ActivityController<SettingNewActivity> controller = Robolectric.buildActivity(SettingNewActivity.class).setup();
        SettingNewActivity activity = controller.get();
        activity.onoff.performClick();
        Camera cam = activity.cam;

        activity.iv_back.performClick();
        assertTrue(activity.isFinishing());
        // Finishing only marks the activity; the controller then drives pause, stop and destroy so
        // the teardown that releases the camera actually runs.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
        assertNull(activity.mp);
    }

    @Test
    public void isOnlineCountsConnectingAndNotNoNetwork() {
        SettingNewActivity activity = open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network still CONNECTING must already count as online, while no active network
        // at all makes isOnline false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(activity.isOnline());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(activity.isOnline());
    }
}
