/*
 * Plain bean for one lock user. The name, PIN and password are strings, and the expiration time
 * and role are ints. Setters store values without checks. Until they are set, the strings read
 * null and the two ints read 0. No unit or range for expirationTime or role is fixed here.
 */
package es.valnolix.eleaopenentr.Models;

/**
 * What the user form collects for a new lock user.
 */
public class UserData {
    private String userName;
    private String pin;
    private int expirationTime;
    private String password;
    private int role;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
