/*
 * ActionableTemplateData implements this with fields that stay null when the JSON carries no
 * action.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Something the user can act on, through an Android intent (raw JSON) or a list of URIs.
 */
public interface Actionable {

    JsonNode getActionAndroidIntent();

    List<String> getActionUris();
}
