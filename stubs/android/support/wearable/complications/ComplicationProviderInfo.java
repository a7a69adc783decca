package android.support.wearable.complications;

import android.graphics.drawable.Icon;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Wear OS support library's description of a complication provider, which no
 * registry serves: its icon. It travels in the provider chooser's result Intent.
 */
public class ComplicationProviderInfo implements Parcelable
{
    public static final Creator<ComplicationProviderInfo> CREATOR = new Creator<ComplicationProviderInfo>() {
        @Override
        public ComplicationProviderInfo createFromParcel(final Parcel in) {
            return new ComplicationProviderInfo(in.readParcelable(Icon.class.getClassLoader()));
        }

        @Override
        public ComplicationProviderInfo[] newArray(final int size) {
            return new ComplicationProviderInfo[size];
        }
    };

    public final Icon providerIcon;

    public ComplicationProviderInfo(final Icon providerIcon) {
        this.providerIcon = providerIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.providerIcon, flags);
    }
}
