/*
 * Template data with a title and a subtitle, read from the Title and Subtitle keys. Neither field
 * carries @MustExist, so either may still be null after reading. The setters let code build this
 * data directly instead of reading it from JSON.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class SimpleTextData extends TemplateData {

    @JsonProperty("Title")
    String title;

    @JsonProperty("Subtitle")
    String subtitle;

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
}
