/*
 * Shows the help and support screen: a network line, an info message and the help rows drawn by a
 * MainHelpSupportFragment. onCreate makes sure the fragment exists, then creates the activity
 * presenter and asks it to load the configuration. The presenter answers through showConfigs,
 * showNetworkInfo and showInfoMessageView. showConfigs merges the help rows with a row of video
 * cards built from the UI data and passes them, with the device, to the fragment.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.presenters.MainHelpSupportActivityPresenter;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.newapiretrofit.models.UiData;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: help and support. It shows a network line, an info message and, in
 * MainHelpSupportFragment, the rows of help cards of the bootstrap.
 */
public class MainHelpSupportActivity extends FragmentActivity
        implements MainHelpAndSupportActivityContract.IMainHelpSupportActivityView {

    MainHelpAndSupportActivityContract.IMainHelpSupportActivityPresenter presenter;
    MainHelpSupportFragment helpFragment;
    TextView txNetworkInfo;
    TextView txInfoMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_help_support);
        txNetworkInfo = findViewById(R.id.network_info);
        txInfoMessage = findViewById(R.id.info_message);
        // On recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none is found; commitNow attaches it before onCreate goes on.
        helpFragment = (MainHelpSupportFragment) getSupportFragmentManager().findFragmentById(R.id.help_fragment);
        if (helpFragment == null) {
            helpFragment = new MainHelpSupportFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.help_fragment, helpFragment).commitNow();
        }
        // The presenter may answer at once (offline data), so the fragment exists before it loads.
        presenter = new MainHelpSupportActivityPresenter();
        presenter.setView(this);
        presenter.loadConfigurations();
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy();
        super.onDestroy();
    }

    /**
     * The rows of the "help" section come first, then a row of video cards (type 2) made of the
     * UI's help videos.
     */
    @Override
    public void showConfigs(UiData uiData, Device device, List<CardListRow> help, boolean locked) {
        List<CardListRow> rows = new ArrayList<>();
        // Null help leaves only the video row, if there is one.
        if (help != null)
            rows.addAll(help);
        // Example: two help rows and three help videos give three rows, the last titled by
        // channel_title and holding three type-2 cards.
        if (uiData != null && uiData.getHelpVideos() != null && !uiData.getHelpVideos().isEmpty()) {
            List<Card> videoCards = new ArrayList<>();
            for (HelpVideo video : uiData.getHelpVideos()) {
                Card card = new Card();
                card.cardType = 2;
                card.title = video.getName();
                card.source = video.getUrl();
                videoCards.add(card);
            }
            rows.add(new CardListRow(getString(R.string.channel_title), videoCards));
        }
        helpFragment.showRows(rows, device);
        // The text is reset to the locked message on every call, replacing what
        // showInfoMessageView set; only locked decides whether it shows.
        txInfoMessage.setText(R.string.device_locked);
        txInfoMessage.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNetworkInfo(String message) {
        txNetworkInfo.setText(message);
        txNetworkInfo.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showInfoMessageView() {
        txInfoMessage.setText(R.string.help_unavailable);
        txInfoMessage.setVisibility(View.VISIBLE);
    }
}
