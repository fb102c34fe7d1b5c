/*
 * Holds a key/value table card: title, subtitle, footer, a single-column flag and a list of items.
 * Both the card and each item may carry an action, given as an Android intent JSON node or a list
 * of URIs. sanityCheck allows the action on the card or on the items, but never on both.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

import java.util.List;

@SanityCheck
public class KeyValueTableData extends ActionableTemplateData implements SanityCheckable, Actionable {

    @JsonProperty("Title")
    String title;

    @JsonProperty("Subtitle")
    String subtitle;

    @JsonProperty("Footer")
    String footer;

    @JsonProperty("SingleColumn")
    Boolean singleColumn;

    @JsonProperty("TableItems")
    List<KeyValueTableItem> tableItems;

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

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Boolean getSingleColumn() {
        return singleColumn;
    }

    public void setSingleColumn(Boolean singleColumn) {
        this.singleColumn = singleColumn;
    }

    public List<KeyValueTableItem> getTableItems() {
        return tableItems;
    }

    public void setTableItems(List<KeyValueTableItem> tableItems) {
        this.tableItems = tableItems;
    }

    public void sanityCheck() throws SanityException {
        // An action counts as present when either getter is non-null, so an empty URI list still
        // counts as a card action.
        boolean hasAction = getActionAndroidIntent() != null || getActionUris() != null;
        // With no item list there is nothing to conflict with, so the check passes even when the
        // card has an action.
        if (tableItems == null) return;

        for (KeyValueTableItem tableItem : tableItems) {
            boolean tableItemHasAction = tableItem.getActionAndroidIntent() != null || tableItem.getActionUris() != null;
            // Example: the card has URIs and the second item has an intent, so the loop throws at
            // that item. A card with no action never throws, whatever its items carry.
            if(tableItemHasAction && hasAction){
                throw new SanityException("You are not allowed to have a card action and an item action at the same time");
            }
        }
    }
}
