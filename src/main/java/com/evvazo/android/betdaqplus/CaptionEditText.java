package com.evvazo.android.betdaqplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class CaptionEditText extends EditText {
    public CaptionEditText(Context context) {
        super(context);
        initialize();
    }

    public CaptionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CaptionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        this.setText(R.string.evvazo_search);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            setTextColor(Color.BLACK);
            // getTextNotDefault clears the placeholder text in place, so focusing removes the
            // caption.
            if (getTextNotDefault().toString().compareTo("") == 0)
                setText("");
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Clears the buffer as a side effect when it holds only the placeholder, then returns the
     * now-empty text.
     */
    public Editable getTextNotDefault() {
        Editable text = super.getText();
        if (text.toString().compareTo(getContext().getString(R.string.evvazo_search)) == 0) {
            text.clear();
        }
        return text;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (isFocused()) {
            // Keeps the cursor at the end whenever text is set while focused.
            int length = text.length();
            setSelection(length, length);
        }
    }
}
