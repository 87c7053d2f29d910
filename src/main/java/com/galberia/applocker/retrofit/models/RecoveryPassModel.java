/*
 * Plain data holder mapped to JSON by Gson: the recovery e-mail address and the code the server
 * is to mail to it.
 */
package com.galberia.applocker.retrofit.models;

import com.google.gson.annotations.SerializedName;

public class RecoveryPassModel {
    @SerializedName("email")
    private String email;

    @SerializedName("code")
    private int code;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
