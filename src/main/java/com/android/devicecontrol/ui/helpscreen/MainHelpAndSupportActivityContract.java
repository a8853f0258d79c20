package com.android.devicecontrol.ui.helpscreen;

import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.UiData;

import java.util.List;

/**
 * MVP contract for the help and support screen.
 */
public class MainHelpAndSupportActivityContract {

    public interface IMainHelpSupportActivityView {
        /**
         * All four are null/false when no bootstrap data could be had.
         */
        void showConfigs(UiData uiData, Device device, List<CardListRow> help, boolean locked);

        /**
         * A null message clears the network line.
         */
        void showNetworkInfo(String message);

        /**
         * Replaces the info line's text, including the locked message set by showConfigs.
         */
        void showInfoMessageView();
    }

    public interface IMainHelpSupportActivityPresenter {
        void setView(IMainHelpSupportActivityView view);

        /**
         * May call back into the view before returning, so the view must be ready first.
         */
        void loadConfigurations();

        void onDestroy();
    }
}
