package garrerel.findphonebyclap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen. It listens to the microphone until it is destroyed, and a clap starts the
 * alarm (flash and siren) and opens LighterActivity, which stops it.
 */
public class SoundAndShakeActivity extends AppCompatActivity {

    /**
     * True while no alarm runs; false from a clap until LighterActivity stops the alarm.
     */
    static boolean alarmOff = true;
    /**
     * Torch camera of the running alarm, or null; static so LighterActivity, a separate screen,
     * can stop and clear it.
     */
    static Camera cam;
    static MediaPlayer mp;
    /**
     * Music volume from before the alarm, restored when it stops.
     */
    static int curvol;
    static Handler handler2;
    /**
     * Keeps the music volume at its maximum every second while the siren plays.
     */
    static Runnable runnable2;

    /**
     * A read whose loudest sample passes this is a clap.
     */
    static final int CLAP_LEVEL = 20000;
    static final int SAMPLE_RATE = 8000;
    static final int LISTEN_DELAY = 100;

    SharedPreferences pref;
    AudioManager manager;
    AudioRecord recorder;
    short[] buffer;
    Handler handler;

    private final Runnable listen = new Runnable() {
        @Override
        public void run() {
            // Non-blocking, so the main thread never waits on the microphone; a read may return
            // fewer samples than asked, and a count of 0 or below skips the loop and leaves
            // loudest at 0.
            int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            int loudest = 0;
            for (int i = 0; i < read; i++) {
                // abs of a short is taken as an int, so -32768 becomes 32768 without overflow, and
                // negative peaks count like positive ones.
                loudest = Math.max(loudest, Math.abs(buffer[i]));
            }
            // Strictly above the level; the alarmOff check keeps a clap during an alarm from
            // starting a second one.
            if (loudest > CLAP_LEVEL && alarmOff) {
                startAlarm();
            }
            // Reposts itself every 100 ms until onDestroy removes it.
            handler.postDelayed(this, LISTEN_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_and_shake);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SoundAndShakeActivity.this, SettingNewActivity.class));
            }
        });

        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
        // Runs even while the request is pending; without RECORD_AUDIO it returns, and the result
        // callback tries again.
        startListening();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the result was; startListening checks the grant itself.
        startListening();
    }

    /**
     * Starts reading the microphone once RECORD_AUDIO is granted; later calls do nothing.
     */
    private void startListening() {
        if (recorder != null || ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        buffer = new short[size];
        recorder.startRecording();
        handler.post(listen);
    }

    /**
     * Starts the flash and siren that LighterActivity stops, then opens it.
     */
    private void startAlarm() {
        if (pref.getBoolean("flash", true)) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                try {
                    cam = SettingNewActivity.torchOn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (pref.getBoolean("siren", true)) {
            try {
                // Read before the siren raises it, so the volume restored later is the user's, not
                // the maximum.
                curvol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mp = SettingNewActivity.playRingtone(getApplicationContext());
                // made for each alarm, so a recreated screen cannot orphan the one LighterActivity removes
                handler2 = new Handler();
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        handler2.postDelayed(this, 1000);
                    }
                };
                // The first run raises the volume at once and schedules the next one a second
                // later.
                runnable2.run();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Set whether or not flash or siren started, so only LighterActivity sets it back to true.
        alarmOff = false;
        startActivity(new Intent(this, LighterActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop stops before the recorder is released, so listen never reads a released
        // recorder.
        handler.removeCallbacks(listen);
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }
}
