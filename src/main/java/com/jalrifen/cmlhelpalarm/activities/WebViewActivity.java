/*
 * Shows one fixed web page, with JavaScript enabled, in a WebView and a progress spinner that
 * tracks loading. CustomWebViewClient forwards the page-start, page-finish and load-error
 * callbacks to a WebViewListener, which onCreate implements to show or hide the spinner. The back
 * button steps back through the WebView history and finishes the activity only when there is no
 * history left.
 */
package com.jalrifen.cmlhelpalarm.activities;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrifen.cmlhelpalarm.R;

public class WebViewActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    final WebView webview = findViewById(R.id.webview);
    final ProgressBar spinner = findViewById(R.id.spinner);

    webview.setWebViewClient(new CustomWebViewClient(new WebViewListener() {
      @Override public void onStarted() {
        spinner.setVisibility(View.VISIBLE);
      }

      @Override public void onFinished() {
        spinner.setVisibility(View.GONE);
      }
    }));

    WebSettings webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webview.loadUrl("https://welcome-pages.example/guide/event-info.html");

    Button webviewBackButton = findViewById(R.id.back_button);
    webviewBackButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Going back within the page history comes first; the activity closes only from the first
        // page.
        if (webview.canGoBack() == true) {
          webview.goBack();
        } else {
          finish();
        }
      }
    });
  }

  /**
   * Turns WebViewClient events into the two listener calls; a load error also reports finished so
   * that the spinner is hidden.
   */
  class CustomWebViewClient extends WebViewClient {
    private WebViewListener listener;

    CustomWebViewClient(WebViewListener listener){
      this.listener = listener;
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      listener.onStarted();
    }

    @Override public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      listener.onFinished();
    }

    /**
     * This overload exists only from API 21, so older devices do not reach it, and the spinner
     * there is hidden only by onPageFinished.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      listener.onFinished();
    }
  }

  interface WebViewListener {
    void onStarted();
    void onFinished();
  }
}
