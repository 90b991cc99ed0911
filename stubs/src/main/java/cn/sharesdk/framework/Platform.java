package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform: a share target named by NAME. share() hands the parameters to
 * no outside app here; it keeps them (lastShared), prints what was shared and reports completion to the
 * listener.
 */
public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;
	private ShareParams lastShared;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is called at once on the calling thread with a copy of the parameters, and
	 * never with onError or onCancel; ShareSDK reports the outcome later, which may be an error or
	 * a cancel.
	 */
	public void share(ShareParams params) {
		lastShared = params;
		System.out.println("[stub share] " + name + ": " + params.values.get("title") + " " + params.values.get("url"));
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>(params.values));
		}
	}

	public ShareParams lastShared() {
		return lastShared;
	}

	/** What is shared: the fields the app sets. */
	public static class ShareParams {
		public final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setShareType(int type) { values.put("shareType", type); }
		public void setText(String s) { values.put("text", s); }
		public void setTitle(String s) { values.put("title", s); }
		public void setTitleUrl(String s) { values.put("titleUrl", s); }
		public void setImageUrl(String s) { values.put("imageUrl", s); }
		public void setUrl(String s) { values.put("url", s); }
		public void setSite(String s) { values.put("site", s); }
		public void setSiteUrl(String s) { values.put("siteUrl", s); }
	}
}
