/*
 * Template subclass that binds TemplateData to KeyValueTableData and reports itself as a root
 * template.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class KeyValueTableTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    KeyValueTableData templateData;

    /**
     * Returning true makes AutoActionData.sanityCheck reject this template when it is nested as an
     * AutoActionData item.
     */
    @Override
    public boolean isRoot() {
        return true;
    }

    public KeyValueTableData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(KeyValueTableData templateData) {
        this.templateData = templateData;
    }
}
