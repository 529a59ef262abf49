package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// SKELETON: to be written (issue 8)
public class OLRichMessageAdapter extends ArrayAdapter<RichMessage> {
    public OLRichMessageAdapter(Context context, List<RichMessage> messages) {
        super(context, android.R.layout.simple_list_item_1, messages);
    }

    public void refresh(List<RichMessage> messages) { }
}
