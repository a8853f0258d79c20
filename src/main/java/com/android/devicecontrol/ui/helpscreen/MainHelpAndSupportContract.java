package com.android.devicecontrol.ui.helpscreen;

import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.brimevia.services.newapiretrofit.models.Device;

/**
 * MVP contract for the rows of help cards.
 */
public class MainHelpAndSupportContract {

    public interface IMainHelpSupportView {
        void showVideoScreen(MediaMetaData mediaMetaData);

        void showDeviceInfo(Card card, String value);

        void showSettingsMenu(Card card, String value);

        /**
         * Marks, in the given row, the card of the device's release cycle.
         */
        void selectEasyAccessItem(CardListRow row, Device device);

        /**
         * Tells the user that the release cycle was not changed.
         */
        void showInfoMessage();

        void showNoNetworkMessage();

        /**
         * Shows the card's title and its pairing code.
         */
        void showInfoDialog(Card card);
    }

    public interface IMainHelpSupportPresenter {
        void setView(IMainHelpSupportView view);

        /**
         * The fragment passes the row's title as value.
         */
        void onCardItemClicked(Card card, CardListRow row, String value);
    }
}
