package com.evvazo.android.betdaqplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Random;

/**
 * WebView that reloads a market page when the user pulls down from the top or draws a loop around
 * the touch point.
 */
public class EvvazoWebView extends WebView {

    public static String RefreshParameter = "&refresh=";

    float scroll_y = 0;
    float precision = 10;
    float x_down = 0;
    float y_down = 0;
    float y_up = 0;
    float x_min = 0;
    float x_max = 0;
    float y_min = 0;
    float y_max = 0;
    Random r = new Random();

    public EvvazoWebView(Context context) {
        super(context);
    }

    public EvvazoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvvazoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with min and max equal to the down point, so the bounds grow
                // only from this touch.
                x_down = x_max = x_min = event.getX();
                y_down = y_max = y_min = event.getY();
                scroll_y = getScrollY();
                break;
            case MotionEvent.ACTION_UP:
                StoreMinMax(event);
                y_up = event.getY();
                String url = getUrl();
                // Only URLs containing "#market" are refreshed, checked case-insensitively.
                if(url.toLowerCase().contains("#market"))
                    if(checkPullDown() || checkCircle())
                    {
                        if(url.contains(RefreshParameter))
                            url = url.substring(0, url.indexOf(RefreshParameter));
                        // Appends a three-digit value from 001 to 999, e.g. 7 becomes
                        // "&refresh=007", so the URL differs and the page reloads.
                        url += String.format("%s%03d", RefreshParameter, r.nextInt(999) + 1);
                        loadUrl(url);
                    }
                break;
            default:
                StoreMinMax(event);
                break;
        }
        if (!isFocused())
            requestFocusFromTouch();
        return super.onTouchEvent(event);
    }

    private boolean checkCircle() {
        // True only if the finger went more than precision beyond the down point in all four
        // directions.
        return y_min < y_down - precision && y_max > y_down + precision && x_min < x_down - precision && x_max > x_down + precision;
    }

    private boolean checkPullDown() {
        // Pull-down needs the page scrolled to the top, a net drop of more than precision, and no
        // travel above the start or below the end.
        return scroll_y == 0 && y_up > y_down + precision && y_min >= y_down && y_max <= y_up;
    }

    private void StoreMinMax(MotionEvent event) {

        x_min = Math.min(x_min, event.getX());
        x_max = Math.max(x_max, event.getX());
        y_min = Math.min(y_min, event.getY());
        y_max = Math.max(y_max, event.getY());
    }
}
