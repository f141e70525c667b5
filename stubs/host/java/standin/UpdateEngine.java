package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renbevex.app.Event;
import com.renbevex.app.EventVar;
import com.renbevex.client.BasicServiceManager;
import com.renbevex.client.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the native update engine (the "smm" library) and the update server behind it: a
 * Robolectric shadow of BasicServiceManager's native methods, registered in robolectric.properties.
 * It reads each event the client sends and answers, on the main looper, with the UI events that
 * BasicServiceManager.handleEvent reads. A registered lock is the folder that registerLock wrote
 * under the engine root (devid, devmod, devfwv, tree.xml, dma_config.txt). The update server is a
 * folder the run supplies through serve(): {@code <folder>/<ServerID of tree.xml>/<devmod>/<version>},
 * one file per firmware package, named by its version.
 */
@Implements(BasicServiceManager.class)
public class UpdateEngine {

    /** The phases, as UpdateManager reads getCurrentPhase. */
    private static final int CHECK = 0;
    private static final int DOWNLOAD = 1;
    private static final int INSTALL = 2;
    private static final int REPORT = 3;

    /**
     * Alarm ids: the confirmation awaited in a phase has the phase's number; then the
     * device-initiated check.
     */
    private static final int ALARM_DOWNLOAD_CONFIRM = DOWNLOAD;
    private static final int ALARM_INSTALL_CONFIRM = INSTALL;
    private static final int ALARM_REPORT_CONFIRM = REPORT;
    private static final int ALARM_POLLING = 4;

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private static File server;

    @RealObject
    private BasicServiceManager client;

    private File root;
    private int phase;
    private final Set<String> registered = new LinkedHashSet<>();
    /** Lock id to the package the last check offered it. */
    private final Map<String, File> offered = new LinkedHashMap<>();
    /** Lock id to the check-result entry of its downloaded package, with its path. */
    private final Map<String, JSONObject> downloaded = new LinkedHashMap<>();
    /** Alarm id to its timeout in seconds, from the client's options. */
    private final Map<Integer, Integer> timeouts = new HashMap<>();

    private int batteryLevel = -1;
    private boolean networkConnected;
    private boolean wifi;
    private boolean roaming;
    private boolean inCall;

    /** The folder that holds the update server's packages for this run. */
    public static void serve(File folder) {
        server = folder;
    }

    public static UpdateEngine get() {
        return Shadow.extract(BasicServiceManager.getInstance());
    }

    public int batteryLevel() {
        return batteryLevel;
    }

    public boolean networkConnected() {
        return networkConnected;
    }

    public boolean wifi() {
        return wifi;
    }

    public boolean roaming() {
        return roaming;
    }

    public boolean inCall() {
        return inCall;
    }

    @Implementation
    protected int initEngine(Context context, String rootPath, String initOptions) {
        root = new File(rootPath);
        phase = CHECK;
        registered.clear();
        offered.clear();
        downloaded.clear();
        timeouts.clear();
        batteryLevel = -1;
        networkConnected = wifi = inCall = false;
        // the client sends no first "roaming" report: it counts on the engine starting as roaming
        roaming = true;
        return 0;
    }

    @Implementation
    protected void destroyEngine() {
        for (int alarmId : timeouts.keySet()) {
            disarm(alarmId);
        }
        root = null;
    }

    @Implementation
    protected int getCurrentPhaseInBL() {
        return phase;
    }

    @Implementation
    protected static void alarmExpire(int alarmId) {
        get().expire(alarmId);
    }

    @Implementation
    protected void ipcSendEvent(byte[] eventBuffer) {
        Event ev;
        try {
            ev = new Event(eventBuffer);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        switch (ev.getName()) {
            case "DMA_MSG_BATTERY_LEVEL":
                batteryLevel = ev.getVar("DMA_VAR_BATTERY_LEVEL").getValue();
                break;
            case "DMA_MSG_STS_NETWORK":
                networkConnected = ev.getVar("DMA_VAR_STS_IS_CONNECTED").getValue() == 1;
                wifi = ev.getVar("DMA_VAR_STS_IS_WIFI").getValue() == 1;
                break;
            case "DMA_MSG_STS_ROAMING":
                roaming = ev.getVar("DMA_VAR_STS_IS_ROAMING").getValue() == 1;
                break;
            case "DMA_MSG_STS_VOICE_CALL_START":
            case "DMA_MSG_STS_VOICE_CALL_STOP":
                inCall = ev.getName().endsWith("START");
                break;
            case "APP_MSG_DOWNLOAD_CONFIRM_TIMEOUT":
                timeouts.put(ALARM_DOWNLOAD_CONFIRM, ev.getVar("APP_VAR_DOWNLOAD_TIMEOUT").getValue());
                break;
            case "APP_MSG_INSTALL_CONFIRM_TIMEOUT":
                timeouts.put(ALARM_INSTALL_CONFIRM, ev.getVar("APP_VAR_INSTALL_TIMEOUT").getValue());
                break;
            case "APP_MSG_REPORT_CONFIRM_TIMEOUT":
                timeouts.put(ALARM_REPORT_CONFIRM, ev.getVar("APP_VAR_REPORT_TIMEOUT").getValue());
                break;
            case "APP_MSG_DEVINIT_POLLING_INTERVAL":
                timeouts.put(ALARM_POLLING, ev.getVar("APP_MSG_DEVINIT_POLLING_INTERVAL_VALUE").getValue());
                disarm(ALARM_POLLING);
                arm(ALARM_POLLING);
                break;
            case "APP_MSG_LOCK_REGISTER":
                register(str(ev, "APP_VAR_LOCK_ID"));
                break;
            case "APP_MSG_LOCK_UNREGISTER":
                unregister(str(ev, "APP_VAR_LOCK_ID"));
                break;
            case "APP_MSG_DM_CHECK":
                if (inPhase(CHECK)) {
                    check(Notification.kDMUserInitiated);
                }
                break;
            case "APP_MSG_DM_DOWNLOAD":
                if (inPhase(DOWNLOAD)) {
                    download();
                }
                break;
            case "APP_MSG_DM_INSTALL":
                if (inPhase(INSTALL)) {
                    install();
                }
                break;
            case "APP_MSG_DM_REPORT":
                if (inPhase(REPORT)) {
                    report(str(ev, "APP_VAR_SELECTED_LOCK_IDS"));
                }
                break;
            case "APP_MSG_DM_DOWNLOAD_CANCEL":
            case "APP_MSG_DM_INSTALL_CANCEL":
                int canceled = ev.getName().contains("DOWNLOAD") ? DOWNLOAD : INSTALL;
                if (inPhase(canceled)) {
                    cancel(canceled);
                }
                break;
            default:
                break;
        }
    }

    /** A call made in another phase gets an error event and changes nothing. */
    private boolean inPhase(int expected) {
        if (phase != expected) {
            answer(new Event("APP_MSG_UI_ERROR").addVar(
                    new EventVar("APP_VAR_ERROR", BasicServiceManager.ERR_TYPE_IN_PROGRESS)));
            return false;
        }
        return true;
    }

    private void register(String lockId) {
        if (!inPhase(CHECK)) {
            return;
        }
        File dir = new File(root, lockId);
        boolean complete = lockId.equals(read(dir, "devid")) && read(dir, "devmod") != null
                && read(dir, "devfwv") != null && serverId(dir) != null && settings(dir) != null;
        if (complete) {
            registered.add(lockId);
        }
        answer(new Event("APP_MSG_UI_REGISTER_RESULT")
                .addVar(new EventVar("APP_VAR_LOCK_REGISTER_RESULT", complete ? 0 : 1))
                .addVar(new EventVar("APP_VAR_LOCK_ID", lockId)));
    }

    private void unregister(String lockId) {
        boolean known = registered.remove(lockId);
        offered.remove(lockId);
        downloaded.remove(lockId);
        answer(new Event("APP_MSG_UI_UNREGISTER_RESULT")
                .addVar(new EventVar("APP_VAR_LOCK_UNREGISTER_RESULT", known ? 0 : 1))
                .addVar(new EventVar("APP_VAR_LOCK_ID", lockId)));
    }

    /** Offers each registered lock the newest package on its server above its devfwv. */
    private void check(int initiatedMode) {
        if (!networkConnected) {
            answer(new Event("APP_MSG_UI_ERROR").addVar(
                    new EventVar("APP_VAR_ERROR", BasicServiceManager.ERR_TYPE_NETWORK_INACTIVE)));
            return;
        }
        offered.clear();
        JSONArray list = new JSONArray();
        for (String lockId : registered) {
            File dir = new File(root, lockId);
            File newest = null;
            File[] packages = server == null ? null
                    : new File(new File(server, serverId(dir)), read(dir, "devmod")).listFiles();
            String version = read(dir, "devfwv");
            for (File p : packages == null ? new File[0] : packages) {
                if (p.isFile() && compareVersions(p.getName(), version) > 0
                        && (newest == null || compareVersions(p.getName(), newest.getName()) > 0)) {
                    newest = p;
                }
            }
            if (newest != null) {
                offered.put(lockId, newest);
                list.put(entry(lockId, newest, null, 0));
            }
        }
        if (!offered.isEmpty()) {
            phase = DOWNLOAD;
            arm(ALARM_DOWNLOAD_CONFIRM);
        }
        answer(new Event("APP_MSG_UI_CHECK_RESULT")
                .addVar(new EventVar("APP_VAR_INITIATED_MODE", initiatedMode))
                .addVar(new EventVar("APP_VAR_LOCKLIST_INFO", "{\"list\":" + list + "}")));
    }

    /** Copies each offered package into its lock's folder, reporting progress as it goes. */
    private void download() {
        disarm(ALARM_DOWNLOAD_CONFIRM);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, File> offer : offered.entrySet()) {
            String lockId = offer.getKey();
            File target = new File(new File(root, lockId), offer.getValue().getName());
            int error = BasicServiceManager.ERR_TYPE_DL_NETWORK;
            if (networkConnected) {
                error = copy(lockId, offer.getValue(), target) ? 0 : BasicServiceManager.ERR_TYPE_DL_GENERAL;
            }
            if (error != 0) {
                answer(new Event("APP_MSG_DNLD_FAILURE_UI")
                        .addVar(new EventVar("DMA_VAR_ERROR", error))
                        .addVar(new EventVar("APP_VAR_LOCK_ID", lockId)));
            }
            JSONObject entry = entry(lockId, offer.getValue(), error == 0 ? target : null, error);
            if (error == 0) {
                downloaded.put(lockId, entry);
            }
            list.put(entry);
        }
        offered.clear();
        phase = downloaded.isEmpty() ? CHECK : INSTALL;
        if (phase == INSTALL) {
            arm(ALARM_INSTALL_CONFIRM);
        }
        answer(new Event("APP_MSG_UI_DOWNLOAD_RESULT")
                .addVar(new EventVar("APP_VAR_LOCKLIST_INFO", "{\"list\":" + list + "}")));
    }

    private boolean copy(String lockId, File from, File to) {
        int step = Integer.parseInt(settings(new File(root, lockId)).getProperty("download_progress_step"));
        long size = from.length();
        long block = Math.max(1, size * step / 100);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[(int) block];
            long copied = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                copied += n;
                progress(lockId, (int) (copied * 100 / size));
            }
            if (size == 0) {
                progress(lockId, 100);
            }
            return true;
        } catch (IOException e) {
            to.delete();
            return false;
        }
    }

    private void progress(String lockId, int percent) {
        answer(new Event("APP_MSG_DL_PROGRESS_UI")
                .addVar(new EventVar("DMA_VAR_DL_PROGRESS", percent))
                .addVar(new EventVar("APP_VAR_LOCK_ID", lockId)));
    }

    private void install() {
        disarm(ALARM_INSTALL_CONFIRM);
        phase = REPORT;
        arm(ALARM_REPORT_CONFIRM);
        answer(new Event("APP_MSG_UI_INSTALL_REQUEST").addVar(new EventVar("APP_VAR_LOCKLIST_INFO",
                "{\"list\":" + new JSONArray(downloaded.values()) + "}")));
    }

    /** The report of an installed lock reaches the server; the flow ends with the last one. */
    private void report(String lockId) {
        boolean pending = downloaded.remove(lockId) != null;
        if (downloaded.isEmpty()) {
            disarm(ALARM_REPORT_CONFIRM);
            phase = CHECK;
        }
        answer(new Event("APP_MSG_UI_REPORT_RESULT")
                .addVar(new EventVar("APP_VAR_REPORT_RESULT", pending ? 0 : 1))
                .addVar(new EventVar("APP_VAR_LOCK_ID", lockId)));
    }

    private void cancel(int canceledPhase) {
        if (canceledPhase == DOWNLOAD) {
            offered.clear();
            disarm(ALARM_DOWNLOAD_CONFIRM);
        } else {
            downloaded.clear();
            disarm(ALARM_INSTALL_CONFIRM);
        }
        phase = CHECK;
        answer(new Event("APP_MSG_UI_CANCEL_RESULT")
                .addVar(new EventVar("APP_VAR_DM_CANCELED_PHASE", canceledPhase)));
    }

    /** A confirmation that did not come in time ends the flow; polling checks and re-arms. */
    private void expire(int alarmId) {
        if (alarmId == ALARM_POLLING) {
            arm(ALARM_POLLING);
            if (phase == CHECK && networkConnected) {
                check(Notification.kDMDeviceInitiated);
            }
        } else if (alarmId == phase) {
            offered.clear();
            downloaded.clear();
            phase = CHECK;
            if (alarmId == ALARM_DOWNLOAD_CONFIRM) {
                answer(new Event("APP_MSG_UI_DOWNLOAD_CONFIRM_TIMEOUT"));
            } else if (alarmId == ALARM_INSTALL_CONFIRM) {
                answer(new Event("APP_MSG_UI_INSTALL_CONFIRM_TIMEOUT"));
            }
        }
    }

    private JSONObject entry(String lockId, File pkg, File path, int error) {
        try {
            String version = pkg.getName();
            JSONObject p = new JSONObject()
                    .put("version", version)
                    .put("description", read(new File(root, lockId), "devmod") + " " + version)
                    .put("dpSize", pkg.length())
                    .put("vdmError", error);
            if (path != null) {
                p.put("pkgpath", path.getAbsolutePath());
            }
            return new JSONObject().put("lock", lockId).put("pkg", p);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a UI event back to the client, as the engine's thread would, on the main looper. */
    private void answer(Event ev) {
        try {
            byte[] bytes = ev.toByteArray();
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(
                    client, "recvEvent", ClassParameter.from(byte[].class, bytes)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void arm(int alarmId) {
        Integer seconds = timeouts.get(alarmId);
        if (seconds != null && seconds > 0) {
            ReflectionHelpers.callInstanceMethod(client, "setAlarm",
                    ClassParameter.from(int.class, alarmId), ClassParameter.from(int.class, seconds));
        }
    }

    private void disarm(int alarmId) {
        ReflectionHelpers.callInstanceMethod(client, "resetAlarm", ClassParameter.from(int.class, alarmId));
    }

    private static String str(Event ev, String name) {
        return new String(ev.getVar(name).getStrValue());
    }

    private static String read(File dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static String serverId(File dir) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "tree.xml"))
                    .getElementsByTagName("ServerID").item(0).getTextContent().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static Properties settings(File dir) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "dma_config.txt"))) {
            p.load(in);
            return p.getProperty("download_progress_step") == null ? null : p;
        } catch (IOException e) {
            return null;
        }
    }

    /** Compares the numbers in two versions in turn: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        Matcher ma = NUMBER.matcher(a);
        Matcher mb = NUMBER.matcher(b);
        while (true) {
            boolean hasA = ma.find();
            boolean hasB = mb.find();
            if (!hasA || !hasB) {
                return Boolean.compare(hasA, hasB);
            }
            int c = new BigInteger(ma.group()).compareTo(new BigInteger(mb.group()));
            if (c != 0) {
                return c;
            }
        }
    }
}
