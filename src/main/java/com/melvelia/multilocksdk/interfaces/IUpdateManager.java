/*
 * Receives the Package produced once an extraction has finished.
 */
package com.melvelia.multilocksdk.interfaces;

public interface IUpdateManager {
    void onExtractComplete(com.renbevex.client.Package lockPackage);
}
