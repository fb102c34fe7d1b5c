/*
 * One content row of a multi-column table, given as a list of text items in column order; nothing
 * here ties its column count to any other row.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

import java.util.List;

@SanityCheck
public class MultiColumnTableContentRow {

    @MustExist
    @JsonProperty("Columns")
    List<MultiColumnTableTextItem> columns;

    public List<MultiColumnTableTextItem> getColumns() {
        return columns;
    }

    public void setColumns(List<MultiColumnTableTextItem> columns) {
        this.columns = columns;
    }
}
