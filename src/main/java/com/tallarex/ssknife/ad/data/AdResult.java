package com.tallarex.ssknife.ad.data;

/**
 * The media of the chosen ad, filled by AdDisplayTask.selectAd. Empty means none.
 */
public class AdResult {
    public String imageUrl = "";
    public String landingUrl = "";
    public String schemeUrl = "";
}
