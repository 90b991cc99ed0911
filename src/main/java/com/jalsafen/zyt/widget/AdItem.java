/*
 * A Serializable bean for one banner advertisement, so an item can travel in an Intent or Bundle.
 */
package com.jalsafen.zyt.widget;

import java.io.Serializable;

/** One advertisement of the home screen's banner: its image, the page it opens, and the URLs that count its impressions. */
public class AdItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String imgPath;
	private String url;
	/** Requested once each time the advertisement is shown in the banner's first round. */
	public String[] pushUrls;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the imgPath field.
	 */
	public String getImageUrl() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Fills pushUrls. The cm name is kept for the callers that set it.
	 */
	public void setCm(String[] cm) {
		this.pushUrls = cm;
	}
}
