package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brimevia.services.utils.GsonInstance;

/**
 * Answer of bootstrap: the config sections, the UI data and (from the device call) the device.
 * It travels in a Parcel as its JSON.
 */
public class BootstrapData extends JsonModel implements Parcelable {
    private ConfigDataNew configs;
    private UiData ui;
    private Device device;

    public ConfigDataNew getConfigs() {
        return configs;
    }

    public UiData getUi() {
        return ui;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as its JSON, so the nested configs, UI data and device need not
        // be Parcelable.
        dest.writeString(toString());
    }

    public static final Creator<BootstrapData> CREATOR = new Creator<BootstrapData>() {
        @Override
        public BootstrapData createFromParcel(Parcel in) {
            // The same Gson as toString reads it back, so both sides share one field mapping. A
            // null string gives a null result.
            return GsonInstance.getInstance().getGson().fromJson(in.readString(), BootstrapData.class);
        }

        @Override
        public BootstrapData[] newArray(int size) {
            return new BootstrapData[size];
        }
    };
}
