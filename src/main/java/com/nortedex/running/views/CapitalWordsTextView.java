/*
 * Text view that capitalizes the first letter of each whitespace-separated word of any text it is
 * given, and applies the GreenTextViewStyle theme through a wrapped context.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.nortedex.running.R;

import org.apache.commons.text.WordUtils;

public class CapitalWordsTextView extends AppCompatTextView{

    public CapitalWordsTextView(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.GreenTextViewStyle), attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null passes through unchanged and other letters keep their case, so "hELLO world"
        // becomes "HELLO World".
        String textToSet = text == null ? null : WordUtils.capitalize(text.toString());
        super.setText(textToSet, type);
    }
}
