/*
 * Internet section of the status report: public IP, a connectivity flag and the speed test's
 * download and upload bandwidth. The bandwidths are ints, so a fractional reading has to be
 * converted by the caller before it is set.
 */
package com.brimevia.services.newapiretrofit.models;

/**
 * Status report: internet access and the last speed test.
 */
public class Internet extends JsonModel {
    private String publicIp;
    private boolean isConnected;
    private int downloadBandwidth;
    private int uploadBandwidth;

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setDownloadBandwidth(int downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
    }

    public void setUploadBandwidth(int uploadBandwidth) {
        this.uploadBandwidth = uploadBandwidth;
    }
}
