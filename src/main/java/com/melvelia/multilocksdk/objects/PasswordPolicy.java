package com.melvelia.multilocksdk.objects;

import java.security.SecureRandom;
import java.util.ArrayList;

public class PasswordPolicy {
    private static final int PASSWORD_LENGTH = 6;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null or shorter than passwordLength always fails. With passwordLength 4 only the exact
     * string "0000" is rejected. Any other length needs a lowercase letter, an uppercase letter
     * and a digit from 1 to 9.
     */
    public static boolean isMatchPolicy(String password, int passwordLength) {
        /*
            RULES:
            1. must be 6 characters or longer(for multy 4 chars)
         */
        boolean matches = true;

        if (password != null && password.length() >= passwordLength) { // make sure the password is 6 characters or longer
            if (passwordLength == 4) { //check if multy password is not 0000
                if (password.equalsIgnoreCase("0000")) {
                    matches = false;
                }
            } else {
                if (!isContain(password, 'a', 'z') || !isContain(password, 'A', 'Z') || !isContain(password, '1', '9')) {
                    matches = false;
                }
            }
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * True if password holds any character in the inclusive range from..to. The range is walked
     * one char at a time.
     */
    private static boolean isContain(String password, char from, char to) {
        boolean found = false;
        for (char ch = from; ch <= to; ch++) {
            String str = String.valueOf(ch);
            found = password.contains(str);
            if (found) {
                break;
            }
        }
        return found;
    }

    public static String generatePassword() {
        //This method add to the define list the signs that are possible
        ArrayList<Character> characters = new ArrayList<>();
        StringBuilder createPassword = new StringBuilder();

        for (int i = 65; i<= 90; i++) { //capital letters
            if (i != 73 && i != 79) //there aren't I or O capital characters
                characters.add((char)i);
        }
        for (int i = 49; i <= 57; i++) { //numbers
            if (i != 48) //there aren't 0 numeric characters
                characters.add((char)i);
        }
        for (int i = 97; i <= 122; i++) { //small letters
            if (i != 108) //there aren't l small characters
                characters.add((char)i);
        }

        // The alphabet holds 24 uppercase letters, 9 digits and 25 lowercase letters, 58 symbols
        // in all, each drawn with equal odds.
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            createPassword.append(characters.get(RANDOM.nextInt(characters.size())));
        }

        // Retries with a fresh draw until the candidate passes isMatchPolicy at length 6.
        return isMatchPolicy(createPassword.toString(), PASSWORD_LENGTH) ? createPassword.toString() : generatePassword(); //in case the password is not match the password policy will restart the method
    }
}
