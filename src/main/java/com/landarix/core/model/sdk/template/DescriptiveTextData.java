/*
 * Holds four optional strings as template data: title, subtitle, body text and footer. Jackson
 * binds each one from the JSON key named in its @JsonProperty, and a key that is absent leaves its
 * field null. @SanityCheck puts the class into the checks that run after reading, but no field is
 * @MustExist, so none of them is required.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class DescriptiveTextData extends TemplateData {

    @JsonProperty("Title")
    String title;

    @JsonProperty("Subtitle")
    String subtitle;

    @JsonProperty("BodyText")
    String bodyText;

    @JsonProperty("Footer")
    String footer;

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

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
