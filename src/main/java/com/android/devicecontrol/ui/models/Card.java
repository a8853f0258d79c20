package com.android.devicecontrol.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One help card, as the backend sends it in the "help" config section. cardType 1 is a release
 * cycle choice, 2 a video; other cards open device info (category 5, cardInfo 8), the settings
 * (other category 5 cards) or the pairing code.
 */
public class Card implements Parcelable {
    public int id;
    public int cardType;
    public int category;
    public int cardInfo;
    public String title;
    public String subTitle;
    public String source;
    public String pairedCode;

    public Card() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Change both together, or
     * every later field is read from the wrong slot.
     */
    protected Card(Parcel in) {
        id = in.readInt();
        cardType = in.readInt();
        category = in.readInt();
        cardInfo = in.readInt();
        title = in.readString();
        subTitle = in.readString();
        source = in.readString();
        pairedCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(cardType);
        dest.writeInt(category);
        dest.writeInt(cardInfo);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(source);
        dest.writeString(pairedCode);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no content flags.
        return 0;
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
