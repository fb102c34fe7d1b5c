/*
 * Binds a JSON voice-search result into a plain object through Jackson, using the @JsonProperty
 * key on each field, and adds cross-field rules in sanityCheck that per-field annotations cannot
 * express. Getters and setters hand back and store the same references without copying.
 * sanityCheck runs three checks in a fixed order: the format string, then the format version, then
 * that the disambiguation choice data has exactly one entry per result. The first failing check
 * throws SanityException, so a response with the wrong format never reaches the size comparison.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

import java.util.ArrayList;
import java.util.List;

@SanityCheck
public class HoundResponse implements SanityCheckable {
    /**
     * Exact value the Format field must carry; String.equals makes the comparison case-sensitive.
     */
    private static final String FORMAT = "SoundHoundVoiceSearchResult";
    private static final String FORMAT_VERSION = "1.0";

    @MustExist
    @JsonProperty("Status")
    String status;

    @MustExist
    @JsonProperty("Format")
    String format;

    @MustExist
    @JsonProperty("FormatVersion")
    String formatVersion;

    /**
     * A primitive int, so it is 0 when the key is absent; sanityCheck does not compare it with the
     * size of results.
     */
    @JsonProperty("NumToReturn")
    int numToReturn;

    @JsonProperty("ServerGeneratedId")
    String serverGeneratedId;

    @MustExist
    @JsonProperty("Disambiguation")
    Disambiguation disambiguation;

    /**
     * Starts as an empty list, so a response whose JSON never sets AllResults still yields a
     * non-null list from getResults.
     */
    @MustExist
    @JsonProperty("AllResults")
    List<CommandResult> results = new ArrayList<CommandResult>();


    /**
     * @return Array of Commands
     */
    public List<CommandResult> getResults() {
        return results;
    }

    public void setResults(List<CommandResult> results) {
        this.results = results;
    }

    public Disambiguation getDisambiguation() {
        return disambiguation;
    }

    public void setDisambiguation(Disambiguation disambiguation) {
        this.disambiguation = disambiguation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return JSON Format
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @return JSON Format version
     */
    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }


    /**
     * @return Specifies the number of AllResults expected in the JSON
     */
    public int getNumToReturn() {
        return numToReturn;
    }

    public void setNumToReturn(int numToReturn) {
        this.numToReturn = numToReturn;
    }

    public String getServerGeneratedId() {
        return serverGeneratedId;
    }

    public void setServerGeneratedId(String serverGeneratedId) {
        this.serverGeneratedId = serverGeneratedId;
    }


    public void sanityCheck() throws SanityException {
        // The constant is the receiver of equals, so a null format fails the check with
        // SanityException instead of a NullPointerException.
        if (!FORMAT.equals(this.format)) {
            throw new SanityException("The JSON format must be "+FORMAT);
        }

        if (!FORMAT_VERSION.equals(this.formatVersion)) {
            throw new SanityException("The JSON format version must be "+FORMAT_VERSION);
        }

        // The null test comes first and || short-circuits, so a missing disambiguation throws
        // SanityException before getChoiceData is called. Example: 3 results with 2 choice entries
        // throws; 0 results with 0 choice entries passes.
        if(getDisambiguation() == null || !(getResults().size() == getDisambiguation().getChoiceData().size())){
            throw new SanityException("The Disambiguation array is not matching AllResults array size");
        }
    }
}
