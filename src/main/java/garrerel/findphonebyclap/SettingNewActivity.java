/*
 * Settings screen for the alarm. It stores the flash and siren choices, picks the alarm tone and
 * lets the user test the alarm. bind wires the views and loads both checkboxes from default
 * preferences, and their click listeners write the keys back at once. The spinner sets the static
 * pos that the static playRingtone reads, so every caller gets the tone last chosen here. The
 * on/off button toggles alarmOff, starting the torch and looping tone according to the saved keys
 * or stopping whatever was started.
 */
package garrerel.findphonebyclap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SettingNewActivity extends AppCompatActivity {

    /**
     * Index of the chosen tone, 0 to 7. It is static so playRingtone can read it without an
     * instance, and it is 0 until the spinner reports a selection.
     */
    public static int pos;
    SharedPreferences appPreferences;

    private List<String> ringtonesNames = new ArrayList<>();
    public static List<Uri> ringtonesUri = new ArrayList<>();

    public static String VIBRATE = "vii";
    public static boolean VIBRATE_DEF = true;

    public CheckBox vibrate_check;

    public static String RINGTONE = "ring";
    public static int RINGTONE_DEF = 0;

    public ImageView iv_back;

    public Spinner spinner1;
    public CheckBox flashlight_check;
    public CheckBox siren_check;
    public EditText starttime;
    public EditText endtime;
    public Button onoff;
    /**
     * The test alarm's camera and player are held per instance. The on branch sets them; the off
     * branch releases them and sets them to null.
     */
    Camera cam;
    MediaPlayer mp;
    String[] Songs = {"Ring_1", "Ring_2",
            "Ring_3","Ring_4","Ring_5","Ring_6","Ring_7",
            "Ring_8"};
    // true while the test alarm is off
    Boolean alarmOff = true;
    SharedPreferences pref;
    static final int START_TIME_DIALOG_ID = 1111;
    static final int END_TIME_DIALOG_ID = 1112;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_new);

        // bind assigns pref and the views that the listeners below use, so it must run before
        // them.
        bind();
        appPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        flashlight_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Saves the box's new state under flash. commit is synchronous, so the value is
                // stored before the click returns.
                if (flashlight_check.isChecked()) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", true);
                    ed.commit();

                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", false);
                    ed.commit();

                }
            }
        });
        siren_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same pattern as the flash box, under the siren key.
                if (siren_check.isChecked()) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", true);
                    ed.commit();

                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", false);
                    ed.commit();

                }
            }
        });
        onoff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Starting: each part starts only if its key is on. A device without a flash skips
                // the torch, and an exception while opening the camera is printed while the test
                // goes on with sound only.
                if(alarmOff == true){
                    if(pref.getBoolean("flash", true)) {
                        if (getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {

                                cam = torchOn();

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }
                    }
                    if(pref.getBoolean("siren", true)) {
                        try {

                            mp = playRingtone(getApplicationContext());

                        } catch (IllegalStateException e) {
                            e.printStackTrace();

                        }
                    }
                    // The image and alarmOff switch even if neither part started, so the next tap
                    // always takes the off branch.
                    onoff.setBackgroundResource(R.drawable.on);
                    alarmOff = false;
                } else {
                    // The camera is released only if one was opened here, so a skipped or failed
                    // torch start leaves nothing to undo.
                    if(cam != null) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {

                                cam.stopPreview();
                                cam.release();
                                cam = null;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Stops what was started, even if its box has been unticked since.
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                    onoff.setBackgroundResource(R.drawable.off);
                    alarmOff = true;
                }
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                  finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving with the back arrow or back key stops a test alarm that is still running.
        if (alarmOff == false) {
            // Reuses the off branch of the on/off listener, so the release steps live in one
            // place.
            onoff.performClick();
        }
    }

    /**
     * Opens the camera with the torch on. Shared with the clap alarm in SoundAndShakeActivity.
     */
    static Camera torchOn() {
        // With no argument, Camera.open opens the first back-facing camera. Failures propagate to
        // the caller, which catches them.
        Camera cam = Camera.open();
        Camera.Parameters p = cam.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(p);
        // Starting the preview is the last step, after the torch mode is set; callers undo it with
        // stopPreview before release.
        cam.startPreview();
        return cam;
    }

    /**
     * Plays the ringtone chosen at pos in a loop. Shared with the clap alarm in
     * SoundAndShakeActivity.
     */
    static MediaPlayer playRingtone(Context context) {
        MediaPlayer mp = null;
        // pos 0 maps to siren1 and pos n from 1 to 7 maps to ring n. For example, the spinner
        // entry Ring_1 plays siren1 and Ring_2 plays ring1.
        if (pos == 0) {
            mp = MediaPlayer.create(context,
                    R.raw.siren1);
        }  else if (pos == 1) {
            mp = MediaPlayer.create(context,
                    R.raw.ring1);
        } else if (pos == 2) {
            mp = MediaPlayer.create(context,
                    R.raw.ring2);
        } else if (pos == 3) {
            mp = MediaPlayer.create(context,
                    R.raw.ring3);
        } else if (pos == 4) {
            mp = MediaPlayer.create(context,
                    R.raw.ring4);
        } else if (pos == 5) {
            mp = MediaPlayer.create(context,
                    R.raw.ring5);
        } else if (pos == 6) {
            mp = MediaPlayer.create(context,
                    R.raw.ring6);
        } else if (pos == 7) {
            mp = MediaPlayer.create(context,
                    R.raw.ring7);
        }

        // Loops until the caller (the off branch, or LighterActivity) stops and releases the player.
        mp.setLooping(true);
        // MediaPlayer.create returns a prepared player, so start needs no prepare call first.
        mp.start();
        return mp;
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. A null
     * NetworkInfo, as with no network, gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    private void bind() {
        // pref is read first because the checkbox states below come from it; a missing key shows
        // the box ticked.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        flashlight_check = findViewById(R.id.flashlight_check);
        flashlight_check.setChecked(pref.getBoolean("flash", true));
        siren_check = findViewById(R.id.siren_check);
        siren_check.setChecked(pref.getBoolean("siren", true));

        onoff = findViewById(R.id.onoff);
        iv_back = findViewById(R.id.iv_back);
        spinner1 = findViewById(R.id.spinner1);
        // The adapter shows the eight Songs labels, and their indices 0 to 7 are exactly the pos
        // values playRingtone handles.
        MySpinnerAdapter adapter1 = new MySpinnerAdapter(SettingNewActivity.this, Songs);
        spinner1.setAdapter(adapter1);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the static pos changes; the choice is not saved to preferences, so it
                // starts at 0 again in a new process.
                pos = position;
                // Each branch shows the same text, select_ followed by the index. For example,
                // choosing Ring_4 shows select_3.
                if (position == 0) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 1) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 2) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 3) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 4) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 5) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 6) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 7) {
                    Toast.makeText(SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
