package com.evvazo.android.betdaqplus;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

// SKELETON: to be written (issue 4)
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
    }

    public boolean onBackPressed() {
        return false;
    }
}
