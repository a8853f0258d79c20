package com.android.devicecontrol.ui.helpscreen;

import com.android.devicecontrol.ui.models.Card;

import java.util.List;

/**
 * One row of help cards: an entry of the bootstrap's "help" config section, or the row made of
 * the help videos.
 */
public class CardListRow {
    private String title;
    private List<Card> cards;

    /**
     * No equals is defined, so findViewWithTag in MainHelpSupportFragment matches only this very
     * instance.
     */
    public CardListRow(String title, List<Card> cards) {
        this.title = title;
        this.cards = cards;
    }

    public String getTitle() {
        return title;
    }

    public List<Card> getCards() {
        return cards;
    }
}
