/*
 * A TextView that all three constructors set to one horizontally scrolling line ellipsized at its
 * start, so the newest end of a growing transcript stays on screen.
 */
package com.landarix.android.fd.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the live transcript on a single line, keeping the newest words in sight: when the text is
 * wider than the view, its start is cut off with an ellipsis so the end stays visible.
 */
public class ScrollingTranscriptionView extends TextView {

    public ScrollingTranscriptionView(Context context) {
        super(context);
        initialize();
    }

    public ScrollingTranscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ScrollingTranscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs after the super constructor, so these settings override any that XML attributes or the
     * style supplied.
     */
    private void initialize() {
        // One line that scrolls horizontally; the ellipsis goes at the start, not the end.
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setEllipsize(TextUtils.TruncateAt.START);
    }
}
