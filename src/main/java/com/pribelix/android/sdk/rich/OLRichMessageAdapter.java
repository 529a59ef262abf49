package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists rich messages, one simple row per message showing its title.
 */
public class OLRichMessageAdapter extends ArrayAdapter<RichMessage> {
    public OLRichMessageAdapter(Context context, List<RichMessage> messages) {
        super(context, android.R.layout.simple_list_item_1, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The simple_list_item_1 row is a TextView. The adapter's default toString text is
        // replaced by the title.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }

    /** Replaces the listed messages with the given ones. */
    public void refresh(List<RichMessage> messages) {
        clear();
        // Setting the list with these two calls means an empty list leaves the adapter empty.
        addAll(messages);
    }
}
