/*
 * Drives the app's server features against a VendorServer started fresh for each test, with its
 * release list in a temporary file. Config.baseUrl points the app at the server before any screen
 * starts. The tests cover the update check, both when the app is up to date and when a newer build
 * is offered but fails install. They also cover feedback submission, empty, accepted and without a
 * server, and the library's first-install and command records. Server work runs off the main
 * thread, so results are awaited through the latest toast.
 */
package yc.bluetooth.blealarm.net;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.example.bluetoothlibrary.YCBlutooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import vendor.VendorServer;
import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.ui.AppSettingsActivity;
import yc.bluetooth.blealarm.ui.MainActivity;
import yc.bluetooth.blealarm.ui.SuggestActivity;
import yc.bluetooth.blealarm.utils.Config;

/** The features that talk to the vendor's server, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VendorServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VendorServer server;
    private File releases;

    @Before
    public void startServer() throws Exception {
        // Each test writes this file to choose which releases the server offers.
        releases = folder.newFile("releases.txt");
        server = new VendorServer(0, releases);
        server.start();
        // Set before startApp so every request the screens make goes to this server.
        Config.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        // Stopped after each test so a server does not outlive it.
        server.stop();
    }

    /**
     * Starts the app, taps the settings menu item and returns the settings screen that the tap
     * started.
     */
    private AppSettingsActivity settings() {
        MainActivity main = KeyTag.startApp();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return KeyTag.next(main, AppSettingsActivity.class);
    }

    @Test
    public void updateSaysLatestOrOffersTheNewerVersionBehindTheSignatureCheck() throws Exception {
        // A single 1.0 release, the version the app itself shows, so the check must answer
        // "latest".
        Files.write(releases.toPath(), "Android\talarm\t1\t1.0\told.apk\tsame\n".getBytes());
        AppSettingsActivity settings = settings();
        settings.findViewById(R.id.ll_setting_current_version).performClick();
        String latest = settings.getString(R.string.latest_version);
        KeyTag.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));

        // Adding a version 2.0 row makes the server offer a newer release.
        Files.write(releases.toPath(), ("Android\talarm\t1\t1.0\told.apk\tsame\n"
                + "Android\talarm\t2\t2.0\tnew.apk\tnewer\n").getBytes());
        // The downloaded file is not a valid package, so the install must fail.
        Files.write(new File(folder.getRoot(), "new.apk").toPath(), "not an app of ours".getBytes());
        // Mounted storage and install permission let the download go ahead, so the failure comes
        // from the file's check, not from a missing prerequisite.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.findViewById(R.id.ll_setting_current_version).performClick();
        String offer = settings.getString(R.string.update_load);
        KeyTag.await(() -> offer.equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Accepts the offered update, which starts the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyTag.await(() -> "Install Failure!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the download's progress
        // Drains every started intent; none may be ACTION_VIEW, so no installer was opened for the
        // rejected file.
        for (Intent started; (started = shadowOf(settings).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    @Test
    public void feedbackIsRefusedEmptyAndKeptWhenGiven() {
        AppSettingsActivity settings = settings();
        settings.findViewById(R.id.ll_setting_suggest).performClick();
        SuggestActivity suggest = KeyTag.next(settings, SuggestActivity.class);
        // Submitting with an empty field must show a toast and send nothing.
        suggest.findViewById(R.id.btn_submit_suggest).performClick();
        assertEquals(suggest.getString(R.string.check_content_isnone), ShadowToast.getTextOfLatestToast());
        // kept returns the requests the server recorded for a path; empty means none arrived.
        assertTrue(server.kept("addBackNote/").isEmpty());

        ((EditText) suggest.findViewById(R.id.et_suggest_content)).setText("Louder alarm please");
        suggest.findViewById(R.id.btn_submit_suggest).performClick();
        String success = suggest.getString(R.string.submit_success);
        KeyTag.await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        // The text arrives in the backContent field of the first kept request.
        assertEquals("Louder alarm please", server.kept("addBackNote/").get(0).get("backContent"));
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void feedbackWithoutServerSaysCheckTheNetwork() {
        // Built directly, and the server stops only after setup, so only the submission meets a
        // dead server.
        SuggestActivity suggest = org.robolectric.Robolectric.buildActivity(SuggestActivity.class).setup().get();
        server.stop();
        ((EditText) suggest.findViewById(R.id.et_suggest_content)).setText("hello");
        suggest.findViewById(R.id.btn_submit_suggest).performClick();
        String net = suggest.getString(R.string.check_net_state);
        KeyTag.await(() -> net.equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open on failure so the typed text is kept.
        assertFalse(suggest.isFinishing());
    }

    @Test
    public void firstInstallRecordReachesTheServerOnce() throws Exception {
        // Set before init so the library's requests reach this server too.
        System.setProperty("ycbluetooth.baseUrl", server.url());
        YCBlutooth.init(RuntimeEnvironment.getApplication());
        KeyTag.await(() -> server.kept("UserEquip/create.do").size() == 1);
        // A second init must not create another install record.
        YCBlutooth.init(RuntimeEnvironment.getApplication());
        YCBlutooth.sendOrderDataApi("send", "5A6B030000C8", "ble");
        // Waiting for the later command gives a duplicate install record time to arrive before the
        // count is checked.
        KeyTag.await(() -> server.kept("command/create.do").size() == 1);
        assertEquals(1, server.kept("UserEquip/create.do").size());
        // The install record reports platform "0".
        assertEquals("0", server.kept("UserEquip/create.do").get(0).get("platform"));
        assertEquals("5A6B030000C8", server.kept("command/create.do").get(0).get("command"));
    }
}
