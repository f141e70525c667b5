/*
 * Plain data holder for one lock; the constructor sets only lockId, leaving the other fields null.
 */
package com.renbevex.client;

public class Lock {
    public String version;
    public String vendor;
    public String lockId;
    public String domain;
    public String model;


    public Lock (String lockId) {
        this.lockId = lockId;
    }
}
