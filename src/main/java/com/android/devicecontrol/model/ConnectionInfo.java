/*
 * Parcelable holder of three int codes, for the backend, socket and push connections. Repository
 * stores it in preferences and updates the socket and push codes through saveConnection, leaving
 * the backend code unchanged.
 */
package com.android.devicecontrol.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the backend, socket and push connections, shown on the device info screen.
 */
public class ConnectionInfo implements Parcelable {
    private int backendConnection;
    private int socketConnection;
    private int pushNotifications;

    /**
     * A new instance has all three codes at 0; Repository.saveConnection starts from one when
     * nothing is stored.
     */
    public ConnectionInfo() {
    }

    /**
     * Reads in the same order that writeToParcel writes: backend, socket, push. If one order
     * changes without the other, the three values land in the wrong fields.
     */
    protected ConnectionInfo(Parcel in) {
        backendConnection = in.readInt();
        socketConnection = in.readInt();
        pushNotifications = in.readInt();
    }

    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel in) {
            return new ConnectionInfo(in);
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backendConnection);
        dest.writeInt(socketConnection);
        dest.writeInt(pushNotifications);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    public int getBackendConnection() {
        return backendConnection;
    }

    public void setBackendConnection(int backendConnection) {
        this.backendConnection = backendConnection;
    }

    public int getSocketConnection() {
        return socketConnection;
    }

    public void setSocketConnection(int socketConnection) {
        this.socketConnection = socketConnection;
    }

    public int getPushNotifications() {
        return pushNotifications;
    }

    public void setPushNotifications(int pushNotifications) {
        this.pushNotifications = pushNotifications;
    }
}
