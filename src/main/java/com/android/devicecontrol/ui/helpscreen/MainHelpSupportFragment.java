/*
 * Draws rows of help cards into a LinearLayout and turns card clicks into presenter calls.
 * showRows stores the rows and device and draws them at once if the view exists; otherwise
 * onCreateView draws them later. Each row's card container is tagged with its row and each card
 * view with its Card, which is how selectEasyAccessItem finds and marks the release cycle card.
 * The presenter calls back into the show methods, which open activities, toasts or a dialog.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.presenters.MainHelpSupportPresenter;
import com.android.devicecontrol.ui.settings.BoxControlSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsFragment;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.android.devicecontrol.ui.videosection.VideoPlayerActivity;
import com.brimevia.services.newapiretrofit.models.Device;

import java.util.List;

/**
 * The rows of help cards. A click goes to MainHelpSupportPresenter, which answers through this view.
 */
public class MainHelpSupportFragment extends Fragment implements MainHelpAndSupportContract.IMainHelpSupportView {

    MainHelpAndSupportContract.IMainHelpSupportPresenter presenter;
    LinearLayout rowsContainer;
    List<CardListRow> rows;
    Device device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it exists before any card view can be clicked.
        presenter = new MainHelpSupportPresenter();
        presenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_help_support, container, false);
        rowsContainer = view.findViewById(R.id.rows);
        // Rows given to showRows before the view existed are drawn now.
        if (rows != null)
            drawRows();
        return view;
    }

    /**
     * Rows that arrive before the view exists are drawn when it is created.
     */
    public void showRows(List<CardListRow> rows, Device device) {
        // Each call replaces the stored rows and device and redraws everything.
        this.rows = rows;
        this.device = device;
        if (rowsContainer != null)
            drawRows();
    }

    private void drawRows() {
        // Cleared first so a redraw does not add the rows twice.
        rowsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(rowsContainer.getContext());
        for (final CardListRow row : rows) {
            View rowView = inflater.inflate(R.layout.item_help_row, rowsContainer, false);
            ((TextView) rowView.findViewById(R.id.row_title)).setText(row.getTitle());
            LinearLayout cardsView = rowView.findViewById(R.id.row_cards);
            // The row is the tag of its cards' container, so selectEasyAccessItem can find it.
            cardsView.setTag(row);
            for (final Card card : row.getCards()) {
                View cardView = inflater.inflate(R.layout.item_help_card, cardsView, false);
                ((TextView) cardView.findViewById(R.id.card_title)).setText(card.title);
                TextView txSubTitle = cardView.findViewById(R.id.card_subtitle);
                txSubTitle.setText(card.subTitle);
                txSubTitle.setVisibility(card.subTitle == null ? View.GONE : View.VISIBLE);
                // selectEasyAccessItem reads the Card back from this tag.
                cardView.setTag(card);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row title is passed as the value.
                        presenter.onCardItemClicked(card, row, row.getTitle());
                    }
                });
                cardsView.addView(cardView);
            }
            rowsContainer.addView(rowView);
            // Runs only after addView, because selectEasyAccessItem looks the row up inside
            // rowsContainer, so the row must already be attached there.
            if (device != null)
                selectEasyAccessItem(row, device);
        }
    }

    @Override
    public void showVideoScreen(MediaMetaData mediaMetaData) {
        startActivity(VideoPlayerActivity.newIntent(getActivity(), mediaMetaData));
    }

    @Override
    public void showDeviceInfo(Card card, String value) {
        // The Card goes along as an extra for the device info screen.
        startActivity(new Intent(getActivity(), DeviceInfoSettingsActivity.class)
                .putExtra(DeviceInfoSettingsFragment.EXTRA_CARD_ITEM, card));
    }

    @Override
    public void showSettingsMenu(Card card, String value) {
        startActivity(new Intent(getActivity(), BoxControlSettingsActivity.class));
    }

    /**
     * The release cycle card (type 1) of the row whose id is the device's release cycle, or whose
     * title is its release cycle label, is marked; all others are unmarked.
     */
    @Override
    public void selectEasyAccessItem(CardListRow row, Device device) {
        // findViewWithTag compares with equals, which CardListRow leaves as identity, so only the
        // same row object given to drawRows matches.
        ViewGroup cardsView = rowsContainer.findViewWithTag(row);
        for (int i = 0; i < cardsView.getChildCount(); i++) {
            Card card = (Card) cardsView.getChildAt(i).getTag();
            // Example: with release cycle 2, a type-1 card with id 2 is activated and a type-2
            // card with id 2 is not; a type-1 card whose title equals the release cycle label is
            // activated whatever its id.
            cardsView.getChildAt(i).setActivated(card.cardType == 1 && (card.id == device.getReleaseCycle()
                    || card.title != null && card.title.equals(device.getReleaseCycleLabel())));
        }
    }

    @Override
    public void showInfoMessage() {
        Toast.makeText(getActivity(), R.string.release_cycle_not_changed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showNoNetworkMessage() {
        Toast.makeText(getActivity(), R.string.no_network_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showInfoDialog(Card card) {
        // The message is the pairing_code string formatted with the card's paired code; with a
        // null listener, OK only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(card.title)
                .setMessage(getString(R.string.pairing_code, card.pairedCode))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
