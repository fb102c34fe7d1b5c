/*
 * Template subclass that binds the TemplateData JSON object to AutoActionData, so the nested item
 * rule in AutoActionData.sanityCheck applies to it.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class AutoActionTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    AutoActionData templateData;


    public AutoActionData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(AutoActionData templateData) {
        this.templateData = templateData;
    }
}
