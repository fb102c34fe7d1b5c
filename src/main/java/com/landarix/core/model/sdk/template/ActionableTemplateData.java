/*
 * Abstract base that adds two optional action fields to TemplateData. Jackson fills them from
 * ActionAndroidIntent and ActionURIs, subclasses inherit them, and an action missing from the JSON
 * leaves its field null.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

/**
 * Template data with a card-level action.
 */
@SanityCheck
public abstract class ActionableTemplateData extends TemplateData implements Actionable {

    @JsonProperty("ActionAndroidIntent")
    JsonNode actionAndroidIntent;

    @JsonProperty("ActionURIs")
    List<String> actionUris;

    @Override
    public JsonNode getActionAndroidIntent() {
        return actionAndroidIntent;
    }

    /**
     * Public setters let code outside this package replace an action after the read, since the
     * package-private fields alone would not allow that.
     */
    public void setActionAndroidIntent(JsonNode actionAndroidIntent) {
        this.actionAndroidIntent = actionAndroidIntent;
    }

    @Override
    public List<String> getActionUris() {
        return actionUris;
    }

    public void setActionUris(List<String> actionUris) {
        this.actionUris = actionUris;
    }
}
