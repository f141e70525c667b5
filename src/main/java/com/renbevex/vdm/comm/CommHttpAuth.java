package com.renbevex.vdm.comm;

/**
 * HTTP authentication of the update engine's connections.
 */
public class CommHttpAuth {
    /**
     * How a proxy authenticates: none, basic or digest.
     */
    public enum Level {
        NONE, BASIC, DIGEST
    }
}
