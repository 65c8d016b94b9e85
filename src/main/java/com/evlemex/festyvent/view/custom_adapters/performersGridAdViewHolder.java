/*
 * Holds the ad cell of the performers grid: a WebView with JavaScript turned on that loads a given
 * ad address. Any link opened inside it is handed to WebViewActivity.callUrl rather than shown in
 * the cell.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.view.webview.WebViewActivity;

public class performersGridAdViewHolder extends RecyclerView.ViewHolder {
    private WebView webView;
    public performersGridAdViewHolder(View itemView, final Context context) {
        super(itemView);
        webView = (WebView) itemView.findViewById(R.id.webview);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean  shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebViewActivity.callUrl(context,request.getUrl().toString(),"","#ffffff","#000000");
                // Returning true stops the WebView from loading the link itself, so the cell keeps
                // the ad.
                return true;
            }
        };
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(client);

    }
    void loadAd(String adUrl){
        // A null or empty address is ignored, and whatever the view showed before stays.
        if(adUrl != null && adUrl.length()!=0){
            webView.loadUrl(adUrl);
        }
    }
}
