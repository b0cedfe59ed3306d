/*
 * Pairs a getter and a setter for each of its eight fields. Each list setter keeps the caller's
 * list rather than a copy, so the holder and the caller share it.
 */
package com.tallarex.ssknife.ad.data;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable response holder. Its four raw lists of report URLs carry no element type and stay
 * null when absent. totalSize and downloadUrl are stored as given, without checks.
 */
public class AdResponse implements Serializable {

	/**
	 * As in AdInfo, no serialVersionUID is declared, so changing these fields breaks reading
	 * objects serialized before the change.
	 */
	private List startReportUrls;
	private List doneReportUrls;
	private List installReportUrls;
	private List activeReportUrls;
	/**
	 * An int, so values above 2147483647 cannot be held.
	 */
	private int totalSize;
	private String displayName;
	private String downloadUrl;
	private String fileName;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	/**
	 * displayName is stored apart from fileName, so the two can differ.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List getStartReportUrls() {
		return startReportUrls;
	}

	public void setStartReportUrls(List startReportUrls) {
		this.startReportUrls = startReportUrls;
	}

	public List getDoneReportUrls() {
		return doneReportUrls;
	}

	public void setDoneReportUrls(List doneReportUrls) {
		this.doneReportUrls = doneReportUrls;
	}

	public List getInstallReportUrls() {
		return installReportUrls;
	}

	public void setInstallReportUrls(List installReportUrls) {
		this.installReportUrls = installReportUrls;
	}

	public List getActiveReportUrls() {
		return activeReportUrls;
	}

	public void setActiveReportUrls(List activeReportUrls) {
		this.activeReportUrls = activeReportUrls;
	}

}
