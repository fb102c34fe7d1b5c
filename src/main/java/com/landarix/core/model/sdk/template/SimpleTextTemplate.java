/*
 * Template subclass whose TemplateData JSON object is bound to SimpleTextData, a field that is
 * annotated @MustExist.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class SimpleTextTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    SimpleTextData templateData;

    public SimpleTextData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(SimpleTextData templateData) {
        this.templateData = templateData;
    }
}
