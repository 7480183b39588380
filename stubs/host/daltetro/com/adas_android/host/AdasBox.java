/*
 * Stand-in for the ADAS box (a device, not rebuilt): a small TCP server on 127.0.0.1 speaking the
 * box's packet protocol from its own state. It answers adasInfos with its version, mileage and
 * settings; applies a setting in range (sensitivity 0-2, volume 0-100) and answers settingResp 0,
 * or refuses it with 1; sends PT_LEFT_FRAME pictures it draws while LeftFrameReq is YES; takes an
 * upgrade (PT_FILE_START answered with range 0, the chunks, then md5CheckResult computed from the
 * bytes that arrived and the UpgradeMd5 it was sent); and sends a heartbeat or a log file when its
 * own methods are called, recording what the app answers.
 */
package daltetro.com.adas_android.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdasBox implements AutoCloseable {
    public static final int TOKEN = 0x12345678;
    public static final int PT_CMD = 2;
    public static final int PT_FILE_START = 4;
    public static final int PT_FILE_SENDING = 5;
    public static final int PT_FILE_START_RESP = 6;
    public static final int PT_HEART_BEAT = 7;
    public static final int PT_HEART_BEAT_RESP = 8;
    public static final int PT_LEFT_FRAME = 9;
    private static final int CHUNK_SIZE = 4096;
    private static final int FRAME_PERIOD_MS = 200;

    /** The box's state. */
    public volatile String version = "1.2.0";
    public volatile String tripMileage = "1234.56";
    public volatile int collisionGranularity = 1;
    public volatile int laneGranularity = 1;
    public volatile int alarmVolume = 60;
    public volatile boolean sendingFrames;
    public volatile int framesSent;

    /** What the app sent: the JSON of every packet but file chunks, and the upgrade bytes. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream upgradeBytes = new ByteArrayOutputStream();
    public volatile int heartbeatAnswers;

    private final ServerSocket mServer;
    private volatile Socket mClient;
    private volatile DataOutputStream mOut;
    private volatile long mUpgradeLength;
    private volatile String mUpgradeMd5;
    private volatile byte[] mPendingLog;

    public AdasBox() throws IOException {
        mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "AdasBox");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public boolean isLinked() {
        return mClient != null && !mClient.isClosed();
    }

    public void sendHeartbeat() throws IOException {
        send(PT_HEART_BEAT, "{\"heartbeat\":1}".getBytes(StandardCharsets.UTF_8));
    }

    /** Offers a log file; its bytes follow once the app answers respCode 1. */
    public void sendLogFile(String name, byte[] content) throws IOException, JSONException {
        mPendingLog = content;
        JSONObject start = new JSONObject().put("fileType", 3).put("fileLen", content.length).put("fileName", name);
        sendJson(PT_FILE_START, start);
    }

    /** Drops the link, as a box switched off would. */
    public void disconnect() throws IOException {
        Socket client = mClient;
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        sendingFrames = false;
        disconnect();
        mServer.close();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try (Socket client = mServer.accept()) {
                mClient = client;
                mOut = new DataOutputStream(client.getOutputStream());
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    if (in.readInt() != TOKEN) {
                        throw new IOException("bad token");
                    }
                    int type = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    handle(type, payload);
                }
            } catch (IOException | JSONException e) {
                sendingFrames = false;
            }
        }
    }

    private void handle(int type, byte[] payload) throws IOException, JSONException {
        if (type == PT_FILE_SENDING) {
            upgradeBytes.write(payload);
            if (upgradeBytes.size() >= mUpgradeLength) {
                boolean match = md5(upgradeBytes.toByteArray()).equals(mUpgradeMd5);
                sendJson(PT_CMD, new JSONObject().put("md5CheckResult", match));
            }
            return;
        }
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        received.add(json.toString());
        if (type == PT_HEART_BEAT_RESP) {
            heartbeatAnswers++;
        } else if (type == PT_FILE_START) {
            upgradeBytes.reset();
            mUpgradeLength = json.getLong("fileLen");
            sendJson(PT_FILE_START_RESP, new JSONObject().put("range", 0));
        } else if (type == PT_FILE_START_RESP && json.optInt("respCode") == 1 && mPendingLog != null) {
            byte[] log = mPendingLog;
            mPendingLog = null;
            for (int offset = 0; offset < log.length; offset += CHUNK_SIZE) {
                send(PT_FILE_SENDING, Arrays.copyOfRange(log, offset, Math.min(log.length, offset + CHUNK_SIZE)));
            }
        } else if (type == PT_CMD) {
            command(json);
        }
    }

    private void command(JSONObject json) throws IOException, JSONException {
        if (json.has("adasInfos")) {
            JSONObject settings = new JSONObject().put("CollisionAlarmGranularity", collisionGranularity)
                    .put("LaneDepartureAlarmGranularity", laneGranularity).put("AlarmVolume", alarmVolume);
            JSONObject info = new JSONObject().put("version", version).put("tripMileage", tripMileage)
                    .put("settings", settings);
            sendJson(PT_CMD, new JSONObject().put("adasInfo", info));
        } else if (json.has("CollisionAlarmGranularity")) {
            int value = json.getInt("CollisionAlarmGranularity");
            answerSetting(value >= 0 && value <= 2, () -> collisionGranularity = value);
        } else if (json.has("LaneDepartureAlarmGranularity")) {
            int value = json.getInt("LaneDepartureAlarmGranularity");
            answerSetting(value >= 0 && value <= 2, () -> laneGranularity = value);
        } else if (json.has("AlarmVolume")) {
            int value = json.getInt("AlarmVolume");
            answerSetting(value >= 0 && value <= 100, () -> alarmVolume = value);
        } else if (json.has("LeftFrameReq")) {
            boolean start = "YES".equals(json.getString("LeftFrameReq"));
            if (start && !sendingFrames) {
                sendingFrames = true;
                new Thread(this::frameLoop, "AdasBoxFrames").start();
            }
            sendingFrames = start;
        } else if (json.has("UpgradeMd5")) {
            mUpgradeMd5 = json.getString("UpgradeMd5");
        }
    }

    private void answerSetting(boolean inRange, Runnable apply) throws IOException, JSONException {
        if (inRange) {
            apply.run();
        }
        sendJson(PT_CMD, new JSONObject().put("settingResp", inRange ? 0 : 1));
    }

    private void frameLoop() {
        try {
            while (sendingFrames) {
                send(PT_LEFT_FRAME, drawFrame(framesSent));
                framesSent++;
                Thread.sleep(FRAME_PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            sendingFrames = false;
        }
    }

    /** The camera picture: a road under the sky, its lane mark moving with each frame. */
    private static byte[] drawFrame(int number) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x90CAF9));
        graphics.fillRect(0, 0, 160, 45);
        graphics.setColor(new Color(0x424242));
        graphics.fillRect(0, 45, 160, 45);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(76, 50 + number % 4 * 8, 8, 6);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void sendJson(int type, JSONObject json) throws IOException {
        send(type, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(int type, byte[] payload) throws IOException {
        DataOutputStream out = mOut;
        if (out == null) {
            throw new IOException("no app linked");
        }
        synchronized (out) {
            out.writeInt(TOKEN);
            out.writeInt(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
