/*
 * Groups the per-feature config sections that Gson fills from the bootstrap answer. Each getter
 * returns its section as decoded, or null when the backend omitted it, so callers check before
 * use. help is decoded straight into CardListRow objects for the help screen's card list.
 */
package com.brimevia.services.newapiretrofit.models;

import com.android.devicecontrol.ui.helpscreen.CardListRow;

import java.util.List;

/**
 * The config sections of the bootstrap; help holds the rows of cards as the backend sends them.
 */
public class ConfigDataNew extends JsonModel {
    private PushConfig push;
    private AppsConfig apps;
    private StatusConfig status;
    private LockConfig lock;
    private MaintenanceConfig maintenance;
    private Remote remote;
    private SpeedTest speedTest;
    private List<CardListRow> help;

    public PushConfig getPush() {
        return push;
    }

    public AppsConfig getApps() {
        return apps;
    }

    public StatusConfig getStatus() {
        return status;
    }

    public LockConfig getLock() {
        return lock;
    }

    public MaintenanceConfig getMaintenance() {
        return maintenance;
    }

    public Remote getRemote() {
        return remote;
    }

    public SpeedTest getSpeedTest() {
        return speedTest;
    }

    public List<CardListRow> getHelp() {
        return help;
    }
}
