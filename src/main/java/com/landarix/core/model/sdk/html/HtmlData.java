/*
 * Holds an HTML payload: a required head with CSS and JS strings, plus optional inline HTML and
 * URLs for small and large screens. generateHtml builds a full page by filling MASTER_TEMPALTE,
 * and supportsHtml reports whether either inline HTML body is present. htmlHead must be set before
 * generateHtml is called, because its getters are used directly.
 */
package com.landarix.core.model.sdk.html;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

@SanityCheck
public class HtmlData {

    @JsonProperty("HTMLHead")
    @MustExist
    HtmlHead htmlHead;

    @JsonProperty("SmallScreenHTML")
    String smallScreenHtml;

    @JsonProperty("LargeScreenHTML")
    String largeScreenHtml;

    @JsonProperty("SmallScreenURL")
    String smallScreenUrl;

    @JsonProperty("LargeScreenURL")
    String largeScreenUrl;

    public HtmlHead getHtmlHead() {
        return htmlHead;
    }

    public void setHtmlHead(HtmlHead htmlHead) {
        this.htmlHead = htmlHead;
    }

    public String getSmallScreenHtml() {
        return smallScreenHtml;
    }

    public void setSmallScreenHtml(String smallScreenHtml) {
        this.smallScreenHtml = smallScreenHtml;
    }

    public String getLargeScreenHtml() {
        return largeScreenHtml;
    }

    public void setLargeScreenHtml(String largeScreenHtml) {
        this.largeScreenHtml = largeScreenHtml;
    }

    public String getSmallScreenUrl() {
        return smallScreenUrl;
    }

    public void setSmallScreenUrl(String smallScreenUrl) {
        this.smallScreenUrl = smallScreenUrl;
    }

    public String getLargeScreenUrl() {
        return largeScreenUrl;
    }

    public void setLargeScreenUrl(String largeScreenUrl) {
        this.largeScreenUrl = largeScreenUrl;
    }

    @SanityCheck
    public static class HtmlHead {
        @JsonProperty("CSS")
        @MustExist
        String css;

        @JsonProperty("JS")
        @MustExist
        String js;

        public String getCss() {
            return css;
        }

        public void setCss(String css) {
            this.css = css;
        }

        public String getJs() {
            return js;
        }

        public void setJs(String js) {
            this.js = js;
        }
    }

    /**
     * The three %s slots are filled by position: CSS, then JS inside head, then the body. Example:
     * CSS "<style>p{}</style>", JS "", body "<p>Hi</p>" gives
     * "<html><head><style>p{}</style></head><body><p>Hi</p></body></html>".
     */
    public static String MASTER_TEMPALTE = "<html>"
                                           + "<head>%s%s</head>"
                                           + "<body>%s</body>"
                                           + "</html>";

    public String generateHtml() {
        // Only smallScreenHtml becomes the body, and String.format renders a null argument as the
        // text "null".
        return String.format(MASTER_TEMPALTE, htmlHead.getCss(), htmlHead.getJs(),
                smallScreenHtml);
    }

    public boolean supportsHtml() {
        // The URL fields are not considered, so data carrying only URLs returns false.
        return smallScreenHtml != null || largeScreenHtml != null;
    }
}
