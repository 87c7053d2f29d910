/*
 * Carries one locked app's settings between components as a Parcelable. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: the five strings first, then
 * the ints, with hidesOverlays as an int. Android rebuilds the object through CREATOR. A new field
 * has to go at the same position in both methods, or every field read after it is shifted.
 */
package app.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One locked app as the lock engine and the lock screen see it: its row of the "apps" table,
 * merged with the global settings where the app has no custom ones. It travels in the "appinfo" extra.
 */
public class AppInfo implements Parcelable {
    /**
     * Key of the app's row in the apps table.
     */
    public String packageName;
    public String className;
    public String appName;
    public String pin;
    public String pattern;
    public int custom;
    // seconds since the epoch, 0 = locked
    public int unlockedAt;
    // relock minutes: 0 = at once, -1 = after screen off
    public int timeOut;
    // 2 = pattern, 3 = PIN
    public int primaryUnlockMethod;
    public int secondaryUnlockMethod;
    public int fakeCrash;
    // 0 = none, 1 = fingerprint, 2 = biometrics
    public int useFingerprint;
    public int useOnlyFingerprint;
    public int lockNotification;
    public int enabled;
    public int fingerprintEnabled;
    public int pinLockEnabled;
    public int patternLockEnabled;
    public int lockType;
    // state of the lock screen
    public boolean hidesOverlays;
    public int backAction;
    public int stealthMode;
    public int shuffleKeypad;
    public int captureIntruder;
    public int intruderThreshold;
    public int hideAds;
    public int adRefreshDisabled;

    public AppInfo() {
    }

    /**
     * Used only by CREATOR. It must mirror writeToParcel call for call, since a Parcel holds no
     * field names.
     */
    protected AppInfo(Parcel in) {
        packageName = in.readString();
        className = in.readString();
        appName = in.readString();
        pin = in.readString();
        pattern = in.readString();
        custom = in.readInt();
        unlockedAt = in.readInt();
        timeOut = in.readInt();
        primaryUnlockMethod = in.readInt();
        secondaryUnlockMethod = in.readInt();
        fakeCrash = in.readInt();
        useFingerprint = in.readInt();
        useOnlyFingerprint = in.readInt();
        lockNotification = in.readInt();
        enabled = in.readInt();
        fingerprintEnabled = in.readInt();
        pinLockEnabled = in.readInt();
        patternLockEnabled = in.readInt();
        lockType = in.readInt();
        // Written as 1 or 0. Any nonzero value reads as true.
        hidesOverlays = in.readInt() != 0;
        backAction = in.readInt();
        stealthMode = in.readInt();
        shuffleKeypad = in.readInt();
        captureIntruder = in.readInt();
        intruderThreshold = in.readInt();
        hideAds = in.readInt();
        adRefreshDisabled = in.readInt();
    }

    /**
     * The flags are not used. The same bytes are written whatever the context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(appName);
        dest.writeString(pin);
        dest.writeString(pattern);
        dest.writeInt(custom);
        dest.writeInt(unlockedAt);
        dest.writeInt(timeOut);
        dest.writeInt(primaryUnlockMethod);
        dest.writeInt(secondaryUnlockMethod);
        dest.writeInt(fakeCrash);
        dest.writeInt(useFingerprint);
        dest.writeInt(useOnlyFingerprint);
        dest.writeInt(lockNotification);
        dest.writeInt(enabled);
        dest.writeInt(fingerprintEnabled);
        dest.writeInt(pinLockEnabled);
        dest.writeInt(patternLockEnabled);
        dest.writeInt(lockType);
        // Stored as an int so that the Parcel constructor can read it back with readInt in the
        // same slot.
        dest.writeInt(hidesOverlays ? 1 : 0);
        dest.writeInt(backAction);
        dest.writeInt(stealthMode);
        dest.writeInt(shuffleKeypad);
        dest.writeInt(captureIntruder);
        dest.writeInt(intruderThreshold);
        dest.writeInt(hideAds);
        dest.writeInt(adRefreshDisabled);
    }

    /**
     * 0 means the contents hold no file descriptors, which is true because every field is a string
     * or an int.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild an AppInfo from the
     * "appinfo" extra.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            // Gives a typed array whose elements are all null. The Parcel fills them.
            return new AppInfo[size];
        }
    };
}
