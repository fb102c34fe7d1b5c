/*
 * Disambiguation block read from the server's JSON: ChoiceData is required, and NumToShow is a
 * primitive that reads as 0 when absent.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

/**
 * One ChoiceData entry per result in AllResults, kept as untyped JSON.
 */
@SanityCheck
public class Disambiguation {

    @JsonProperty("NumToShow")
    int numToShow;

    @MustExist
    @JsonProperty("ChoiceData")
    List<JsonNode> choiceData;

    public int getNumToShow() {
        return numToShow;
    }

    /**
     * Elements stay untyped JsonNode, so HoundMapper checks none of their content.
     */
    public List<JsonNode> getChoiceData() {
        return choiceData;
    }
}
