package yc.bluetooth.blealarm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.ui.MainActivity;

/**
 * Starts the app in its host, Robolectric, and prints what the home screen shows. Key tags given
 * as -Dtags=ADDRESS=NAME,... are saved devices that answer the app's connect.
 * Run: mvn -q test -Dtest=StartApp -Dtags=AA:BB:CC:DD:EE:01=TrackerPA
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String tags = System.getProperty("tags", "");
        List<KeyTag> keyTags = new ArrayList<>();
        for (String tag : tags.split(",")) {
            if (tag.contains("=")) {
                keyTags.add(new KeyTag(tag.split("=")[0], tag.split("=")[1]).saved());
            }
        }
        MainActivity main = KeyTag.startApp();
        for (KeyTag keyTag : keyTags) { // the app connects them one after another
            if (keyTag.gatt() != null) {
                keyTag.connect();
            }
        }
        System.out.println("== " + main.getTitle() + " ==");
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
