/*
 * Holds a media card: a required title plus optional subtitle, rating, body text, footer, audio
 * preview URI, image and action text. sanityCheck has one rule: audioPreviewUri, when present,
 * must parse as a java.net.URI. No other field is checked there.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

import java.net.URI;
import java.net.URISyntaxException;

@SanityCheck
public class MediaData extends ActionableTemplateData implements SanityCheckable {


    @MustExist
    @JsonProperty("Title")
    String title;

    @JsonProperty("Subtitle")
    String subtitle;

    /**
     * An Integer wrapper, so an absent rating stays null; no range is enforced on it.
     */
    @JsonProperty("Rating")
    Integer rating;

    @JsonProperty("BodyText")
    String bodyText;

    @JsonProperty("Footer")
    String footer;

    /**
     * Stored as a plain String and validated only by sanityCheck, not when the JSON is bound.
     */
    @JsonProperty("AudioPreviewURI")
    String audioPreviewUri;

    @JsonProperty("Image")
    MediaImage image;

    @JsonProperty("ActionText")
    String actionText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getAudioPreviewUri() {
        return audioPreviewUri;
    }

    public void setAudioPreviewUri(String audioPreviewUri) {
        this.audioPreviewUri = audioPreviewUri;
    }

    public MediaImage getImage() {
        return image;
    }

    public void setImage(MediaImage image) {
        this.image = image;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void sanityCheck() throws SanityException {
        try {
            if(audioPreviewUri != null) {
                // parsed only to validate the URI syntax
                new URI(audioPreviewUri);
            }
        } catch (URISyntaxException e) {
            throw new SanityException("Malformed URI for AudioPreviewURL ::: "+audioPreviewUri);
        }
    }
}
