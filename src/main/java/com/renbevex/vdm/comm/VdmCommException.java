package com.renbevex.vdm.comm;

/**
 * A failure of the update engine's communication layer.
 */
public class VdmCommException extends Exception {
    public VdmCommException(String message) {
        super(message);
    }
}
