/*
 * Static helpers for the lock SDK. They pack names into fixed 16-byte fields, decode
 * zero-terminated version strings and two-byte error codes from lock replies, and map those codes
 * to string resources. They also send in-process local broadcasts that carry results to listeners.
 * File helpers read whole files into memory, copy, delete and log them, and report failure as null
 * or false instead of throwing. Bluetooth helpers check the adapter or ask the user to enable it.
 * The class keeps no mutable state, so its methods can be called in any order.
 */
package com.melvelia.multilocksdk.bluetooth;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvelia.multilocksdk.R;
import com.melvelia.multilocksdk.helpers.Constant;
import com.melvelia.multilocksdk.managers.LockManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class BLEHelper
{
    public static final int SCANNING_TIME          = 1300;
    public static final int SCANNING_TIME_OLD_LOCKS= 2500;
    private static final String TAG = "BLEHelper";
    public static final byte EMPTY_BYTE = 0;
    public static final byte FULL_BYTE = (byte)0xFF;
    /**
     * Log tag used by deleteFile, so file deletions can be filtered apart from the class's own TAG
     * output.
     */
    public static final String QA = "QA";
    public static final String QA_LOCK_STATE = "QA_LOCK_STATE";

    /**
     * Builds a field of exactly size characters: longer names are truncated and shorter ones
     * padded with spaces. For example, "Door" with size 16 becomes "Door" plus 12 spaces, which is
     * 16 bytes. The bytes use the platform default charset, so non-ASCII characters can make the
     * array longer than size.
     */
    public static byte[] returnByteArray(String name,int size)
    {
        StringBuilder keyName = new StringBuilder();

        for(int i=0;i<size;i++)
        {
            if(name.length()>i)
                keyName.append(name.charAt(i));
            else {
                keyName.append(' ');
            }
        }
        return keyName.toString().getBytes();
    }

    /**
     * Map a lock error code to the string resource describing it
    */
    public static int getErrorResource(int error)
    {
        // Zero and negative codes, including the -1 that getErrorCode returns when no error bytes
        // were sent, all map to the general error.
        if(error<=0)
        {
            return R.string.error_general_error;
        }
        switch (error)
        {
            case 1:
                return R.string.error_str_invalid_length;
            case 13:
                return R.string.error_user_name_is_already;
            case 25:
                return R.string.error_str_lock_return_error;
            case 24:
                return R.string.error_str_communication_with_lock;
            case 14:
                return R.string.error_str_incorrect_password;
            case 7:
                return R.string.error_str_incorrect_user_password;
            case 3:
            case 4:
                return R.string.error_str_invalid_command;
            case 17:
            case 16:
                return R.string.error_str_key_not_valid;
            case 32:
            case 31:
            case 36:
                return R.string.calibration_lock_general_error;
            case 35:
            case 34:
            case 37:
                return R.string.calibration_magnet_general_error;
            case 23:
                return R.string.error_str_lock_is_busy;
            case 5:
                return R.string.error_str_app_code_length_invalid;
            case 28:
                return R.string.error_str_wait_30_min;
            case 102:
                return R.string.error_str_op_error;
            // Codes 2, 6, 8 and 26 have no specific message and share the general error with any
            // unlisted code.
            case 2:
            case 6:
            case 8:
            case 26:
            default:
                return R.string.error_general_error;
        }
    }

    /**
     * Reads the two-byte little-endian "ERROR_CODE" array from a response bundle, or returns -1
     * when the key is absent. The array must hold at least two bytes.
     */
    public static int getErrorCode(Bundle data)
    {
        byte[] errorBytes = data.getByteArray("ERROR_CODE");
        int error =  -1;

        if(errorBytes!=null)
        {
            // The low byte is masked to stay unsigned, but the high byte is not, so a high byte
            // above 0x7F gives a negative code. For example, {0x19, 0x00} gives 25, which maps to
            // the lock-return error.
            error = (errorBytes[1] << 8) | (errorBytes[0] & 0xFF);
        }
        return error;
    }

    public static byte[] convertUserNameToByte(String userName)
    {
        return BLEHelper.returnByteArray(userName,16);
    }

    public static byte[] convertLockNameToByte(String lockName)
    {
        return BLEHelper.returnByteArray(lockName,16);
    }

    /**
     * Match to valid lock name as A-Z,a-z,0-9 space ,_ and -
     */
    public static boolean isLockNameLegal(String lockName)
    {
        // The first character must be a word character or hyphen, and later characters may also be
        // whitespace. "Front door" passes; " door" and the empty string fail. \w also admits
        // underscore.
        return lockName.matches("^[\\w-][\\w-\\s]*$");
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process, so
     * listeners must register with the same manager.
     */
    public static void sendBroadcast(String action,Context context)
    {
        Log.d(LockManager.TAG, "Broadcast = " + action);
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcastWithBundle(String action,Bundle bundle,Context context)
    {
        Log.d(LockManager.TAG, "Broadcast with bundle = " + action);
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers read the index back with Constant.BUNDLE_INDEX.
     */
    public static void sendBroadcastWithIndex(String action,int index,Context context)
    {
        Log.d(LockManager.TAG, "Broadcast with index = " + action);

        Intent intent = new Intent(action);
        Bundle data = new Bundle();
        data.putInt(Constant.BUNDLE_INDEX,index);
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static byte[] readFromDownloadFolder(String fileName)
    {
        // Resolves the name against the public shared Downloads directory on external storage.
        String firmwarePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileName;
        return readFromFile(new File(firmwarePath));
    }

    public static byte[] readFromFile(File file)
    {
        byte[] bArray = null;
        try {
            // The buffer is sized from the file length cast to int, so the whole file is held in
            // memory at once.
            bArray = new byte[(int)file.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            // readFully fills the whole buffer or throws; a short read surfaces as an IOException,
            // and the method then returns null.
            dis.readFully(bArray);
            dis.close();
        }
        catch (FileNotFoundException ex) {
            Log.d(TAG, "File not found - " + file.getAbsolutePath());
            ex.printStackTrace();
            bArray = null;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            bArray = null;
        }
        Log.d(TAG, "");
        return bArray;
    }

    /**
     * Matches the fully qualified class name against the services that ActivityManager reports as
     * running, and stops at the first match.
     */
    public static boolean isServiceRunning(final Context context, final String className)
    {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (className.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the tree under dir depth-first, recursing into each subdirectory after logging its name.
     */
    public static void printFiles(File dir)
    {
        File[] dirListing = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read, which also
        // ends the recursion at plain files.
        if (dirListing == null) {
            return;
        }
        Log.d(TAG, "Folder " + dir.getAbsolutePath() + ":" + dirListing.length + " Files");
        for(File child : dirListing) {
            if (child.isFile()) {
                Log.d(TAG, "FILE = " + child.getName());
            }
            else {
                Log.d(TAG, "DIR = " + child.getName());

                printFiles(child);
            }
        }
    }

    public static void LogError(String TAG, String errorMessage){
        Log.e(TAG, "########### " + errorMessage + " ###########");
    }

    public static void LogInfo(String TAG, String message){
        Log.i(TAG, "********** " + message + " **********");
    }

    public static void LogWarning(String TAG, String message){
        Log.e(TAG, "^^^^^^^^^ " + message + " ^^^^^^^^^");
    }

    /**
     * Returns File.delete's result, which is false when the path is missing or is a non-empty
     * directory.
     */
    public static boolean deleteFile(String path){
        LogWarning(QA, "deleteFile: " + path);
        return new File(path).delete();
    }

    /**
     * ask the user to turn on Bluetooth in case it disable
     *
     * @param act         - from witch activity to request turn on BT
     * @param requestCode - result code
     * @return <code>true</code> - Bluetooth is already enable<br><code>false</code> - Bluetooth is turn on
     */
    public static boolean turnOnBluetooth(Activity act, int requestCode)
    {
        BluetoothAdapter mBluetoothAdapter;
        // With a null activity no request is made and the method returns false.
        if(act != null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // A device with no Bluetooth adapter is treated like a disabled one, and the enable
            // request is still launched.
            if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Negative request codes are clamped to 0. The caller gets the user's answer in
                // onActivityResult under this code, while this method returns false right away.
                act.startActivityForResult(enableBtIntent, requestCode < 0 ? 0 : requestCode);
            } else {
                return true;
            }
        }
        return false;
    }

    public static void logByteArray(String name, byte[] data)
    {
        Log.d(TAG, name + ":" + getPrintableByteArray(data));
    }

    private static StringBuilder getPrintableByteArray(byte[] data)
    {
        StringBuilder result = new StringBuilder();
        int decimalValue = 0;
        for (byte b : data) {
            // Each byte is appended as an unsigned decimal with no separator. For example, {0x01,
            // 0xFF} prints as "1255".
            decimalValue = b & 0xFF; // convert from signed to unsigned by
            // 'AND' with the lowest 8bits
            result.append(decimalValue);
        }
        return result;
    }

    /**
     * Decode the bytes array up to the first zero byte
     *
     * @return version lock string
     */
    public static String readVersion(byte[] bytes)
    {
        // Counts bytes up to the first zero, or the whole array if there is none. For example,
        // {'1','.','2',0,'9'} gives length 3 and the version "1.2".
        int bufferLength = 0;
        for(byte b : bytes)
        {
            if(b != 0)
                bufferLength++;
            else
                break;
        }
        // The buffer's capacity equals the copied length, so buffer() holds just those bytes and
        // no trailing padding.
        ByteArrayBuffer baf = new ByteArrayBuffer(bufferLength);
        baf.append(bytes, 0, bufferLength);
        return new String(baf.buffer());
    }

    /**
     * Decode the bytes array up to the first zero byte
     *
     * @return list of supported lock version
     */
    public static String[] readSupportedVersions(byte[] bytes)
    {
        int bufferLength = 0;
        for(byte b : bytes)
        {
            if(b != 0)
                bufferLength++;
            else
                break;
        }
        ByteArrayBuffer baf = new ByteArrayBuffer(bufferLength);
        baf.append(bytes, 0, bufferLength);
        // Splits the decoded text on commas. For example, "1.0,1.1" gives {"1.0", "1.1"}.
        return new String(baf.buffer()).split(",");
    }

    /**
     * build Lock Status to set log byte of lock settings
     *
     */
    public static byte getLockStatus(boolean isLockModeOn, boolean isVoiceOn)
    {
        // Bit 0x02 marks lock mode off and bit 0x04 marks voice off; every other bit stays 0. For
        // example, lock mode on with voice off gives 0x04.
        byte log = 0x0;
        if(!isLockModeOn)
            log |= 0x02;
        if(!isVoiceOn)
            log |= 0x04;
        else
            log &= 0xFB; // clear bit 0x04
        return log;
    }

    /**
     * compare between two array of bytes
     *
     * @return true id equals otherwise false
     */
    public static boolean compare(byte[] byteArray1, byte[] byteArray2)
    {
        // Null or different-length arrays are never equal, even when both are null.
        if(byteArray1 == null || byteArray2 == null || byteArray1.length != byteArray2.length)
            return false;
        for (int i = 0; i < byteArray1.length; i++) {
            if (byteArray1[i] != byteArray2[i])
                return false;
        }
        return true;
    }

    public static boolean copyFile(File src, File dst)
    {
        try
        {
            File sd = Environment.getExternalStorageDirectory();
            // The copy runs only when external storage is writable and src exists. Only an
            // exception, such as a missing destination folder, gives false.
            if (sd.canWrite())
            {
                if (src.exists())
                {
                    // try-with-resources closes both channels even when the transfer throws.
                    try (FileChannel myFile = new FileInputStream(src).getChannel();
                         FileChannel myBackupFile = new FileOutputStream(dst).getChannel()) {
                        myBackupFile.transferFrom(myFile, 0, myFile.size());
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Takes a full path despite its name; it only delegates to readFromDir.
     */
    public static byte[] getHexData(String name){
        return BLEHelper.readFromDir(name);
    }

    public static byte[] readFromDir(String absolutePath)
    {
        Log.d(TAG, "Read from file : " + absolutePath);
        return readFromFile(new File(absolutePath));
    }
}
