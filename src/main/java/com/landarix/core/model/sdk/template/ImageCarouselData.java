/*
 * Holds image carousel data: a size string, an auto-scroll flag and the slide list. The class
 * defines no sanityCheck, so nothing here relates these fields to each other. autoScroll is a
 * Boolean wrapper, so an absent key leaves it null rather than false.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

@SanityCheck
public class ImageCarouselData extends TemplateData {

    @JsonProperty("Size")
    String size;

    @JsonProperty("AutoScroll")
    Boolean autoScroll;

    @JsonProperty("Slides")
    List<ImageCarouselSlide> slides;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Boolean getAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(Boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public List<ImageCarouselSlide> getSlides() {
        return slides;
    }

    public void setSlides(List<ImageCarouselSlide> slides) {
        this.slides = slides;
    }
}
