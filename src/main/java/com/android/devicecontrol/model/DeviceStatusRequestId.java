package com.android.devicecontrol.model;

/**
 * Why a status report is sent.
 */
public enum DeviceStatusRequestId {
    /**
     * The reason is chosen by the caller of sendDeviceStatus.
     */
    SOCKET_COMMAND_RECEIVED,
    AUTOMATIC_POLLING
}
