/*
 * File and JSON helpers for the client. They copy bundled assets into the app's files directory,
 * delete a directory's files, write a configuration file, and turn a JSON lock list into Package
 * objects. All methods are static and share no state apart from constants.
 */
package com.renbevex.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Subfolder of the app's assets that createAssets lists and copies.
     */
    public static final String ASSETS_DIR  = "files";
    public static final int BYTE_ARRAY_SIZE = 1024;

    private static final String LOG_TAG = "Util";

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The target is truncated first
     * because it is opened without append. Only the output is closed here, so the caller still
     * owns and must close the input stream.
     */
    public static void copyFiles (InputStream in, File f) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[BYTE_ARRAY_SIZE];
        int count;
        try {
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } finally {
            out.close();
        }
    }

/*
    Find files in asset folder and copy them to our app folder
 */
    public static void createAssets (Context context) throws IOException{
        // copy assets from asset folder into app folder
        AssetManager am = context.getAssets();
        String[] assetslst = am.list(ASSETS_DIR);
        String filesdir = context.getFilesDir().getAbsolutePath();
        for (String asset : assetslst) {
            Log.d(LOG_TAG, "createAssets::Found asset: " + asset);
            try {
                // An asset is skipped as soon as a file with its name can be opened, so a file
                // that already exists is never refreshed from a newer asset.
                FileInputStream fd = new FileInputStream(new File(filesdir, asset));
                Log.d(LOG_TAG, "Filename '" + asset + "' already exists");
                fd.close();
            }
            catch (FileNotFoundException e) {
                Log.d(LOG_TAG, "Filename '" + asset + "' doesn't exist, creating from asset");
            // Copy file from asset folder into our app working directory
                InputStream assets_fd = am.open(ASSETS_DIR + '/' + asset);
                try {
                    Util.copyFiles(assets_fd, new File(filesdir, asset));
                } finally {
                    assets_fd.close();
                }
            }
        }
    }

    /**
     * Removes only one level of entries. A child that is itself a non-empty directory is not
     * deleted, and then the directory itself stays too, because the results of delete are not
     * checked. A non-directory argument is only logged.
     */
    public static void deleteFiles (File dir) {
        // Delete all files from given directory
        if (dir != null) {
            Log.e(LOG_TAG, "+deleteFiles::dir name is " + dir.getName());
            if (dir.isDirectory()) {
                Log.e(LOG_TAG, "Is a dir");
                String[] children = dir.list();
                for (String afile : children) {
                    Log.d(LOG_TAG, "deleteFiles:: file: " + afile);
                    new File(dir, afile).delete();
                }
                // delete the directory
                dir.delete();
            }
            Log.e(LOG_TAG, "-deleteFiles");
        }
    }
    /**
     * Writes data to dir/filename, replacing any old contents, using the platform's default
     * charset. Failures are only printed, so the caller cannot tell whether the file was written.
     */
    public static void createLockConfiguration (File dir, String filename, String data) {
        File file = new File(dir, filename);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false)));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (bw != null) {
            try {
                bw.write(data);
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Reached when the write, flush or first close fails. Closing again releases the
                // stream on that path.
                try {
                    bw.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * Expects {"list":[{"lock":...,"pkg":{...} or null}, ...]} and returns one Package per entry,
     * in array order. For example, {"list":[{"lock":"A","pkg":null}]} gives a single Package whose
     * lockId is "A" and whose other fields keep their defaults.
     */
    public static List<Package> doJsonParse(String jsonStr) {
        List<Package> locklst = new ArrayList<>();
        JSONArray jsonArray;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Getting Array of packages
            jsonArray = jsonObj.getJSONArray("list");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = (JSONObject) jsonArray.opt(i);
                String lockid = entry.getString("lock");
                // isNull is true both for an explicit null and for a missing key, and both cases
                // give a bare Package.
                if (!entry.isNull("pkg")) {
                    JSONObject pkg = entry.getJSONObject("pkg");
                    Package lockObj = new Package(lockid);
                    lockObj.version = pkg.getString("version");
                    lockObj.description = pkg.getString("description");
                    // Only pkgpath is optional; its absence leaves path null instead of failing
                    // the whole parse.
                    try {
                        lockObj.path = pkg.getString("pkgpath");
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "no value for path");
                        lockObj.path = null;
                    }
                    // flags and result are never read from JSON and stay 0.
                    lockObj.size = pkg.getInt("dpSize");
                    lockObj.vdmError = pkg.getInt("vdmError");
                    locklst.add(lockObj);
                } else {
                    locklst.add(new Package(lockid));
                }
            }
        } catch (final JSONException e) {
            System.out.println("Jsons parse error !");
            e.printStackTrace();
            // Any other missing or mistyped key, or malformed JSON, discards the entries parsed so
            // far and returns null rather than an empty list.
            return null;
        }
        return locklst;
    }
}
