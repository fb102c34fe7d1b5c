/*
 * Holds one image's URL, read from the JSON key URL. Because the field is @MustExist, the sanity
 * check refuses an object that was read without it.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class MediaImage {

    @MustExist
    @JsonProperty("URL")
    String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
