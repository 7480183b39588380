package daltetro.com.adas_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import daltetro.com.adas_android.connection.socket.ConnectService;
import daltetro.com.adas_android.datatransfer.PacketComposer;
import daltetro.com.adas_android.datatransfer.PacketInfo;
import daltetro.com.adas_android.host.AdasBox;
import daltetro.com.adas_android.host.AndroidHost;
import daltetro.com.adas_android.utils.FileUtils;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.Utils;
import daltetro.com.adas_android.view.CameraAdjustActivity;
import daltetro.com.adas_android.view.MainActivity;
import daltetro.com.adas_android.view.MyAdasActivity;
import daltetro.com.adas_android.view.WelcomeActivity;

/** The jobs that run through ConnectService to the stand-in box and back. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Upper bound in milliseconds for each pumpUntil wait; a condition not met within 10 s fails
     * its assertion.
     */
    private static final long TIMEOUT = 10000;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SharedPreferences mPreferences;
    private AdasBox mBox;
    private AndroidHost mHost;

    @Before
    public void setUp() throws Exception {
        // State held in the application singleton, such as the socket-connected flag, would
        // otherwise carry over from an earlier test.
        MyApplication.getInstance().releaseMyApplication();
        mBox = new AdasBox();
        // The box is created first so that its port is known, and address and port are set before
        // anything starts ConnectService.
        ConnectService.CONNECTION_IP_ADRESS = "127.0.0.1";
        mPreferences = Utils.getPrivateConfigSP(mApp);
        mPreferences.edit().putInt("port", mBox.port()).putBoolean("first enter", false).commit();
        mHost = new AndroidHost();
    }

    @After
    public void tearDown() throws Exception {
        mHost.close();
        mBox.close();
    }

    /**
     * Both sides must report the link: the app's flag and the box's own view of the socket.
     */
    private boolean linked() {
        return MyApplication.getInstance().isbIsSocketConnected() && mBox.isLinked();
    }

    /** Starts ConnectService as WelcomeActivity does once the hotspot is joined, and waits for the link. */
    private void link() {
        mApp.startService(new Intent(mApp, ConnectService.class));
        assertTrue(mHost.pumpUntil(this::linked, TIMEOUT));
    }

    private <T extends Activity> T launch(Class<T> activityClass) {
        return mHost.launch(activityClass, new Intent(mApp, activityClass));
    }

    private boolean onTop(Class<? extends Activity> activityClass) {
        return activityClass.isInstance(mHost.top());
    }

    private boolean toasted(int stringId) {
        return ShadowToast.showedToast(mApp.getString(stringId));
    }

    /** Opens the Wi-Fi list and taps the hotspot. */
    private WelcomeActivity tapHotspot() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        ListView list = welcome.findViewById(R.id.list_wifi);
        // Exactly one network is expected in the list, the hotspot the tests join.
        assertEquals(1, list.getAdapter().getCount());
        // Gives the list 50 ms of looper time before its first row is handed to the click.
        mHost.pump(50);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return welcome;
    }

    /** From the Wi-Fi list: taps the hotspot, then waits for the screen the link leads to. */
    private void joinHotspotFromWelcome(Class<? extends Activity> expected) {
        tapHotspot();
        // Which screen opens depends on the "first camera adjust" preference, so the caller names
        // the one it expects.
        assertTrue(mHost.pumpUntil(() -> onTop(expected), TIMEOUT));
        assertTrue(linked());
    }

    @Test
    public void joiningTheHotspotLinksAndOpensCameraAdjustTheFirstTime() {
        // With no "first camera adjust" preference stored, the link leads to camera adjustment,
        // and the service is left running.
        joinHotspotFromWelcome(CameraAdjustActivity.class);
        assertTrue(mHost.service(ConnectService.class) != null);
    }

    @Test
    public void joiningTheHotspotLaterOpensMain() {
        // Storing false for "first camera adjust" sends the same join to Main instead.
        mPreferences.edit().putBoolean("first camera adjust", false).commit();
        joinHotspotFromWelcome(MainActivity.class);
    }

    /** The box switched off: the rings end in "Connection failed" and Help; once it is on, the icon retries. */
    @Test
    public void pairingWithTheBoxOffFailsAndTheIconRetriesOnceItIsOn() throws Exception {
        // Closing the box before the tap makes every connection attempt fail.
        mBox.close();
        WelcomeActivity welcome = tapHotspot();
        TextView connect = welcome.findViewById(R.id.text_connect);
        // Waits until the connect text reads the failed string; after that the help area is shown,
        // and its button reveals the hint.
        assertTrue(mHost.pumpUntil(() -> welcome.getString(R.string.welcome_connect_failed)
                .equals(connect.getText().toString()), TIMEOUT));
        assertTrue(welcome.findViewById(R.id.layout_help).isShown());
        welcome.findViewById(R.id.tv_help_button).performClick();
        assertTrue(welcome.findViewById(R.id.tv_help_hint).isShown());

        // A fresh box listens on a new port, so CONNECTION_PORT is pointed at it before the icon
        // tap retries; the retry then takes the first-time path to camera adjustment.
        mBox = new AdasBox();
        ConnectService.CONNECTION_PORT = mBox.port();
        welcome.findViewById(R.id.main_image_icon).performClick();
        assertTrue(mHost.pumpUntil(() -> onTop(CameraAdjustActivity.class), TIMEOUT));
        assertTrue(linked());
    }

    @Test
    public void cancelOnTheWifiListOpensMainWithoutALink() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // Cancel skips pairing: Main opens, the socket flag stays false and ConnectService is
        // never started.
        welcome.findViewById(R.id.image_main_cancle).performClick();
        assertTrue(mHost.pumpUntil(() -> onTop(MainActivity.class), TIMEOUT));
        assertFalse(MyApplication.getInstance().isbIsSocketConnected());
        assertEquals(null, mHost.service(ConnectService.class));
    }

    @Test
    public void heartbeatIsAnsweredAndCloseServiceUnlinks() throws Exception {
        link();
        mBox.sendHeartbeat();
        // A heartbeat whose header is read before its payload is answered once for each part.
        assertTrue(mHost.pumpUntil(() -> mBox.heartbeatAnswers >= 1, TIMEOUT));

        // The CLOSE_SERVICE broadcast must both drop the box's socket and stop the service, and
        // the app's flag must read false afterwards.
        mApp.sendBroadcast(new Intent(ConnectService.CLOSE_SERVICE));
        assertTrue(mHost.pumpUntil(() -> !mBox.isLinked(), TIMEOUT));
        assertTrue(mHost.pumpUntil(() -> mHost.service(ConnectService.class) == null, TIMEOUT));
        assertFalse(MyApplication.getInstance().isbIsSocketConnected());
    }

    /** A reply that the receive path can't hand on (no screen has given it a handler) ends the link as lost. */
    @Test
    public void aReplyTheReceivePathCannotHandOnEndsTheLinkAsLost() {
        link();
        // Puts an adasInfos command straight into the send buffer with no screen open, so the
        // box's reply arrives with no handler to take it.
        MyApplication.getInstance().getBlockingSendBuffer().put(new PacketComposer().composePacket(
                PacketInfo.PackType.PT_CMD, Collections.singletonMap("adasInfos", "YES")));
        assertTrue(mHost.pumpUntil(() -> !MyApplication.getInstance().isbIsSocketConnected(), TIMEOUT));
        assertTrue(mHost.pumpUntil(() -> !mBox.isLinked(), TIMEOUT));
    }

    /** Main opened unlinked asks adasInfos once the link comes up, and shows what the box answers. */
    @Test
    public void mainStoresAndShowsTheBoxInfoAndTheWheelsEndOnItsMileage() {
        // The box's answers are set before Main opens, since Main asks for them only when the link
        // comes up after it is already showing.
        mBox.version = "1.2.7";
        mBox.tripMileage = "905.37";
        mBox.collisionGranularity = 2;
        mBox.alarmVolume = 35;
        MainActivity main = launch(MainActivity.class);
        // While unlinked, Main keeps the device version hidden.
        assertFalse(main.findViewById(R.id.tv_device_version).isShown());
        link();
        // The mileage 905.37 is stored cut to one decimal, 905.3, not rounded to 905.4; the other
        // stored values are checked once it appears.
        assertTrue(mHost.pumpUntil(() -> "905.3".equals(mPreferences.getString("use km", null)), TIMEOUT));
        assertEquals("1.2.7", mPreferences.getString("adas_file_version", null));
        assertEquals(2, mPreferences.getInt("crash alarm", -1));
        // The lane level comes from the box's own default, which this test leaves unchanged.
        assertEquals(1, mPreferences.getInt("lane alarm", -1));
        assertEquals(35, mPreferences.getInt("crash alarm sound value", -1));
        assertEquals("1.2.7", ((TextView) main.findViewById(R.id.tv_device_version)).getText().toString());
        assertTrue(main.findViewById(R.id.tv_device_version).isShown());
        assertEquals(main.getString(R.string.main_adas_connection),
                ((TextView) main.findViewById(R.id.tv_adas_connection)).getText().toString());

        // Four seconds of looper time let the mileage wheels finish rolling before their digits
        // are read.
        mHost.pump(4000);
        assertEquals("905.3", shownMileage(main.findViewById(R.id.layout_text_km)));
        assertEquals(View.GONE, main.findViewById(R.id.iv_main_ring).getVisibility());
    }

    private static String shownMileage(ViewGroup wheels) {
        StringBuilder mileage = new StringBuilder();
        for (int i = 0; i < wheels.getChildCount(); i++) {
            View view = wheels.getChildAt(i);
            // Zero-width children are skipped, so digits that were not laid out add nothing to the
            // text.
            if (view.getWidth() == 0) {
                continue;
            }
            // A wheel is a FrameLayout whose only child is its TextView; a child that is not a
            // ViewGroup is cast and read directly.
            TextView text = (TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view);
            mileage.append(text.getText());
        }
        return mileage.toString();
    }

    @Test
    public void myAdasChangesTheBoxAndToastsItsAnswer() {
        link();
        MyAdasActivity myAdas = launch(MyAdasActivity.class);
        // Tight crash, loose lane and volume 80 go out as three settings; the test waits for the
        // volume, then checks the two granularities as 2 and 0.
        myAdas.findViewById(R.id.tv_setting_crash_alarm_tight).performClick();
        myAdas.findViewById(R.id.tv_setting_lane_alarm_loose).performClick();
        SeekBar volume = myAdas.findViewById(R.id.crash_sound_seekbar);
        volume.setProgress(80);
        // setProgress alone does not call onStopTrackingTouch, which is where the volume is sent,
        // so the test calls the listener itself.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(mHost.pumpUntil(() -> mBox.alarmVolume == 80, TIMEOUT));
        assertEquals(2, mBox.collisionGranularity);
        assertEquals(0, mBox.laneGranularity);
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.setting_success), TIMEOUT));
        assertTrue(myAdas.findViewById(R.id.tv_setting_crash_alarm_tight).isSelected());
        assertEquals(2, mPreferences.getInt("crash alarm", -1));

        // When level 3 is pushed straight into the send buffer, the app toasts failure and the box
        // keeps 2.
        MyApplication.getInstance().getBlockingSendBuffer().put(new PacketComposer().composePacket(
                PacketInfo.PackType.PT_CMD, Collections.singletonMap("CollisionAlarmGranularity", 3)));
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.setting_failed), TIMEOUT));
        assertEquals(2, mBox.collisionGranularity);
    }

    @Test
    public void myAdasUnlinkedHintsAndSendsNothing() {
        // Without a link the tap only toasts: the choice is not selected, the preference keeps its
        // -1 default and the box receives nothing.
        MyAdasActivity myAdas = launch(MyAdasActivity.class);
        myAdas.findViewById(R.id.tv_setting_crash_alarm_tight).performClick();
        assertTrue(toasted(R.string.adas_no_connect));
        assertFalse(myAdas.findViewById(R.id.tv_setting_crash_alarm_tight).isSelected());
        assertEquals(-1, mPreferences.getInt("crash alarm", -1));
        assertTrue(mBox.received.isEmpty());
    }

    @Test
    public void cameraAdjustShowsTheBoxFrameAndNextStopsItAndOpensMain() {
        link();
        CameraAdjustActivity camera = launch(CameraAdjustActivity.class);
        ImageView photo = camera.findViewById(R.id.image_photo);
        // Waits until a frame from the box is decoded into the photo, then checks that its bitmap
        // is 160 pixels wide.
        assertTrue(mHost.pumpUntil(() -> photo.getDrawable() instanceof BitmapDrawable, TIMEOUT));
        assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        View example = camera.findViewById(R.id.layout_camera_adjust_example);
        // Cancel hides the example overlay, and the example text shows it again.
        camera.findViewById(R.id.image_camera_cancle).performClick();
        assertEquals(View.GONE, example.getVisibility());
        camera.findViewById(R.id.text_camera_adjust_example).performClick();
        assertEquals(View.VISIBLE, example.getVisibility());

        // Next sends LeftFrameReq NO, which stops the box's frames, and then opens Main.
        camera.findViewById(R.id.camera_next_text).performClick();
        assertTrue(mHost.pumpUntil(() -> !mBox.sendingFrames, TIMEOUT));
        assertTrue(mBox.received.contains("{\"LeftFrameReq\":\"NO\"}"));
        assertTrue(mHost.pumpUntil(() -> onTop(MainActivity.class), TIMEOUT));
    }

    /** A downloaded firmware 1.3.0 with its saved JSON, as DeviceUpdate leaves them. */
    private byte[] downloadedFirmware(String md5) throws Exception {
        byte[] firmware = new byte[20000];
        new Random(7).nextBytes(firmware);
        File file = new File(mApp.getFilesDir(), "upgradefile/1.3.0/adas-1.3.0.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), firmware);
        File json = new File(mApp.getFilesDir(), "upgradefileDir/upgradefileinfo.json");
        json.getParentFile().mkdirs();
        Files.write(json.toPath(), ("{\"version\":\"1.3.0\",\"describe\":\"Better lane detection\",\"MD5\":\""
                + (md5 != null ? md5 : FileUtils.getFileMD5(file)) + "\",\"Url\":\"x\"}").getBytes());
        mPreferences.edit().putString("upgrade_file_version", "1.3.0").commit();
        return firmware;
    }

    /** Main offers the newer firmware; Update then Install sends it. */
    private void installOfferedFirmware() {
        link();
        launch(MainActivity.class);
        // Waits for a dialog that holds the update button, so any earlier dialog without it is
        // passed over.
        assertTrue(mHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.image_adas_update) != null, TIMEOUT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.image_adas_update).performClick();
        // Before Install is tapped, the dialog names the downloaded version 1.3.0 after the device
        // name.
        assertEquals(mApp.getString(R.string.device_name) + "1.3.0",
                ((TextView) dialog.findViewById(R.id.text_version)).getText().toString());
        dialog.findViewById(R.id.image_install).performClick();
    }

    @Test
    public void upgradeSendsTheFirmwareAndTheBoxCheckOpensWelcome() throws Exception {
        byte[] firmware = downloadedFirmware(null);
        installOfferedFirmware();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.upgrade_successful), TIMEOUT));
        // The box must have received exactly the firmware bytes; after that the app returns to the
        // Wi-Fi list.
        assertArrayEquals(firmware, mBox.upgradeBytes.toByteArray());
        assertTrue(mHost.pumpUntil(() -> onTop(WelcomeActivity.class), TIMEOUT));
    }

    @Test
    public void upgradeWithAWrongMd5ToastsFailure() throws Exception {
        // A well-formed MD5 that differs from the file's makes the app toast failure and stay on
        // Main.
        downloadedFirmware("0123456789abcdef0123456789abcdef");
        installOfferedFirmware();
        assertTrue(mHost.pumpUntil(() -> toasted(R.string.upgrade_failed), TIMEOUT));
        assertTrue(onTop(MainActivity.class));
    }

    @Test
    public void boxLogLandsInTheLogFolderAfterTheOldestLogMakesRoom() throws Exception {
        File folder = new File(mApp.getFilesDir(), "log");
        folder.mkdirs();
        // Two 15 MiB logs, the older one back-dated two hours, leave too little room for the
        // incoming log, and removing only the oldest makes it fit.
        File oldest = sparseLog(folder, "oldest.log", 15 * 1024 * 1024, 2);
        File newer = sparseLog(folder, "newer.log", 15 * 1024 * 1024, 1);
        link();
        launch(MainActivity.class);
        byte[] log = new byte[10000];
        new Random(3).nextBytes(log);
        mBox.sendLogFile("box.log", log);

        File received = new File(folder, "box.log");
        assertTrue(mHost.pumpUntil(() -> received.length() == log.length, TIMEOUT));
        assertArrayEquals(log, Files.readAllBytes(received.toPath()));
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        // The box is told that the file arrived, with this reply text.
        assertTrue(mBox.received.contains("{\"fileType\":3,\"respCode\":1}"));
    }

    private static File sparseLog(File folder, String name, long length, int hoursOld) throws Exception {
        File log = new File(folder, name);
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // setLength gives the file its size without writing data, so 15 MiB costs no write
            // time.
            file.setLength(length);
        }
        // Back-dating sets the order that deleteFile sorts by, oldest first.
        log.setLastModified(System.currentTimeMillis() - hoursOld * 3600000L);
        return log;
    }

    @Test
    public void lostLinkShowsTheConnectDialogWhoseConfirmClosesTheServiceAndOpensWelcome() throws Exception {
        link();
        launch(MainActivity.class);
        // Closing the box mid-session makes the app show its connect dialog; confirming it must
        // open Welcome and stop the service.
        mBox.close();
        assertTrue(mHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT));
        ShadowDialog.getLatestDialog().findViewById(R.id.image_connect_confirm).performClick();
        assertTrue(mHost.pumpUntil(() -> onTop(WelcomeActivity.class), TIMEOUT));
        assertTrue(mHost.pumpUntil(() -> mHost.service(ConnectService.class) == null, TIMEOUT));
    }
}
