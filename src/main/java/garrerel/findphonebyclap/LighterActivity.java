/*
 * Shows a full-screen button that stops the clap alarm. The alarm's torch camera, media player,
 * saved volume and repeat handler live as static fields of SoundAndShakeActivity. The button
 * click, the back key and onDestroy each run the same teardown. It releases the camera when flash
 * is enabled, and restores the music volume and stops the player when siren is enabled. Each path
 * then sets SoundAndShakeActivity.alarmOff to true.
 */
package garrerel.findphonebyclap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class LighterActivity extends AppCompatActivity {
    /**
     * Static, so one flag covers every instance; true between onStart and onStop and readable from
     * other classes without an instance.
     */
    static boolean active = false;
    Button found;
    AudioManager manager;
    SharedPreferences pref;
    Typeface ttf;
    RelativeLayout relativeLayout;
    Handler handler;

    Runnable runnable;

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    int i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lighter);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        found = findViewById(R.id.found);

        found.setTypeface(ttf);
        // All three teardown paths use this to put the music stream back to
        // SoundAndShakeActivity.curvol.
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // These are the default preferences, the same store SettingNewActivity writes the flash
        // and siren keys to.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        handler = new Handler();
        // Each run only reposts itself after 500 ms, so once posted it repeats until onDestroy
        // removes it.
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                handler.postDelayed(this,500);
            }
        };

        // Stops the running alarm (flash and siren) once the phone has been found
        found.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // alarmOff false means the alarm is still running. Whichever of the click, back or
                // destroy paths runs first sets it to true, so the teardown runs at most once.
                if (SoundAndShakeActivity.alarmOff == false) {
                    // A missing flash key reads as true, matching the ticked default in
                    // SettingNewActivity. The camera is touched only when the device reports a
                    // flash.
                    if(pref.getBoolean("flash", true)) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {

                                // Stopping the preview comes before release. If cam is already
                                // null, the NullPointerException is caught below and alarmOff is
                                // still set afterwards.
                                SoundAndShakeActivity.cam.stopPreview();
                                SoundAndShakeActivity.cam.release();
                                SoundAndShakeActivity.cam = null;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    if(pref.getBoolean("siren", true)) {
                        try {
                            if (SoundAndShakeActivity.mp != null) {
                                // The volume goes back to the saved curvol level before the player
                                // stops; flags 0 means no volume UI is shown.
                                manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        SoundAndShakeActivity.curvol, 0);

                                // Pending posts of runnable2 are removed first, so none runs after
                                // the player is released and set to null.
                                SoundAndShakeActivity.handler2.removeCallbacks(SoundAndShakeActivity.runnable2);
                                SoundAndShakeActivity.mp.stop();
                                SoundAndShakeActivity.mp.release();
                                SoundAndShakeActivity.mp = null;
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                    }
                    // This is set even when both preferences are off, so the back and destroy
                    // paths skip their teardown.
                    SoundAndShakeActivity.alarmOff = true;
                }

                // Runs whether or not teardown happened, so a tap after the alarm is already off
                // still closes the screen.
                finish();
            }
        });
    }
    /**
     * The super call normally finishes the activity. The teardown below then runs before
     * onDestroy, which finds alarmOff already true and does nothing.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if (SoundAndShakeActivity.alarmOff == false) {
            if(pref.getBoolean("flash", true)) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {

                        SoundAndShakeActivity.cam.stopPreview();
                        SoundAndShakeActivity.cam.release();
                        SoundAndShakeActivity.cam = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            if(pref.getBoolean("siren", true)) {
                if (SoundAndShakeActivity.mp != null) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            SoundAndShakeActivity.curvol, 0);

                    SoundAndShakeActivity.handler2.removeCallbacks(SoundAndShakeActivity.runnable2);
                    SoundAndShakeActivity.mp.stop();
                    SoundAndShakeActivity.mp.release();
                    SoundAndShakeActivity.mp = null;
                }

            }
            SoundAndShakeActivity.alarmOff = true;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers a screen that closes by neither the button nor the back key, so the torch and
        // siren are not left running after it is gone.
        if (SoundAndShakeActivity.alarmOff == false) {
            if(pref.getBoolean("flash", true)) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {

                        SoundAndShakeActivity.cam.stopPreview();
                        SoundAndShakeActivity.cam.release();
                        SoundAndShakeActivity.cam = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            if(pref.getBoolean("siren", true)) {
                if (SoundAndShakeActivity.mp != null) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            SoundAndShakeActivity.curvol, 0);

                    SoundAndShakeActivity.handler2.removeCallbacks(SoundAndShakeActivity.runnable2);
                    SoundAndShakeActivity.mp.stop();
                    SoundAndShakeActivity.mp.release();
                    SoundAndShakeActivity.mp = null;
                }

            }
            SoundAndShakeActivity.alarmOff = true;
        }
        // Clears any pending posts of the self-reposting runnable on this screen's handler.
        handler.removeCallbacks(runnable);
    }
}
