/*
 * Holds the global lock settings as a bean filled through setters, where several getters read a
 * field under another name or derive an answer from it. The unlock methods come from primary and
 * secondary, with primary behind two getters. The useFingerprint code is split three ways by
 * isFingerprintEnabled, isUseFingerprint and isUseBiometrics. PIN and pattern count as set only
 * when isSet accepts the stored string.
 */
package model;

/**
 * The global lock settings: the one row of the "global" table, as SettingsStore.loadSettings() reads it.
 */
public class LockPreferences {
    private int id;
    private String pin;
    private String pattern;
    private int timeout;
    /**
     * Returned by both getPrimaryUnlockMethod and getLockType, so the two getters always give the
     * same value.
     */
    private int primary;
    private int secondary;
    /**
     * Read back through isEnabled, not through a getter named after the field.
     */
    private boolean idOn;
    private boolean pro;
    // 0 = none, 1 = fingerprint, 2 = biometrics
    public int useFingerprint;
    private boolean onlyFingerprint;
    private boolean hidePattern;
    private boolean shufflePinPad;
    private boolean captureIntruder;
    private int wrongTries;
    private boolean lockNotifications;
    private boolean autoLockNewApps;
    private String userEmail;
    private boolean crash;
    private int lockedAppCount;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns what setTimeout stored; note the different capitalisation of the getter's name.
     */
    public int getTimeOut() {
        return timeout;
    }

    public void setPrimary(int primary) {
        this.primary = primary;
    }

    /** 2 = pattern, 3 = PIN */
    public int getPrimaryUnlockMethod() {
        return primary;
    }

    /**
     * Same field as getPrimaryUnlockMethod; a change made through setPrimary shows in both.
     */
    public int getLockType() {
        return primary;
    }

    public void setSecondary(int secondary) {
        this.secondary = secondary;
    }

    public int getSecondaryUnlockMethod() {
        return secondary;
    }

    public void setIdOn(boolean idOn) {
        this.idOn = idOn;
    }

    /** The lock as a whole is on. */
    public boolean isEnabled() {
        return idOn;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public boolean isPro() {
        return pro;
    }

    public void setUseFingerprint(int useFingerprint) {
        this.useFingerprint = useFingerprint;
    }

    /**
     * True for codes 1 and 2, and also for any other positive value, which neither
     * isUseFingerprint nor isUseBiometrics would match.
     */
    public boolean isFingerprintEnabled() {
        return useFingerprint > 0;
    }

    /**
     * Example: with useFingerprint 2, isFingerprintEnabled is true, this returns false and
     * isUseBiometrics returns true.
     */
    public boolean isUseFingerprint() {
        return useFingerprint == 1;
    }

    public boolean isUseBiometrics() {
        return useFingerprint == 2;
    }

    public void setOnlyFingerprint(boolean onlyFingerprint) {
        this.onlyFingerprint = onlyFingerprint;
    }

    public boolean isUseOnlyFingerprint() {
        return onlyFingerprint;
    }

    /**
     * Worked out from the stored PIN, not from a flag: a null, empty or "-1" PIN all give false.
     */
    public boolean isPinLockEnabled() {
        return isSet(pin);
    }

    /**
     * Same rule as the PIN: a null, empty or "-1" pattern means no pattern lock.
     */
    public boolean isPatternLockEnabled() {
        return isSet(pattern);
    }

    public void setHidePattern(boolean hidePattern) {
        this.hidePattern = hidePattern;
    }

    public boolean isHidePattern() {
        return hidePattern;
    }

    public void setShufflePinPad(boolean shufflePinPad) {
        this.shufflePinPad = shufflePinPad;
    }

    public boolean isShufflePinPad() {
        return shufflePinPad;
    }

    public void setCaptureIntruder(boolean captureIntruder) {
        this.captureIntruder = captureIntruder;
    }

    public boolean isCaptureIntruder() {
        return captureIntruder;
    }

    public void setWrongTries(int wrongTries) {
        this.wrongTries = wrongTries;
    }

    public int getWrongTries() {
        return wrongTries;
    }

    public void setLockNotifications(boolean lockNotifications) {
        this.lockNotifications = lockNotifications;
    }

    public boolean isLockNotification() {
        return lockNotifications;
    }

    public void setAutoLockNewApps(boolean autoLockNewApps) {
        this.autoLockNewApps = autoLockNewApps;
    }

    public boolean isAutoLockNewApps() {
        return autoLockNewApps;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setCrash(boolean crash) {
        this.crash = crash;
    }

    /**
     * Read back from the crash field; the getter's name differs from setCrash.
     */
    public boolean isFakeCrash() {
        return crash;
    }

    public void setLockedAppCount(int lockedAppCount) {
        this.lockedAppCount = lockedAppCount;
    }

    public int getLockedAppCount() {
        return lockedAppCount;
    }

    // The tables keep "-1" for a secret that was never set
    private static boolean isSet(String secret) {
        // The null check comes first, so isEmpty and equals never run on a null secret.
        return secret != null && !secret.isEmpty() && !secret.equals("-1");
    }
}
