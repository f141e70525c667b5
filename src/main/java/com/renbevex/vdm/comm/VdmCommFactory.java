package com.renbevex.vdm.comm;

/**
 * Makes the raw connections that VdmComm opens for the update engine.
 */
public class VdmCommFactory {
}
