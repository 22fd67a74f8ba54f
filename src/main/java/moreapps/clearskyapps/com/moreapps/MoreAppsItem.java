/*
 * Plain data holder for one promoted app entry, with no logic of its own. The fragment prefixes
 * the icon and content URLs with the manager's image URL prefix, and isWebLink decides whether a
 * tap opens the link or works from the package name and app ID.
 */
package moreapps.clearskyapps.com.moreapps;

public class MoreAppsItem {

	private String appID;
	private String packageName;
	private String iconURL;
	private String contentURL;
	private String link;
	private boolean isWebLink;
	/**
	 * Package-private, unlike the other fields, so classes in this package can set it directly; it
	 * stays null until it is set.
	 */
	AppUpsell upsell;
	
	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isWebLink() {
		return isWebLink;
	}

	public void setIsWebLink(boolean isWebLink) {
		this.isWebLink = isWebLink;
	}
	
	public AppUpsell getUpsell() {
		return upsell;
	}

	public void setUpsell(AppUpsell upsell) {
		this.upsell = upsell;
	}

	
}
