/*
 * Holds data for an action template: the label for the action, the label shown while it runs, and
 * an optional nested Template. sanityCheck lets the item be any template except one whose isRoot()
 * returns true.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

/**
 * Used for actions which have no end result (Such as put X item in your cart, purchase ticket X, etc)
 *
 */
@SanityCheck
public class AutoActionData extends ActionableTemplateData implements SanityCheckable {

    @MustExist
    @JsonProperty("ActionText")
    String actionText;

    @MustExist
    @JsonProperty("ActionTextInProgress")
    String actionTextInProgress;

    @JsonProperty("Item")
    Template item;




    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getActionTextInProgress() {
        return actionTextInProgress;
    }

    public void setActionTextInProgress(String actionTextInProgress) {
        this.actionTextInProgress = actionTextInProgress;
    }

    public Template getItem() {
        return item;
    }

    public void setItem(Template item) {
        this.item = item;
    }

    public void sanityCheck() throws SanityException {
        // A null item passes. Example: a KeyValueTableTemplate as the item throws, because its
        // isRoot() returns true; a template whose isRoot() is false is accepted.
        if(item != null && item.isRoot()){
            throw new SanityException("Cannot nest Template: "+item.getTemplateName());
        }
    }
}
