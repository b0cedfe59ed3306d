/*
 * Holds one ad's fields as a plain serializable object: each setter stores its argument as given
 * and each getter returns the stored field. There is no validation and no default beyond Java's
 * own, which is null for strings and lists, 0 for numbers and false for flags.
 */
package com.tallarex.ssknife.ad.data;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping a field changes it, and objects serialized before the change then fail to read back.
 */
public class AdInfo implements Serializable {
    private String adId;
    private String title;
    private String description;
    private String imageUrl;
    private String deeplink;
    private String iconUrl;
    private String videoUrl;
    private String landingUrl;
    /**
     * score is a double while the sizes and timing values below are ints; none is range-checked,
     * so negative or zero values pass straight through.
     */
    private double score;
    private int width;
    private int height;
    private int interval;
    private boolean enabled;
    private boolean skippable;
    private boolean fullScreen;
    private int type;
    private String brand;

    private String schemeUrl;

    private String pictureUrl;
    private int duration;
    private String packageName;
    private String downloadUrl;

    /**
     * Stored as a long with no unit enforced here; it stays 0 until setTimestamp is called.
     */
    private long timestamp;

    /**
     * The ad network that served the ad, such as "OneMob".
     */
    private String source;
    /**
     * The size in bytes of the APK that a download ad fetches, for its progress.
     */
    private int code;

    /**
     * These raw lists carry no element type, so callers cast what they read. For serialization to
     * succeed, both the list and every element must be serializable, or writing the object throws
     * NotSerializableException.
     */
    private List images;
    private List tracks;
    private List clickUrls;
    private List impressionUrls;
    private List closeUrls;
    private List downloadUrls;

    /**
     * Strings such as title and imageUrl may be null, and nothing here substitutes an empty value.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    /**
     * type is a bare int with no constants defined here, and any value is accepted.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public int getCode() {
        return code;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getSchemeUrl() {
        return schemeUrl;
    }

    public void setSchemeUrl(String schemeUrl) {
        this.schemeUrl = schemeUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Returns the stored reference, which is null until a setter runs, so callers must handle
     * null.
     */
    public List getImages() {
        return images;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getImages; the same holds for every list setter below.
     */
    public void setImages(List images) {
        this.images = images;
    }

    public List getTracks() {
        return tracks;
    }

    public void setTracks(List tracks) {
        this.tracks = tracks;
    }

    public List getClickUrls() {
        return clickUrls;
    }

    public void setClickUrls(List clickUrls) {
        this.clickUrls = clickUrls;
    }

    public List getImpressionUrls() {
        return impressionUrls;
    }

    public void setImpressionUrls(List impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public List getCloseUrls() {
        return closeUrls;
    }

    public void setCloseUrls(List closeUrls) {
        this.closeUrls = closeUrls;
    }

    public List getDownloadUrls() {
        return downloadUrls;
    }

    public void setDownloadUrls(List downloadUrls) {
        this.downloadUrls = downloadUrls;
    }
}
