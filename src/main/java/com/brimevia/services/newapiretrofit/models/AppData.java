/*
 * Holds one app entry decoded from the backend and lets it pass between Android components as a
 * Parcelable. writeToParcel and CREATOR move the four strings in a fixed order. The two must keep
 * the same order, or values land in the wrong fields. versionCode stays a string, not a number.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app to install or update: its package, version and where its APK is downloaded from.
 */
public class AppData extends JsonModel implements Parcelable {
    private String packageName;
    private String versionName;
    private String versionCode;
    private String apkPath;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is packageName, versionName, versionCode, apkPath. writeString accepts null,
        // so absent fields come back as null.
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(versionCode);
        dest.writeString(apkPath);
    }

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            // Uses the implicit no-arg constructor and sets the fields directly, since versionName
            // and versionCode have no setters.
            AppData app = new AppData();
            app.packageName = in.readString();
            app.versionName = in.readString();
            app.versionCode = in.readString();
            app.apkPath = in.readString();
            return app;
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };
}
