/*
 * Template subclass whose TemplateData JSON object is bound to MediaData, so the audio preview URI
 * check in MediaData.sanityCheck applies.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class MediaTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    MediaData templateData;

    public MediaData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(MediaData templateData) {
        this.templateData = templateData;
    }
}
