/*
 * Plain data holder mapped to JSON by Gson. Each field carries the key it is read from and written
 * to, and every value goes through plain getters and setters with no checks or conversion. It
 * groups lock settings next to an email address: unlock credentials, fingerprint options, timeout
 * and wrong-try count.
 */
package com.galberia.applocker.retrofit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills fields by reflection, so a key absent from the JSON leaves the field at its Java
 * default: false, 0 or null.
 */
public class EmailModel {
    @SerializedName("captureIntruder")
    private boolean captureIntruder;

    @SerializedName("email")
    private String email;

    @SerializedName("hidePattern")
    private boolean hidePattern;

    @SerializedName("isOn")
    private boolean isOn;

    @SerializedName("lockNewApps")
    private boolean lockNewApps;

    @SerializedName("lockNotification")
    private boolean lockNotification;

    @SerializedName("pattern")
    private String pattern;

    /**
     * pin and pattern are kept as strings exactly as given; nothing here trims or validates them.
     */
    @SerializedName("pin")
    private String pin;

    /**
     * The JSON keys primaryUnlockMethod and secondaryUnlockMethod map to fields with a String
     * suffix, so code and JSON use different names. The values stay raw strings rather than an
     * enum.
     */
    @SerializedName("primaryUnlockMethod")
    private String primaryUnlockMethodString;

    @SerializedName("secondaryUnlockMethod")
    private String secondaryUnlockMethodString;

    @SerializedName("shufflePinPad")
    private boolean shufflePinPad;

    /**
     * timeOut and wrongTries are plain ints with no range check, so zero or negative values pass
     * through unchanged.
     */
    @SerializedName("timeOut")
    private int timeOut;

    @SerializedName("useFingerprint")
    private boolean useFingerprint;

    /**
     * useOnlyFingerprint and useFingerprint are separate flags, and nothing here keeps them
     * consistent with each other.
     */
    @SerializedName("useOnlyFingerprint")
    private boolean useOnlyFingerprint;

    @SerializedName("wrongTries")
    private int wrongTries;

    /**
     * Boolean getters use a get prefix instead of is. Gson reads the fields directly, not these
     * accessors, so renaming the methods does not change the JSON.
     */
    public boolean getCaptureIntruder() {
        return captureIntruder;
    }

    public String getEmail() {
        return email;
    }

    public boolean getHidePattern() {
        return hidePattern;
    }

    public boolean getIsOn() {
        return isOn;
    }

    public boolean getLockNewApps() {
        return lockNewApps;
    }

    public boolean getLockNotification() {
        return lockNotification;
    }

    public String getPattern() {
        return pattern;
    }

    public String getPin() {
        return pin;
    }

    public String getPrimaryUnlockMethodString() {
        return primaryUnlockMethodString;
    }

    public String getSecondaryUnlockMethodString() {
        return secondaryUnlockMethodString;
    }

    public boolean getShufflePinPad() {
        return shufflePinPad;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public boolean getUseFingerprint() {
        return useFingerprint;
    }

    public boolean getUseOnlyFingerprint() {
        return useOnlyFingerprint;
    }

    public int getWrongTries() {
        return wrongTries;
    }

    /**
     * Setters accept any value, including null for the string fields, which Gson leaves out by
     * default when serializing.
     */
    public void setCaptureIntruder(boolean captureIntruder) {
        this.captureIntruder = captureIntruder;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHidePattern(boolean hidePattern) {
        this.hidePattern = hidePattern;
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }

    public void setLockNewApps(boolean lockNewApps) {
        this.lockNewApps = lockNewApps;
    }

    public void setLockNotification(boolean lockNotification) {
        this.lockNotification = lockNotification;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPrimaryUnlockMethodString(String primaryUnlockMethodString) {
        this.primaryUnlockMethodString = primaryUnlockMethodString;
    }

    public void setSecondaryUnlockMethodString(String secondaryUnlockMethodString) {
        this.secondaryUnlockMethodString = secondaryUnlockMethodString;
    }

    public void setShufflePinPad(boolean shufflePinPad) {
        this.shufflePinPad = shufflePinPad;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setUseFingerprint(boolean useFingerprint) {
        this.useFingerprint = useFingerprint;
    }

    public void setUseOnlyFingerprint(boolean useOnlyFingerprint) {
        this.useOnlyFingerprint = useOnlyFingerprint;
    }

    public void setWrongTries(int wrongTries) {
        this.wrongTries = wrongTries;
    }

}
