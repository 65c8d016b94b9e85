/*
 * WebView that plays one SoundCloud track through the embedded player. init turns on JavaScript
 * outside the layout editor. setUrl builds a page holding the player iframe and a script that uses
 * the SoundCloud widget API, then loads it as inline HTML. Once the widget reports READY, the
 * script calls clarifisc.ready() and only then binds PLAY to clarifisc.play().
 */
package com.evlemex.festyvent.view.individualViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Custom web view to play sound cloud tracks
 */
public class SoundCloudWebView extends WebView {
	public SoundCloudWebView(Context context) {
		super(context);
		init();
	}
	
	public SoundCloudWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SoundCloudWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SoundCloudWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * The track URL is HTML-escaped before it goes into the src attribute. Query separators are
	 * written as "&amp;" because they sit inside an HTML attribute.
	 */
	public void setUrl(String scUrl) {
		// Player options: no autoplay and advance to the next track. Buying, liking, downloading,
		// sharing, artwork, comments, play count and user info are switched off, and the height is
		// fixed at 140.
		String loading = "<iframe src=\"https://w.soundcloud.com/player/?url=" +    
				TextUtils.htmlEncode(scUrl) + "&amp;" +
				"auto_play=false&amp;" +
				"auto_advance=true&amp;" +
				"buying=false&amp;" +
				"liking=false&amp;" +
				"download=false&amp;" +
				"sharing=false&amp;" +
				"show_artwork=false&amp;" +
				"show_comments=false&amp;" +
				"show_playcount=false&amp;" +
				"show_user=false&amp;" +
				"hide_related=false&amp;" +
				"visual=false&amp;" +
				"start_track=0&amp;" +
				"callback=true\" " +
				"class=\"iframe\" " +
				"id=\"sc-widget\" " +
				"frameborder=\"no\" " +
				"width=\"100%%\" " +
				"height=\"140\" " +
				"scrolling=\"no\"> " + 
				"</iframe>";
		
		// This script follows the iframe in the page, so getElementById finds the widget frame
		// when the function runs immediately.
		String body = "<script src=\"https://w.soundcloud.com/player/api.js\" type=\"text/javascript\" >" +
				"</script>" + 
				"<script type=\"text/javascript\">" +
				"(function(){" +
				"var widgetIframe = document.getElementById('sc-widget');" +
				"window.widget = SC.Widget(widgetIframe);" + 
				"widget.bind(SC.Widget.Events.READY, function(){" +
				"clarifisc.ready();" +
				"widget.bind(SC.Widget.Events.PLAY, function(){" +
				"clarifisc.play();" + 
				"});" + 
				"});" +
				"}());" +
				"</script>";
		
		String finalHTML = loading + body;
		// The page is loaded from a string as UTF-8 HTML with no base URL.
		loadDataWithBaseURL(null, finalHTML, "text/html", "utf-8", null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// isInEditMode is true in the layout editor preview, where the settings are left
		// unchanged.
		if (!isInEditMode()) {
			WebSettings webSettings = getSettings();
			webSettings.setJavaScriptEnabled(true);
		}
	}
	
	@Override
	public void reload() {
		super.reload();
	}
}
