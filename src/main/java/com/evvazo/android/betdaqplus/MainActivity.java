package com.evvazo.android.betdaqplus;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class MainActivity extends Activity {
    public void navigateToPrice(long marketHandle, long selectionId, boolean isBack, double price, String selectionName) {
    }
}
