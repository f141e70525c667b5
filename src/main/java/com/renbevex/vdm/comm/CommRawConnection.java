package com.renbevex.vdm.comm;

/**
 * Call init before open; send and receive work only on an open connection.
 */
public interface CommRawConnection {

    /*
    Initialize usage for the raw connection
     */
    void init(String proxy, CommHttpAuth.Level proxy_auth_level, String cred_name, String cred_pass, boolean use_ssl)
            throws VdmCommException;

    /*
    Establishes connection to host:port
     */
    void open(String host, int[] ports) throws VdmCommException;

    /*
    Close all current connections
     */
    void close();

    /*
    Send data on the open connection
     */
    void send(byte[] blocks) throws VdmCommException;

    /*
    Receive data on the open connection
     */
    int receive(byte[] buffer) throws VdmCommException;

    /*
    Set connection timeout
     */
    void setConnectionTimeout(int msTimeout);
}
