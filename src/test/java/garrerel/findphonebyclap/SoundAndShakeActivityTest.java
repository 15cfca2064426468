/*
 * Drives SoundAndShakeActivity under Robolectric with a fake microphone whose every sample equals
 * the level field, so each test picks a loudness and advances the main looper to let the listen
 * loop read it. The alarm's camera, player, saved volume and alarmOff flag are statics shared with
 * LighterActivity, so setUp resets them and SettingNewActivity.pos before each test. alarm()
 * chains a clap to the LighterActivity it opens, and assertStopped then checks that screen ended
 * every part of the alarm and restored the volume.
 */
package garrerel.findphonebyclap;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShakeActivityTest {

    private Application app;
    private AudioManager audio;
    /** Every sample the microphone gives from now on. */
    private short level;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 4, below the maximum, so full alarm volume is distinguishable
        // from the restored one and curvol can be checked as 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // These statics outlive each activity, so they are reset for every test; pos 2 makes a
        // clap play ring2.
        SoundAndShakeActivity.alarmOff = true;
        SoundAndShakeActivity.cam = null;
        SoundAndShakeActivity.mp = null;
        SettingNewActivity.pos = 2;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The fake microphone fills every requested sample with level and reports the whole
        // request as read, so a read's loudest sample is the magnitude of level.
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    private SoundAndShakeActivity listening() {
        // Granting both permissions before setup means onCreate requests nothing and starts the
        // recorder at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(SoundAndShakeActivity.class).setup().get();
    }

    private void hear(int sample) {
        level = (short) sample;
        // Advancing by LISTEN_DELAY lets the listen runnable read the new level at least once; it
        // reposts itself, so reading keeps repeating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SoundAndShakeActivity.LISTEN_DELAY));
    }

    /** A clap, and the alarm screen it opens, started as the app starts it. */
    private ActivityController<LighterActivity> alarm() {
        SoundAndShakeActivity activity = listening();
        hear(30000);
        // Robolectric only records the started intent, so the alarm screen is built from that same
        // intent.
        Intent lighter = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(LighterActivity.class, lighter).setup();
    }

    @Test
    public void launcherOpensListenerWhoseSettingsButtonOpensSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SoundAndShakeActivity.class.getName(), launch.getComponent().getClassName());

        SoundAndShakeActivity activity = Robolectric.buildActivity(SoundAndShakeActivity.class, launch).setup().get();
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForMissingPermissionsAndListensOnceGranted() {
        // Nothing is granted here, so onCreate requests both permissions in its loop order,
        // RECORD_AUDIO then CAMERA, and starts no recorder.
        SoundAndShakeActivity activity = Robolectric.buildActivity(SoundAndShakeActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A loud sample changes nothing yet: with no recorder, the listen runnable was never
        // posted.
        hear(30000);
        assertTrue(SoundAndShakeActivity.alarmOff);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The callback retries startListening, which now finds RECORD_AUDIO granted and begins
        // reading; its arguments are only handed to super.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        hear(30000);
        assertFalse(SoundAndShakeActivity.alarmOff);
    }

    @Test
    public void clapStartsFlashAndChosenSirenAtFullVolumeAndOpensAlarmScreen() {
        SoundAndShakeActivity activity = listening();
        // 30000 exceeds CLAP_LEVEL 20000, so the first read starts the alarm.
        hear(30000);

        assertFalse(SoundAndShakeActivity.alarmOff);
        assertTrue(shadowOf(SoundAndShakeActivity.cam).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, SoundAndShakeActivity.cam.getParameters().getFlashMode());
        assertTrue(SoundAndShakeActivity.mp.isPlaying());
        assertTrue(SoundAndShakeActivity.mp.isLooping());
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ring2),
                shadowOf(SoundAndShakeActivity.mp).getDataSource());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, SoundAndShakeActivity.curvol);
        assertEquals(LighterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the siren keeps the volume at its maximum
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Lowering the volume to 1 and waiting one second lets runnable2 run again and push it
        // back to the maximum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void quietSoundStartsNothing() {
        SoundAndShakeActivity activity = listening();
        // A sample exactly at CLAP_LEVEL fails the strict greater-than check, so 20000 starts
        // nothing.
        hear(SoundAndShakeActivity.CLAP_LEVEL);

        assertTrue(SoundAndShakeActivity.alarmOff);
        assertNull(SoundAndShakeActivity.cam);
        assertNull(SoundAndShakeActivity.mp);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clapDuringAlarmStartsNoSecondOne() {
        SoundAndShakeActivity activity = listening();
        hear(30000);
        Camera cam = SoundAndShakeActivity.cam;
        MediaPlayer mp = SoundAndShakeActivity.mp;
        // Drains the first clap's intent so the later null check sees only what the second clap
        // started.
        shadowOf(activity).getNextStartedActivity();

        // -30000 has magnitude 30000, loud enough for a clap, but alarmOff is now false, so the
        // same camera and player remain and no second screen opens.
        hear(-30000);
        assertSame(cam, SoundAndShakeActivity.cam);
        assertSame(mp, SoundAndShakeActivity.mp);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void foundButtonStopsAlarmRestoresVolumeAndCloses() {
        ActivityController<LighterActivity> lighter = alarm();
        Camera cam = SoundAndShakeActivity.cam;
        MediaPlayer mp = SoundAndShakeActivity.mp;

        lighter.get().found.performClick();
        assertTrue(lighter.get().isFinishing());
        assertStopped(cam, mp);

        lighter.destroy();
        // Destroying the alarm screen leaves alarmOff true, so its teardown does not re-arm
        // anything.
        assertTrue(SoundAndShakeActivity.alarmOff);
    }

    @Test
    public void backKeyStopsAlarmAndANewClapStartsAnother() {
        ActivityController<LighterActivity> lighter = alarm();
        Camera cam = SoundAndShakeActivity.cam;
        MediaPlayer mp = SoundAndShakeActivity.mp;

        lighter.get().onBackPressed();
        assertTrue(lighter.get().isFinishing());
        assertStopped(cam, mp);
        lighter.destroy();

        // The launcher was never destroyed and still listens, so with alarmOff true again a fresh
        // clap starts a new siren.
        hear(30000);
        assertFalse(SoundAndShakeActivity.alarmOff);
        assertTrue(SoundAndShakeActivity.mp.isPlaying());
    }

    private void assertStopped(Camera cam, MediaPlayer mp) {
        assertTrue(shadowOf(cam).isReleased());
        assertNull(SoundAndShakeActivity.cam);
        // END is the player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(SoundAndShakeActivity.mp);
        // 4 is the volume set in setUp and saved in curvol at the clap.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(SoundAndShakeActivity.alarmOff);
        // runnable2 is gone: the volume stays where it was restored
        level = 0;
        // With level 0 no clap can start a new alarm during these two seconds, so only a leftover
        // runnable2 could change the volume; it stays at 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
