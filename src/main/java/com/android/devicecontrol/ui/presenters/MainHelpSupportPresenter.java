/*
 * Routes clicks on help screen cards to the view or the repository by card type and category.
 * Selection cards set a release cycle, media cards open the video screen, and the rest open device
 * info, a settings menu or a pairing code dialog. Repository calls answer through anonymous
 * callbacks that update the view, so setView must be called before any click.
 */
package com.android.devicecontrol.ui.presenters;

import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.helpscreen.CardListRow;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportContract;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.ReleaseData;

public class MainHelpSupportPresenter implements MainHelpAndSupportContract.IMainHelpSupportPresenter {

    MainHelpAndSupportContract.IMainHelpSupportView view;

    private static final String TAG = "MainHelpSupportPresenter";

    @Override
    public void setView(MainHelpAndSupportContract.IMainHelpSupportView view) {
        this.view = view;
    }

    @Override
    public void onCardItemClicked(Card card, CardListRow row, String value) {
        // A cardType 1 card with id -1 updates the selection in the view only, while any other id
        // goes to the repository first. For example, id 4 is sent as release cycle 4, and the view
        // gets the repository's answer.
        switch (card.cardType) {
            case 1:
                if (card.id == -1) selectInUI(card, row);
                else selectItem(card, row);
                break;
            case 2:
                MediaMetaData data = new MediaMetaData();
                data.setMediaSourcePath(card.source);
                data.setMediaTitle(card.title);
                view.showVideoScreen(data);
                break;
            default:
                // Cards of any other type with category 5 open device info when cardInfo is 8 and
                // the settings menu otherwise; every other category requests a pairing code.
                if (card.category == 5) {
                    if (card.cardInfo == 8)
                        view.showDeviceInfo(card, value);
                    else
                        view.showSettingsMenu(card, value);
                } else
                    loadPairingCode(card);
        }
    }

    private void selectInUI(Card card, CardListRow row) {
        // Only the label is copied, through a ReleaseData into a fresh Device, so the device
        // passed to the view never has a release cycle set.
        ReleaseData data = new ReleaseData();
        Device device = new Device();
        data.setReleaseCycleLabel(card.title);
        device.setReleaseCycleLabel(data.getReleaseCycleLabel());
        view.selectEasyAccessItem(row, device);
    }

    private void selectItem(Card card, CardListRow row) {
        Log.i("Test", "Easy id: " + card.id);
        ReleaseData data = new ReleaseData();
        data.setReleaseCycle(card.id);
        Repository.getInstance().putEasyAccessItem(data, new IRepositoryResponse() {
            @Override
            public void onSuccess(Object o) {
                ReleaseData releaseResponse = (ReleaseData) o;
                Device device = new Device();
                device.setReleaseCycle(releaseResponse.getReleaseCycle());
                device.setReleaseCycleLabel(releaseResponse.getReleaseCycleLabel());
                view.selectEasyAccessItem(row, device);
            }

            @Override
            public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                if (error == null)
                    view.showInfoMessage();
                else
                    view.showNoNetworkMessage();
            }
        });
    }

    private void loadPairingCode(Card clickedCard) {
        Repository.getInstance().getPairingCode(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object o) {
                // The clicked card itself is changed, so the dialog reads the code from the card;
                // a failure stores Not found in the same field instead.
                clickedCard.pairedCode = (String) o;
                view.showInfoDialog(clickedCard);
            }

            @Override
            public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                clickedCard.pairedCode = "Not found";
                view.showInfoDialog(clickedCard);
            }
        });

    }
}
