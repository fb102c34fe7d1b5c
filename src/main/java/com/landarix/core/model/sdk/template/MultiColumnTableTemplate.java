/*
 * Template subclass whose TemplateData JSON object is bound to MultiColumnTableData, a field that
 * is annotated @MustExist.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class MultiColumnTableTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    MultiColumnTableData templateData;

    public MultiColumnTableData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(MultiColumnTableData templateData) {
        this.templateData = templateData;
    }
}
