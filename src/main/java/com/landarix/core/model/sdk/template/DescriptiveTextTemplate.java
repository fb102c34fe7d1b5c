/*
 * Template subclass whose TemplateData JSON object is bound to DescriptiveTextData, a field that
 * is annotated @MustExist.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class DescriptiveTextTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    DescriptiveTextData templateData;

    public DescriptiveTextData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(DescriptiveTextData templateData) {
        this.templateData = templateData;
    }
}
