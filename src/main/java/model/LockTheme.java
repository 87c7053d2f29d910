package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The lock-screen theme: the one row of the "theme" table. It travels to the lock screen in the "theme" extra.
 */
public class LockTheme implements Parcelable {
    public int id = 0;
    // 1 = default, 2 = colour, 3 = image
    public int backgroundType = 1;
    // the colour or the image uri, as the type says
    public String backgroundData = "-1";
    public int iconsColor = -1;
    public int textColor = -1;
    public int patternColor = -1;
    // 1 = the app's icon is shown
    public int showIcon = 1;

    public LockTheme() {
    }

    protected LockTheme(Parcel in) {
        id = in.readInt();
        backgroundType = in.readInt();
        backgroundData = in.readString();
        iconsColor = in.readInt();
        textColor = in.readInt();
        patternColor = in.readInt();
        showIcon = in.readInt();
    }

    public boolean isSameAs(LockTheme other) {
        return other != null && backgroundType == other.backgroundType
                && Objects.equals(backgroundData, other.backgroundData)
                && iconsColor == other.iconsColor && textColor == other.textColor
                && patternColor == other.patternColor && showIcon == other.showIcon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(backgroundType);
        dest.writeString(backgroundData);
        dest.writeInt(iconsColor);
        dest.writeInt(textColor);
        dest.writeInt(patternColor);
        dest.writeInt(showIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LockTheme> CREATOR = new Creator<LockTheme>() {
        @Override
        public LockTheme createFromParcel(Parcel in) {
            return new LockTheme(in);
        }

        @Override
        public LockTheme[] newArray(int size) {
            return new LockTheme[size];
        }
    };
}
