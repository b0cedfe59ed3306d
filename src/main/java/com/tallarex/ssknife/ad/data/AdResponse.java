package com.tallarex.ssknife.ad.data;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable response holder. Its four raw ad lists carry no element type and stay null when
 * absent. code and message are stored as given, without checks.
 */
public class AdResponse implements Serializable {

	private List banners;
	private List interstitials;
	private List splashes;
	private List feeds;
	private int code;
	private String ext;
	private String message;
	private String requestId;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public List getBanners() {
		return banners;
	}

	public void setBanners(List banners) {
		this.banners = banners;
	}

	public List getInterstitials() {
		return interstitials;
	}

	public void setInterstitials(List interstitials) {
		this.interstitials = interstitials;
	}

	public List getSplashes() {
		return splashes;
	}

	public void setSplashes(List splashes) {
		this.splashes = splashes;
	}

	public List getFeeds() {
		return feeds;
	}

	public void setFeeds(List feeds) {
		this.feeds = feeds;
	}

}
