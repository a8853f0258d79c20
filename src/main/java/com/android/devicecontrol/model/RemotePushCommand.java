/*
 * Carries a push command's device id, action type, action id and session id. It is filled through
 * setters and handed on in a Parcel. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them.
 */
package com.android.devicecontrol.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command received by push, handed to DeviceControlService in its start intent.
 */
public class RemotePushCommand implements Parcelable {
    private String deviceId;
    private int actionType;
    private String remoteActionId;
    private String remoteSessionId;

    public RemotePushCommand() {
    }

    /**
     * The order is string, int, string, string, matching writeToParcel; a null string that was
     * written comes back as null.
     */
    protected RemotePushCommand(Parcel in) {
        deviceId = in.readString();
        actionType = in.readInt();
        remoteActionId = in.readString();
        remoteSessionId = in.readString();
    }

    public static final Creator<RemotePushCommand> CREATOR = new Creator<RemotePushCommand>() {
        @Override
        public RemotePushCommand createFromParcel(Parcel in) {
            return new RemotePushCommand(in);
        }

        @Override
        public RemotePushCommand[] newArray(int size) {
            return new RemotePushCommand[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(actionType);
        dest.writeString(remoteActionId);
        dest.writeString(remoteSessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * deviceId and remoteSessionId have setters but no getters, so outside the class they are seen
     * only through parcelling and toString.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The action type and action id are the only values a receiver can read back through getters.
     */
    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getRemoteActionId() {
        return remoteActionId;
    }

    public void setRemoteActionId(String remoteActionId) {
        this.remoteActionId = remoteActionId;
    }

    public void setRemoteSessionId(String remoteSessionId) {
        this.remoteSessionId = remoteSessionId;
    }

    @Override
    public String toString() {
        // Built for logging: every field is printed, and a null field prints as the word null.
        return "RemotePushCommand{deviceId=" + deviceId + ", actionType=" + actionType
                + ", remoteActionId=" + remoteActionId + ", remoteSessionId=" + remoteSessionId + "}";
    }
}
