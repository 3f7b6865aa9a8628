/*
 * Carries one custom-field image or document between screens and through its upload. It starts
 * with a local path or url, gains serverUrl once uploaded, and its event tracks the upload step.
 * The Parcel constructor and writeToParcel must read and write the same five values in the same
 * order, or every later value is read from the wrong slot.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

/**
 * An image or document of a custom field: the local path or first url (imageUrl), the url once
 * uploaded (serverUrl), its caption, where its upload stands, and its place in the field's list.
 * A document's caption is "path&&name&&mimeType".
 */
public class ImageListItem implements Parcelable {
    private String imageUrl;
    private String serverUrl;
    private String caption;
    /**
     * Starts as NONE, so an item made from a url alone has no upload step pending.
     */
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;
    /**
     * Stays 0 until setPosition places the item in its field's list.
     */
    private int position;

    public ImageListItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ImageListItem(String imageUrl, Constants.ActionEvent event) {
        this.imageUrl = imageUrl;
        this.event = event;
    }

    public ImageListItem(String imageUrl, String caption, Constants.ActionEvent event) {
        this.imageUrl = imageUrl;
        this.caption = caption;
        this.event = event;
    }

    protected ImageListItem(Parcel in) {
        imageUrl = in.readString();
        serverUrl = in.readString();
        caption = in.readString();
        // Written as event.name() in writeToParcel, so valueOf rebuilds the same constant here.
        event = Constants.ActionEvent.valueOf(in.readString());
        position = in.readInt();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the caption unchanged; for a document that is still the whole "path&&name&&mimeType"
     * string.
     */
    public String getCaptionText() {
        return caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(serverUrl);
        dest.writeString(caption);
        dest.writeString(event.name());
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageListItem> CREATOR = new Creator<ImageListItem>() {
        @Override
        public ImageListItem createFromParcel(Parcel in) {
            return new ImageListItem(in);
        }

        @Override
        public ImageListItem[] newArray(int size) {
            return new ImageListItem[size];
        }
    };
}
