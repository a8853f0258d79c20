/*
 * A config-section model that is also Parcelable, so it can be passed between components in a
 * Bundle or an Intent. writeToParcel and CREATOR must handle enabled and then server in the same
 * order. If the order differed, the int would be read as the string and the values would shift.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Config section speedTest: whether the status collection runs a speed test, and against which
 * server (empty: the bundled one).
 */
public class SpeedTest extends JsonModel implements Parcelable {
    private boolean enabled;
    private String server;

    public boolean getEnabled() {
        return enabled;
    }

    public String getServer() {
        return server;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is sent as the int 1 or 0, and createFromParcel maps only 1 back to true.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(server);
    }

    public static final Creator<SpeedTest> CREATOR = new Creator<SpeedTest>() {
        @Override
        public SpeedTest createFromParcel(Parcel in) {
            // Built with the implicit no-argument constructor and filled directly, because the
            // class has no setters.
            SpeedTest speedTest = new SpeedTest();
            speedTest.enabled = in.readInt() == 1;
            speedTest.server = in.readString();
            return speedTest;
        }

        @Override
        public SpeedTest[] newArray(int size) {
            return new SpeedTest[size];
        }
    };
}
