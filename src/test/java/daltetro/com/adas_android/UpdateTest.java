/*
 * Runs the app's update paths against an UpdateServer that serves the contents of a temporary
 * folder: the app update from Main's side menu, and the firmware download. setUp writes the served
 * files first: 30000 seeded firmware bytes, their JSON with the real MD5, a 50000-byte APK of
 * zeros, and an app description of 1.1.0. The app's own version reads 1.0.0. Tests rewrite served
 * files while the server runs, so each request sees the folder's current content.
 */
package daltetro.com.adas_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import daltetro.com.adas_android.filedownloader.DownLoadAppService;
import daltetro.com.adas_android.filedownloader.DownloadFileService;
import daltetro.com.adas_android.host.AndroidHost;
import daltetro.com.adas_android.host.UpdateServer;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.FileUtils;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.Utils;
import daltetro.com.adas_android.view.MainActivity;
import daltetro.com.adas_android.view.WelcomeActivity;

/** The side menu's app update and the firmware download, from the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final long TIMEOUT = 10000;
    /**
     * %s takes the MD5, so one template gives both the matching JSON and a mismatching one.
     */
    private static final String FIRMWARE_JSON = "{\"version\":\"1.3.0\",\"Url\":\"http://update.example/adas/fw-1.3.0.bin\","
            + "\"describe\":\"Better lane detection\",\"MD5\":\"%s\"}";

    @Rule
    public TemporaryFolder mServed = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SharedPreferences mPreferences;
    private UpdateServer mServer;
    private AndroidHost mHost;
    private byte[] mFirmware = new byte[30000];

    @Before
    public void setUp() throws Exception {
        // Clears state the application singleton may still hold from an earlier test.
        MyApplication.getInstance().releaseMyApplication();
        mPreferences = Utils.getPrivateConfigSP(mApp);
        new Random(5).nextBytes(mFirmware);
        File firmware = serve("adas/fw-1.3.0.bin", mFirmware);
        serve("adas/upgradefileinfo.json", String.format(FIRMWARE_JSON, FileUtils.getFileMD5(firmware)).getBytes());
        serve("adas_app/adas-1.1.0.apk", new byte[50000]);
        serveAppVersion("1.1.0");
        mServer = new UpdateServer(mServed.getRoot());
        mHost = new AndroidHost();
    }

    @After
    public void tearDown() {
        mHost.close();
        mServer.close();
    }

    private File serve(String path, byte[] content) throws Exception {
        File file = new File(mServed.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private void serveAppVersion(String version) throws Exception {
        serve("adas_app/app_update.json", ("{\"version\":\"" + version + "\",\"fileSize\":\"50000\",\"describe\":\"Faster pairing\","
                + "\"url\":\"http://www.app-updates.example/adas_app/adas-1.1.0.apk\"}").getBytes());
    }

    private boolean toasted(int stringId) {
        return ShadowToast.showedToast(mApp.getString(stringId));
    }

    private MainActivity openSideMenuUpdate() {
        MainActivity main = mHost.launch(MainActivity.class, new Intent(mApp, MainActivity.class));
        // Opening the side menu shows the app version, checked as 1.0.0, the base the served
        // versions are compared with.
        main.findViewById(R.id.iv_main_app_setting).performClick();
        assertEquals(main.getString(R.string.setting_version) + "1.0.0",
                ((TextView) main.findViewById(R.id.tv_version_id)).getText().toString());
        main.findViewById(R.id.layout_app_setting_update).performClick();
        return main;
    }

    @Test
    public void sideMenuUpdateShowsTheNewVersionAndDeletesAnApkNotSignedLikeThisAppInsteadOfInstallingIt() throws Exception {
        openSideMenuUpdate();
        assertTrue(mHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null, TIMEOUT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the served version and description before anything is downloaded.
        assertEquals(mApp.getString(R.string.latest_version) + "1.1.0",
                ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Faster pairing", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());

        // OK downloads the APK. Because it is all zeros it is not signed like this app, so it is
        // deleted instead of installed. The version folder is left behind, the service stops and
        // no intent goes outside the app.
        dialog.findViewById(R.id.update_id_ok).performClick();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.download_complete), TIMEOUT));
        assertTrue(new File(Model.APK_SAVED_FILE + "1.1.0").isDirectory());
        assertFalse(new File(Model.APK_SAVED_FILE + "1.1.0/adas-1.1.0.apk").exists());
        assertTrue(mHost.pumpUntil(() -> mHost.service(DownLoadAppService.class) == null, TIMEOUT));
        assertTrue(mHost.outsideIntents.isEmpty());

        // An APK left whole on storage (say by a download cut before its end) is checked the same way.
        File leftOver = new File(Model.APK_SAVED_FILE + "1.1.0/adas-1.1.0.apk");
        // The same zero APK is written straight to the folder, and the next OK deletes it within
        // the click itself, since nothing is pumped before the file is asserted gone.
        Files.write(leftOver.toPath(), new byte[50000]);
        openSideMenuUpdate();
        // Waits for a dialog other than the first one, so the click goes to the new dialog.
        assertTrue(mHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != dialog, TIMEOUT));
        ShadowDialog.getLatestDialog().findViewById(R.id.update_id_ok).performClick();
        assertFalse(leftOver.exists());
        assertTrue(mHost.outsideIntents.isEmpty());
    }

    @Test
    public void sideMenuUpdateToastsLatestForTheSameVersionAndTimeoutForABadReplyOrTheServerDown() throws Exception {
        serveAppVersion("1.0.0");
        openSideMenuUpdate();
        // A served version equal to the app's own gives the latest-version toast.
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.the_latest), TIMEOUT));

        // A fileSize that is not a number makes the reply unusable, which the app reports as a
        // timeout.
        serve("adas_app/app_update.json", "{\"version\":\"1.1.0\",\"fileSize\":\"50 kB\"}".getBytes());
        openSideMenuUpdate();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.connection_timeout), TIMEOUT));
        // Toasts are cleared so the next check can't pass on the timeout toast already shown.
        ShadowToast.reset();

        // With the server closed the request fails, and the same timeout toast appears.
        mServer.close();
        openSideMenuUpdate();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.connection_timeout), TIMEOUT));
    }

    private void downloadFirmwareFromMain() {
        MainActivity main = mHost.launch(MainActivity.class, new Intent(mApp, MainActivity.class));
        main.findViewById(R.id.tv_device_update).performClick();
        assertTrue(mHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null, TIMEOUT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The device update dialog shows the version and description from the served JSON.
        assertEquals(mApp.getString(R.string.device_name) + "1.3.0",
                ((TextView) dialog.findViewById(R.id.text_device_version)).getText().toString());
        assertEquals("Better lane detection",
                ((TextView) dialog.findViewById(R.id.text_device_download_describe)).getText().toString());
        dialog.findViewById(R.id.button_download).performClick();
    }

    private File downloadedFirmware() {
        // The file name matches the last part of the served Url, under a folder named for the
        // version.
        return new File(mApp.getFilesDir(), "upgradefile/1.3.0/fw-1.3.0.bin");
    }

    private File savedJson() {
        return new File(mApp.getFilesDir(), "upgradefileDir/upgradefileinfo.json");
    }

    @Test
    public void deviceUpdateDownloadsTheFirmwareAndStoresItsVersionAndJson() throws Exception {
        downloadFirmwareFromMain();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.downLoad_successFul_hint), TIMEOUT));
        assertArrayEquals(mFirmware, Files.readAllBytes(downloadedFirmware().toPath()));
        assertEquals("1.3.0", mPreferences.getString("upgrade_file_version", null));
        // The JSON is stored byte for byte as served.
        assertArrayEquals(Files.readAllBytes(new File(mServed.getRoot(), "adas/upgradefileinfo.json").toPath()),
                Files.readAllBytes(savedJson().toPath()));
    }

    @Test
    public void deviceUpdateWithAnMd5MismatchDeletesTheFileAndToastsFailure() throws Exception {
        // A 32-character hex MD5 that does not match the served firmware, so the download is
        // deleted, no JSON is kept and no version is stored.
        serve("adas/upgradefileinfo.json", String.format(FIRMWARE_JSON, "0123456789abcdef0123456789abcdef").getBytes());
        downloadFirmwareFromMain();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.downLoad_failed), TIMEOUT));
        assertFalse(downloadedFirmware().exists());
        assertFalse(savedJson().exists());
        assertNull(mPreferences.getString("upgrade_file_version", null));
    }

    @Test
    public void downloadFileServiceStartedByWelcomeDownloadsOnAConnectivityChange() {
        mHost.launch(WelcomeActivity.class, new Intent(mApp, WelcomeActivity.class));
        assertTrue(mHost.pumpUntil(() -> mHost.service(DownloadFileService.class) != null, TIMEOUT));
        // Welcome starts DownloadFileService; a connectivity broadcast makes it fetch the firmware
        // and its JSON, then stop itself.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(mHost.pumpUntil(() -> mHost.service(DownloadFileService.class) == null, TIMEOUT));
        assertEquals("1.3.0", mPreferences.getString("upgrade_file_version", null));
        assertTrue(downloadedFirmware().exists());
        assertTrue(savedJson().exists());
    }
}
