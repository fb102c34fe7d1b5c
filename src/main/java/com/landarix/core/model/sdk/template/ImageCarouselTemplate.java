/*
 * Template subclass whose TemplateData JSON object is bound to ImageCarouselData, a field that is
 * annotated @MustExist.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class ImageCarouselTemplate extends Template {
    @MustExist
    @JsonProperty("TemplateData")
    ImageCarouselData templateData;

    public ImageCarouselData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(ImageCarouselData templateData) {
        this.templateData = templateData;
    }

}
