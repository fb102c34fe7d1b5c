/*
 * Holds a multi-column table card whose fields Jackson fills from the capitalized JSON keys, with
 * actions inherited from ActionableTemplateData. The getters and setters read and write the fields
 * directly with no checks. sanityCheck validates the populated object in three steps: the column
 * cap, then the header length, then each content row's column count, all measured against
 * columnCount.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

import java.util.List;

/**
 * Table with a fixed column count that the header and every row must share.
 */
@SanityCheck
public class MultiColumnTableData extends ActionableTemplateData implements SanityCheckable {


    /**
     * Upper bound on ColumnCount; 5 or more is rejected.
     */
    private static final int COLUMN_COUNT_MAX = 4;
    /**
     * sanityCheck unboxes this value in every comparison, so it relies on the field being non-null
     * by the time the check runs.
     */
    @MustExist
    @JsonProperty("ColumnCount")
    Integer columnCount;

    @JsonProperty("ColumnStretch")
    String columnStretch;

    @JsonProperty("ContentDivider")
    Boolean contentDivider;

    @JsonProperty("Header")
    List<MultiColumnTableTextItem> header;

    @JsonProperty("ContentRows")
    List<MultiColumnTableContentRow> contentRows;



    public Integer getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(Integer columnCount) {
        this.columnCount = columnCount;
    }

    public String getColumnStretch() {
        return columnStretch;
    }

    public void setColumnStretch(String columnStretch) {
        this.columnStretch = columnStretch;
    }

    public Boolean getContentDivider() {
        return contentDivider;
    }

    public void setContentDivider(Boolean contentDivider) {
        this.contentDivider = contentDivider;
    }

    public List<MultiColumnTableTextItem> getHeader() {
        return header;
    }

    public void setHeader(List<MultiColumnTableTextItem> header) {
        this.header = header;
    }

    public List<MultiColumnTableContentRow> getContentRows() {
        return contentRows;
    }

    public void setContentRows(List<MultiColumnTableContentRow> contentRows) {
        this.contentRows = contentRows;
    }

    /**
     * Header is optional, but if present its size must equal ColumnCount. For example, ColumnCount
     * 3 needs a 3-item Header and 3 Columns in every content row. The first mismatch throws.
     */
    public void sanityCheck() throws SanityException {
        // Only the upper bound is enforced here. With ColumnCount 0, the check still passes as
        // long as the header is empty or absent and every row has no columns.
        if(columnCount > COLUMN_COUNT_MAX) {
            throw new SanityException("You can only have "+COLUMN_COUNT_MAX+" number of columns, given "+this.columnCount);
        }
        // Because header.size() is an int, this comparison unboxes columnCount and compares
        // numbers rather than object references.
        if(header != null && header.size() != this.columnCount){
            throw new SanityException("The \"Header\" JSON Array must match the count specified in \"ColumnCount\" "+(this.columnCount));
        }
        // A missing ContentRows array skips row validation, and an empty list passes for the same
        // reason.
        if (contentRows == null) return;
        for (MultiColumnTableContentRow row : contentRows) {
            if(row.getColumns().size() != this.columnCount){
                throw new SanityException("Each \"Column\" JSON Array must match the count specified in \"ColumnCount\" "+(this.columnCount));
            }
        }
    }


}
