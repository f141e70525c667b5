package com.melvelia.multilocksdk.objects;

public class Error {

    public enum ErrorDomain {
        SERVER, BLE, LOCK, SDK
    }

    // define the domain of the error:
    // Server - error from the server
    // BLE - error while connecting to the lock
    // Lock - error from the lock itself
    // SDK - errors from the sdk
    public ErrorDomain mDomain;

    // error code to categorize the error
    public int mErrorCode;

    // error message
    public String mErrorMsg;

    /**
     * Stores the arguments unchecked; the fields stay public and mutable, so a null domain or
     * message passes through.
     */
    public Error(ErrorDomain domain, int errorCode, String errorMsg) {
        mDomain = domain;
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }
}
