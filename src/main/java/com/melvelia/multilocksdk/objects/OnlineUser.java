package com.melvelia.multilocksdk.objects;

/**
 * The app's user as registered with the web server: saved when an owner is set and sent by
 * registerOnlineUser.
 */
public class OnlineUser extends User {
    private String email;
    private String userName;
    private String password;
    private String phone;

    public OnlineUser(int role, String email, String userName, String password, String phone) {
        super(userName, role);
        this.email = email;
        this.userName = userName;
        this.password = password;
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }
}
