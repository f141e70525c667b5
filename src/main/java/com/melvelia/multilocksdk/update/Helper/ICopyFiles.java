package com.melvelia.multilocksdk.update.Helper;

import android.content.res.AssetManager;

import java.io.File;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface ICopyFiles {
    /**
     * Copy Files from Assets folder to the given file
     *
     * @param manager - Application assets manager
     * @param file    - Destination folder
     */
    void copyFiles(AssetManager manager, File file);
}
