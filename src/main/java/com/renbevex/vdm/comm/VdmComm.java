package com.renbevex.vdm.comm;

/**
 * The update engine's communication layer: the connections it opens come from the factory and
 * time out after the given number of seconds.
 */
public class VdmComm {
    private final VdmCommFactory factory;
    private int connectionTimeout;

    public VdmComm(VdmCommFactory factory) throws VdmCommException {
        this.factory = factory;
    }

    public void setConnectionTimeout(int seconds) {
        connectionTimeout = seconds;
    }
}
