/*
 * Collects the look and help behaviour of a voice search UI in one mutable object, which a UI can
 * read through its getters. Each setter returns the same object so calls can be chained, and the
 * fields are protected so subclasses can read them directly. Colours and alpha are boxed Integers,
 * so null can be stored and is returned unchanged. Only scrim alpha is adjusted on the way in;
 * every other value is kept exactly as given.
 */
package com.landarix.android.sdk;

import android.graphics.Typeface;

public class VoiceSearchUIConfig {

    //Panel to show titles
    protected Integer panelColor;
    //Background
    protected Integer scrimColor;
    //Background
    protected Integer scrimAlpha;
    //Text on the top
    protected Integer textColor;
    //Your font
    protected Typeface textTypeFace;
    //Search button background
    protected Integer searchButtonColor;
    //Action button background
    protected Integer buttonColor;

    //Title text when searching
    protected String titleText;
    //Subtitle  text when searching
    protected String subtitleText;
    //Title hint text
    protected String hintTitleText;
    //Subtitle hint text
    protected String hintSubtitleText;
    //Houndify logo color
    protected boolean useBlackAttributionImage = false;

    //HelpURL
    protected String helpURL;
    //What to do on help click
    protected VoiceSearchUIHelpClickListener voiceSearchUIHelpClickListener;

    public Integer getPanelColor() {
        return panelColor;
    }

    public VoiceSearchUIConfig setPanelColor(Integer panelColor) {
        this.panelColor = panelColor;
        return this;
    }

    public Integer getScrimColor() {
        return scrimColor;
    }

    public VoiceSearchUIConfig setScrimColor(Integer scrimColor) {
        this.scrimColor = scrimColor;
        return this;
    }

    public VoiceSearchUIConfig setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public VoiceSearchUIConfig setTextTypeFace(Typeface textTypeFace) {
        this.textTypeFace = textTypeFace;
        return this;
    }

    public Typeface getTextTypeFace() {
        return textTypeFace;
    }

    public VoiceSearchUIConfig setSearchButtonColor(Integer searchButtonColor) {
        this.searchButtonColor = searchButtonColor;
        return this;
    }

    public Integer getSearchButtonColor() {
        return searchButtonColor;
    }

    public VoiceSearchUIConfig setButtonColor(Integer buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public Integer getButtonColor() {
        return buttonColor;
    }

    public Integer getScrimAlpha() {
        return scrimAlpha;
    }

    /**
     * Clamps to the 0 to 255 range: 300 is stored as 255 and -5 as 0. Null passes through
     * unchanged because the range checks only run on a non-null value.
     */
    public VoiceSearchUIConfig setScrimAlpha(Integer scrimAlpha) {
        if (scrimAlpha != null) {
            if (scrimAlpha > 255) {
                scrimAlpha = 255;
            } else if (scrimAlpha < 0) {
                scrimAlpha = 0;
            }
        }
        this.scrimAlpha = scrimAlpha;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public VoiceSearchUIConfig setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public VoiceSearchUIConfig setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
        return this;
    }

    public VoiceSearchUIConfig setHintTitleText(String hintTitleText) {
        this.hintTitleText = hintTitleText;
        return this;
    }

    public String getHintTitleText() {
        return hintTitleText;
    }

    public VoiceSearchUIConfig setHintSubtitleText(String hintSubtitleText) {
        this.hintSubtitleText = hintSubtitleText;
        return this;
    }

    public String getHintSubtitleText() {
        return hintSubtitleText;
    }

    /**
     * Defaults to false when never set.
     */
    public VoiceSearchUIConfig setUseBlackAttributionImage(boolean useBlackAttributionImage) {
        this.useBlackAttributionImage = useBlackAttributionImage;
        return this;
    }

    public boolean isUseBlackAttributionImage() {
        return useBlackAttributionImage;
    }

    /**
     * @param helpURL the help URL
     * @return VoiceSearchUIConfig object
     */
    public VoiceSearchUIConfig setHelpURL(String helpURL) {
        // Stored as given, with no check that it is a well-formed URL.
        this.helpURL = helpURL;
        return this;
    }

    public String getHelpURL() {
        return helpURL;
    }

    /**
     * The listener is only stored and returned here; nothing in this class calls it, and null is
     * accepted.
     */
    public VoiceSearchUIConfig setVoiceSearchUIHelpClickListener(VoiceSearchUIHelpClickListener voiceSearchUIHelpClickListener) {
        this.voiceSearchUIHelpClickListener = voiceSearchUIHelpClickListener;
        return this;
    }

    public VoiceSearchUIHelpClickListener getVoiceSearchUIHelpClickListener() {
        return voiceSearchUIHelpClickListener;
    }
}
