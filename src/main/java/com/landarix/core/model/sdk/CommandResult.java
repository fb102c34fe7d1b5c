/*
 * One command result read from the server's JSON by HoundMapper, with each field bound to the
 * capitalized JSON name in its annotation. Every field except ViewType may be absent and stays
 * null. Template and HTMLData are checked during the read only if their own classes carry
 * @SanityCheck.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.core.model.sdk.html.HtmlData;
import com.landarix.core.model.sdk.template.Template;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

/**
 * One entry of AllResults. Its ViewType list says which of Template and HTMLData to show.
 */
@SanityCheck
public class CommandResult {

    @JsonProperty("CommandKind")
    String commandKind;

    /**
     * The only required field: an absent or null ViewType makes HoundMapper reject the whole read,
     * but an empty list passes.
     */
    @MustExist
    @JsonProperty("ViewType")
    List<ViewType> viewType;

    @JsonProperty("WrittenResponse")
    String writtenResponse;

    @JsonProperty("SpokenResponse")
    String spokenResponse;

    @JsonProperty("WrittenResponseLong")
    String writtenResponseLong;

    @JsonProperty("SpokenResponseLong")
    String spokenResponseLong;

    /**
     * Null when the server sends a template name this client does not know.
     */
    @JsonProperty("Template")
    Template template;

    @JsonProperty("HTMLData")
    HtmlData htmlData;

    /**
     * Raw JSON of the same type and name as the ConversationState field of HoundRequestInfo, so it
     * can be set there without conversion.
     */
    @JsonProperty("ConversationState")
    JsonNode conversationState;

    /**
     * Attached after reading by the connection that received it; never part of the JSON.
     */
    @JsonIgnore
    String extraData;

    public String getCommandKind() {
        return commandKind;
    }

    /**
     * Never null on a result that came through HoundMapper.read.
     */
    public List<ViewType> getViewType() {
        return viewType;
    }

    public String getWrittenResponse() {
        return writtenResponse;
    }

    public String getSpokenResponse() {
        return spokenResponse;
    }

    public String getWrittenResponseLong() {
        return writtenResponseLong;
    }

    public String getSpokenResponseLong() {
        return spokenResponseLong;
    }

    public Template getTemplate() {
        return template;
    }

    public HtmlData getHtmlData() {
        return htmlData;
    }

    public JsonNode getConversationState() {
        return conversationState;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * The only setter here; every other field is filled by Jackson from JSON.
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
