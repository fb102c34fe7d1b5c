/*
 * Jackson picks the concrete template class from the TemplateName value that is already present in
 * the JSON, using the @JsonSubTypes table. The property is visible, so the same name is also
 * stored in templateName. defaultImpl Void makes a name missing from the table read as null
 * instead of failing. A new template needs both a subclass and a table entry whose name matches
 * the JSON string.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.landarix.java.sanity.SanityCheck;

/**
 * Base of the result templates, read as the subclass its TemplateName names. An unknown name
 * reads as null.
 */
@SanityCheck
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "TemplateName", visible = true, defaultImpl = Void.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SimpleTextTemplate.class, name = "SimpleText"),
        @JsonSubTypes.Type(value = DescriptiveTextTemplate.class, name = "DescriptiveText"),
        @JsonSubTypes.Type(value = ImageCarouselTemplate.class, name = "ImageCarousel"),
        @JsonSubTypes.Type(value = KeyValueTableTemplate.class, name = "KeyValueTable"),
        @JsonSubTypes.Type(value = MediaTemplate.class, name = "Media"),
        @JsonSubTypes.Type(value = MultiColumnTableTemplate.class, name = "MultiColumnTable"),
        @JsonSubTypes.Type(value = AutoActionTemplate.class, name = "AutoAction")
})
public abstract class Template {

    // Filled because the type info is visible; it holds the name that chose the subclass, for
    // example SimpleText for SimpleTextTemplate.
    @JsonProperty("TemplateName")
    String templateName;

    /**
     * Root templates may not be nested inside another template.
     */
    public boolean isRoot() {
        // Subclasses that don't override this answer false, so they may be nested inside another
        // template.
        return false;
    }

    public String getTemplateName() {
        return templateName;
    }
}
