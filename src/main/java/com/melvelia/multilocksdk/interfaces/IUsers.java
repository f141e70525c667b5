/*
 * Exposes a user's disabled flag, name, integer role and integer state.
 */
package com.melvelia.multilocksdk.interfaces;

public interface IUsers {
    boolean isDisable();

    String getUserName();

    int getUserRole();

    int getUserState();
}
