/*
 * Runs the app's launcher the way the system would and prints to standard output its class name,
 * title and each view of its layout that has an id, with any TextView text. The view tree is
 * walked depth-first from the content root by the recursive print.
 */
package garrerel.findphonebyclap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (mvn -q test -Dtest=Start): the launcher
 * activity is resolved from the manifest's MAIN/LAUNCHER intent, started, and its screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loaded by name because the launcher is whatever the manifest declares; the cast is
        // unchecked, hence the suppression.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Views without an id have no entry name to print, and the content root is skipped so only
        // the layout's own views are listed.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String line = "view: " + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                line += " \"" + ((TextView) view).getText() + "\"";
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order right after their parent, so the output follows
            // layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
