/*
 * Holds the unique ID, user ID and user IP of an authenticated session as a serializable bean,
 * storing the user ID as given and URL-decoding it only when it is read.
 */
package com.calsalor.sso.sp.session;

import java.io.Serializable;
import java.net.URLDecoder;

public class AuthenticationBean implements Serializable {
    private static final long serialVersionUID = 3288676788869291351L;

    private String uniqueID = null;
    private String userID = null;
    private String userIP = null;

    /**
     * Decodes the stored value as UTF-8 on every call, so "a%40b+c" reads as "a@b c"; a null or
     * malformed value makes decode throw, which is swallowed, and an empty string is returned
     * instead.
     */
    public String getUserID() {
        String result = "";
        try {
            result = URLDecoder.decode(userID, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getUserIP() {
        return userIP;
    }

    public void setUniqueID(final String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setUserID(final String userID) {
        this.userID = userID;
    }

    public void setUserIP(final String userIP) {
        this.userIP = userIP;
    }

    public AuthenticationBean() {
    }

    public AuthenticationBean(final String uniqueID, final String userID, final String userIP) {
        this.uniqueID = uniqueID;
        this.userID = userID;
        this.userIP = userIP;
    }
}
