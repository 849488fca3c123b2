/*
 * Declares the contract for creating and driving embedded web views, each later addressed by an
 * int webviewId. Creation returns a boolean; the load, layout, script, cache, cookie and reload
 * operations return nothing, and three callbacks report loading, one returning a boolean.
 */
package jp.co.zenledex.bisque.lib.WebView;

public interface BQWebViewDispatcher {
	/**
	 * Base creation form taking position, size, caption styling, background colour and the url to
	 * load; the other two overloads add arguments after the caption.
	 */
	public boolean addWebView(final int x, final int y, final int width, final int height, final String caption, final int aligntype, int fontsize, int texcolorrgb, boolean backcolorRGBA, String backgroundColorHexString, final String url);
	/**
	 * Header keys and values are passed as two separate arrays rather than one map.
	 */
	public boolean addWebView(final int x, final int y, final int width, final int height, final String caption, final String[] headerKeyArray, final String[] headerValArray, final int aligntype, int fontsize, int texcolorrgb, boolean backcolorRGBA, String backgroundColorHexString, final String url);
	public boolean addWebView(final int x, final int y, final int width, final int height, final String caption, final String baseurl, final int aligntype, int fontsize, int texcolorrgb, boolean backcolorRGBA, String backgroundColorHexString, final String url);
	public void removeWebView(final int webviewId);
	public void requestWebView(final String requrl, final int webviewId, final boolean forward, final String caption, final String fontSize);
	/**
	 * Same split-array header form as the matching addWebView overload; fontSize is a String here
	 * while creation takes an int.
	 */
	public void requestWebView(final String requrl, final String[] headerKeyArray, final String[] headerValuesArray,final int webviewId, final boolean forward, final String caption, final String fontSize);
	public void requestWebView(final String requrl, final String baseurl, final int webviewId, final boolean forward, final String caption, final String fontSize);
	public void setRectWebView(final int x, final int y, final int width, final int height, final int webviewId);
	public void setOrderWebView(final int order, final int webviewId);
	public void executeJsInWebView(final String jsCode, final int webviewId);
	public void clearCache(final int webviewId);
	public void clearCookie(final int webviewId);
	public void enableWebView(final boolean enable, final int webviewId);
	public void enableCache(final boolean enable, final int webviewId);
	public void enableCookie(final boolean enable, final int webviewId);
	public void bouncesWebView(final boolean enable, final int webviewId);
	public void reloadWebView(final int webviewId);
	public void callbackForWebViewDidFinishLoad(final int webviewId);
	/**
	 * The only callback with a return value, a boolean given per url and webviewId.
	 */
	public boolean callbackForWebViewShouldStartLoadWithRequest(final String url, final int webviewId);
	/**
	 * Unlike the other two callbacks, this one receives only the url and no webviewId.
	 */
	public void callbackForWebViewDidFailLoadWithError(final String url);
}
