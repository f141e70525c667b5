/*
 * Receives a single String result through onResult.
 */
package com.melvelia.multilocksdk.interfaces;

public interface IDataHandler {
    void onResult(String result);
}
