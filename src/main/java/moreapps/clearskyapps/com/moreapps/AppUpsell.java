package moreapps.clearskyapps.com.moreapps;

/**
 * The promotion shown on an app's badge in the more-apps scroller (e.g. "NEW").
 */
public class AppUpsell {

	private String text;

	public String getText() {
		return text;
	}
}
