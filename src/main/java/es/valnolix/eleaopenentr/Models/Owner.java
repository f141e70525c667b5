/*
 * Plain bean holding the five strings the owner form collects: email, lock name, password, phone
 * and user name, each with a getter and setter. Nothing is checked or derived here. Each setter
 * stores its argument as given, null included, and each getter returns it unchanged.
 */
package es.valnolix.eleaopenentr.Models;

/**
 * What the owner form collects for a new lock owner.
 */
public class Owner {
    private String email;
    private String lockName;
    private String password;
    private String phone;
    private String userName;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
