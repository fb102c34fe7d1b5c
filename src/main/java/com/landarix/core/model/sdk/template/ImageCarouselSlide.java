package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

/**
 * One carousel slide. Only ImageURL is required. It can carry its own action through an Android
 * intent as raw JSON or a list of URIs.
 */
@SanityCheck
public class ImageCarouselSlide implements Actionable {

    /**
     * The URL to the image to load or the content for this slide.
     */
    @MustExist
    @JsonProperty("ImageURL")
    String imageUrl;

    /**
     * optional description that may be displayed along the image
     */
    @JsonProperty("Description")
    String description;

    /**
     * Indicates if the image should be used to center crop the image into the view frame
     */
    @JsonProperty("CenterCrop")
    Boolean centerCrop;

    /**
     * Kept as an untyped JsonNode, so any intent structure passes through without a schema.
     */
    @JsonProperty("ActionAndroidIntent")
    JsonNode actionAndroidIntent;

    @JsonProperty("ActionURIs")
    List<String> actionUris;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getCenterCrop() {
        return centerCrop;
    }

    public void setCenterCrop(Boolean centerCrop) {
        this.centerCrop = centerCrop;
    }

    @Override
    public JsonNode getActionAndroidIntent() {
        return actionAndroidIntent;
    }

    public void setActionAndroidIntent(JsonNode actionAndroidIntent) {
        this.actionAndroidIntent = actionAndroidIntent;
    }

    @Override
    public List<String> getActionUris() {
        return actionUris;
    }

    public void setActionUris(List<String> actionUris) {
        this.actionUris = actionUris;
    }
}
