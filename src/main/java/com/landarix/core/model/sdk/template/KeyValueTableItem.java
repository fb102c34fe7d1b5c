/*
 * One table row: a required value, an optional label and an optional action, given as an Android
 * intent or a URI list. It implements Actionable so that KeyValueTableData.sanityCheck can read
 * the row's action getters and reject rows that carry an action while the card also has one.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

@SanityCheck
public class KeyValueTableItem implements Actionable {

    @MustExist
    @JsonProperty("Value")
    String value;

    @JsonProperty("Label")
    String label;

    /**
     * Kept as a raw Jackson JsonNode tree, so the intent's structure is not checked when the JSON
     * is bound.
     */
    @JsonProperty("ActionAndroidIntent")
    JsonNode actionAndroidIntent;

    @JsonProperty("ActionURIs")
    List<String> actionUris;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public JsonNode getActionAndroidIntent() {
        return actionAndroidIntent;
    }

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
