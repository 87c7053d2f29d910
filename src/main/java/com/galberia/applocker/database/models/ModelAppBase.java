/*
 * Holds one app's lock settings as a serializable bean: name and package, PIN or pattern secret,
 * primary and secondary unlock method codes, timeout, unlock time and several on/off flags. Most
 * values pass straight through plain getters and setters. The fingerprint and biometrics accessors
 * instead all read and write the one fingerprintMode code, so setting either of them replaces the
 * other.
 */
package com.galberia.applocker.database.models;

import java.io.Serializable;

public class ModelAppBase implements Serializable {
    private String appName;
    private String appPackage;
    private boolean customSetting;
    private boolean fakeCrash;
    private boolean lockNotification;
    private String pattern;
    private String pin;
    private int primaryUnlockMethod;
    private int secondaryUnlockMethod;
    private int timeOut;
    private int unlockedAt;
    private boolean useFingerprint;
    private boolean useOnlyFingerprint;
    // 0 = none, 1 = fingerprint, 2 = biometrics
    public int fingerprintMode = 0;

    public String getAppName() {
        return this.appName;
    }

    public String getAppPackage() {
        return this.appPackage;
    }

    public String getPattern() {
        return this.pattern;
    }

    public String getPin() {
        return this.pin;
    }

    public int getPrimaryUnlockMethod() {
        return this.primaryUnlockMethod;
    }

    public int getSecondaryUnlockMethod() {
        return this.secondaryUnlockMethod;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public int getUnlockedAt() {
        return this.unlockedAt;
    }

    /**
     * Derived from fingerprintMode rather than stored, so it is true only for mode 2; with mode 1
     * this reads false even though fingerprint is on.
     */
    public boolean getUseBiometrics() {
        return this.fingerprintMode == 2;
    }

    /**
     * True only for mode 1; the biometrics setter and both fingerprint setters all change what
     * this returns.
     */
    public boolean getUseFingerprint() {
        return this.fingerprintMode == 1;
    }

    public boolean isCustomSetting() {
        return this.customSetting;
    }

    public boolean isFakeCrash() {
        return this.fakeCrash;
    }

    public boolean isLockNotification() {
        return this.lockNotification;
    }

    public boolean isUseOnlyFingerprint() {
        return this.useOnlyFingerprint;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setCustomSetting(boolean customSetting) {
        this.customSetting = customSetting;
    }

    public void setFakeCrash(boolean fakeCrash) {
        this.fakeCrash = fakeCrash;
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

    public void setPrimaryUnlockMethod(int primaryUnlockMethod) {
        this.primaryUnlockMethod = primaryUnlockMethod;
    }

    public void setSecondaryUnlockMethod(int secondaryUnlockMethod) {
        this.secondaryUnlockMethod = secondaryUnlockMethod;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setUnlockedAt(int unlockedAt) {
        this.unlockedAt = unlockedAt;
    }

    /**
     * False resets the mode to 0 whatever it was, so setUseBiometrics(false) after
     * setUseFingerprint(true) also turns fingerprint off.
     */
    public void setUseBiometrics(boolean useBiometrics) {
        if (useBiometrics) {
            this.fingerprintMode = 2;
        } else {
            this.fingerprintMode = 0;
        }
    }

    /**
     * Stores the mode with no range check; any value other than 1 or 2 makes both
     * getUseFingerprint and getUseBiometrics return false.
     */
    public void setUseFingerprint(int mode) {
        this.fingerprintMode = mode;
    }

    public void setUseOnlyFingerprint(boolean useOnlyFingerprint) {
        this.useOnlyFingerprint = useOnlyFingerprint;
    }

    /**
     * Boolean form of the setter above: true stores 1, false stores 0, which also clears a
     * biometrics mode of 2.
     */
    public void setUseFingerprint(boolean enabled) {
        if (enabled) {
            this.fingerprintMode = 1;
        } else {
            this.fingerprintMode = 0;
        }
    }
}
