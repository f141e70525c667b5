/*
 * Keeps the SDK's lasting state in two SharedPreferences files. The "locks" file holds the
 * paired-lock list and the wizard flag, and the "pref" file holds everything else. Locks and the
 * online user are stored as Gson JSON, the app id as Base64 text, and the rest as plain values.
 * getAppId settles the app id once: the first call records the app version and, if no id is stored
 * yet, either derives one from the device id or generates 16 random bytes. Every later call
 * returns the stored id. copyPersistentFromTo moves all entries of one preferences file into
 * another.
 */
package com.melvelia.multilocksdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.OnlineUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class PersistentData {
    private static final String TAG = "PersistentData";
    private static final String PREF_SETTINGS = "pref";
    private static final String LOCKS = "locks";
    private static final String ONLINE_USER = "onlineUser";
    private static final String NEED_PASSCODE = "needPasscode";
    private static final String APP_PASSCODE = "AppPasscode";
    private static final String QUESTION_RECOVER = "questionRecover";
    private static final String ANSWER_RECOVER = "answerRecover";
    private static final String SERVICE_SHOULD_RUN = "ServiceShouldRun";
    /**
     * Both editors below use apply, which writes asynchronously, except in copyPersistentFromTo.
     */
    private SharedPreferences locksPref;
    private SharedPreferences settings;

    private static final String LOCKS_SETTINGS = "locks";
    private static final String WIZARD = "WIZARD";
    private static final String STR_APP_ID = "appId";
    private static final String STR_APP_VERSION = "version";

    private static final String FIRST_TIME = "FIRST_TIME";
    private static final String REGISTER = "register";

    private static final String KESO = "KESO";

    private static final String LAST_LOCK = "LAST_LOCK";

    public PersistentData(Context context) {
        locksPref = context.getSharedPreferences(LOCKS_SETTINGS, Context.MODE_PRIVATE);
        settings = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Copies only String, Integer, Long, Float and Boolean values. A value of any other type, such
     * as a string set, matches no branch and is not copied, yet it is still removed when the
     * source file is cleared.
     */
    public static boolean copyPersistentFromTo(Context context, String fromFileName, String toFileName) {
        SharedPreferences from = context.getSharedPreferences(fromFileName, Context.MODE_PRIVATE);
        SharedPreferences to = context.getSharedPreferences(toFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor toEditor = to.edit();

        for (Map.Entry<String,?> entry : from.getAll().entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            if (v instanceof String) {
                toEditor.putString(key, ((String) v));
            } else if (v instanceof Integer) {
                toEditor.putInt(key, ((Integer) v));
            } else if (v instanceof Long) {
                toEditor.putLong(key, ((Long) v));
            } else if (v instanceof Float) {
                toEditor.putFloat(key, ((Float) v));
            } else if (v instanceof Boolean) {
                toEditor.putBoolean(key, ((Boolean) v));
            }
        }

        // clear old
        from.edit().clear().apply();

        // commit new
        return toEditor.commit();
    }

    /**
     * Methods for version of app in preferences
     */
    public void setVersionOnPersistent(int versionApp) {
        settings.edit().putInt(STR_APP_VERSION, versionApp).apply();
    }

    public int getVersionFromPersistent() {
        // -1 means no version has ever been stored, and getAppId uses it as its first-run marker.
        return settings.getInt(STR_APP_VERSION, -1);
    }

    /**
     * Methods for appId in preferences
     */
    public void setAppIdOnPersistent(byte[] appId) {
        // SharedPreferences cannot hold byte arrays, so the id is kept as Base64 text and decoded
        // with the same flag in getAppIdFromPersistent.
        String strBase64 = Base64.encodeToString(appId, Base64.DEFAULT);
        settings.edit().putString(STR_APP_ID, strBase64).apply();
    }

    public byte[] getAppIdFromPersistent() {
        String strBase64 = settings.getString(STR_APP_ID, null);
        if (strBase64!= null) {
            return Base64.decode(strBase64, Base64.DEFAULT);
        } else {
            return null;
        }
    }

    private byte[] generateAppId() {
        byte[] arr = new byte[16];
        // Gives 16 random bytes, the same length that getOldAppId produces.
        SecureRandom random = new SecureRandom();
        random.nextBytes(arr);
        return arr;
    }

    /**
     * Only the first call does any work: lock is dereferenced only then, and the stored version is
     * never compared again, so a later app update keeps the same id. If the package lookup fails,
     * versionApp stays 0, and 0 is stored, which still counts as "set".
     */
    public byte[] getAppId(Context context, Lock lock) {
        int versionApp = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionApp = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (getVersionFromPersistent() == -1) {
            setVersionOnPersistent(versionApp);
            if (getAppIdFromPersistent() == null) {
                // On the first run, a lock that already has a key gets an id derived from the
                // device id; a lock without one gets a random id.
                if (lock.getKey() != null) {
                    setAppIdOnPersistent(getOldAppId(context));
                } else {
                    setAppIdOnPersistent(generateAppId());
                }
            }
            return getAppIdFromPersistent();
        } else {
            return getAppIdFromPersistent();
        }
    }

    /**
     * Always yields 16 bytes from the device id (random ones when the phone has none). Longer ids
     * keep their first 16 bytes, and shorter ones are repeated until the buffer is full. For
     * example, a 15-character id gives its 15 bytes followed by its first byte again.
     */
    private byte[] getOldAppId(Context context) {
        final int LEN = 16;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String mtlTallyID = telephonyManager.getDeviceId();
        // A phone with no radio has no device id to derive it from: a fresh id is made instead.
        if (mtlTallyID == null) {
            return generateAppId();
        }
        byte[] result;
        int smallerAlloc;
        int bytesToWrite;
        
        if (mtlTallyID.length() > LEN) {
            result = Arrays.copyOf(mtlTallyID.getBytes(), LEN);
        } else {
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(LEN);
            bytesToWrite = LEN;
            // Appends the id repeatedly until 16 bytes are written. For a 6-character id the
            // pieces are 6, 6 and then 4 bytes.
            while (bytesToWrite > 0) {
                smallerAlloc = (bytesToWrite > mtlTallyID.length()) ? mtlTallyID.length() : bytesToWrite;
                byteArrayBuffer.append(mtlTallyID.getBytes(), 0, smallerAlloc);
                bytesToWrite -= smallerAlloc;
            }
            // Exactly 16 bytes were appended to a buffer created with capacity 16, so its backing
            // array is the finished id.
            result = byteArrayBuffer.buffer();
        }
            
        return result;
    }

    public String getProvider() {
        // The provider string is stored under the key "default", and "default" is also what comes
        // back when none has been set.
        return this.settings.getString("default", "default");
    }

    public void setProvider(String provider) {
        settings.edit().putString("default", provider).apply();
    }

    public void saveLocks(List<Lock> locks) {
        GsonBuilder builder = new GsonBuilder();

        Gson gson = builder.create();

        // Replaces the whole stored list with the JSON of the given one.
        locksPref.edit().putString(LOCKS, gson.toJson(locks)).apply();
    }

    public ArrayList<Lock> getLocks() {
        Gson gson = new Gson();
        ArrayList<Lock> pairedLocks = null;
        String pref = locksPref.getString(LOCKS, null);

        if (pref != null) {
            // Gson parses into an array, which is then wrapped in an ArrayList so callers can add
            // and remove entries.
            pairedLocks = new ArrayList<>(Arrays.asList(gson.fromJson(pref, Lock[].class)));
        }
        // When nothing has been stored, callers get an empty list instead of null.
        if (pairedLocks == null) {
            pairedLocks = new ArrayList<>();
        }

        // Every loaded lock has resetSession called before it is returned, so each call hands back
        // freshly reset objects.
        for (Lock lock : pairedLocks) {
            lock.resetSession();
        }
        return pairedLocks;
    }

    public OnlineUser getUser() {
        Gson gson = new Gson();
        String pref = settings.getString(ONLINE_USER, null);
        // Returns null when no user has been saved, because Gson gives null for null input.
        return gson.fromJson(pref, OnlineUser.class);
    }

    public void saveUser(OnlineUser onlineUser) {
        Gson gson = new Gson();
        String onlineUserJson = gson.toJson(onlineUser);
        settings.edit().putString(ONLINE_USER, onlineUserJson).apply();
    }

    /**
     * passwordHint needs at least three entries: index 0 is the passcode, 1 the recovery question
     * and 2 the answer. getAppCode and getHintRecover read them back.
     */
    public void setNeedPasscode(boolean needPasscode, String[] passwordHint) {
        SharedPreferences.Editor preferencesEditor = this.settings.edit();
        preferencesEditor.putBoolean(NEED_PASSCODE, needPasscode);
        preferencesEditor.putString(APP_PASSCODE, passwordHint[0]);
        preferencesEditor.putString(QUESTION_RECOVER, passwordHint[1]);
        preferencesEditor.putString(ANSWER_RECOVER, passwordHint[2]);
        preferencesEditor.apply();
    }

    public boolean isPasscodeNeeded() {
        return settings.getBoolean(NEED_PASSCODE, false);
    }

    public String getAppCode() {
        return settings.getString(APP_PASSCODE, "");
    }

    public void setServiceShouldRun(boolean isServiceShouldRun) {
        settings.edit().putBoolean(SERVICE_SHOULD_RUN, isServiceShouldRun).apply();
    }

    public String[] getHintRecover() {
        String questionRecover = settings.getString(QUESTION_RECOVER, "");
        String answerRecover = settings.getString(ANSWER_RECOVER, "");

        return new String[]{questionRecover, answerRecover};
    }

    public boolean isFirstTimeRunning() {
        // Reading this flag has a side effect: only the very first call returns true, because that
        // call stores false for all later ones.
        boolean firstTimeFlag = settings.getBoolean(FIRST_TIME, true);

        if (firstTimeFlag) {
            settings.edit().putBoolean(FIRST_TIME, false).apply();
        }

        return firstTimeFlag;
    }

    public boolean isKesoSet() {
        return settings.getBoolean(KESO, false);
    }

    public void setKeso() {
        settings.edit().putBoolean(KESO, true).apply();
    }

    public void setLastConnectedLockName(String lockName) {
        settings.edit().putString(LAST_LOCK, lockName).apply();
    }

    public String geLastConnectedLockName() {
        // Returns an empty string when no lock name has been recorded.
        return settings.getString(LAST_LOCK, "");
    }

    public void setWizardFlag(boolean wizardFlag) {
        // Unlike the other flags, this one lives in the "locks" file.
        locksPref.edit().putBoolean(WIZARD, wizardFlag).apply();
    }

    public boolean isNeedWizard() {
        return locksPref.getBoolean(WIZARD, false);
    }
}
