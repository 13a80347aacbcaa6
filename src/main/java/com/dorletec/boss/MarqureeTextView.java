/*
 * A TextView that always reports itself focused, so marquee text keeps scrolling without real
 * focus; the constructors only pass through to TextView.
 */
package com.dorletec.boss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom TextView
 * 
 */

public class MarqureeTextView extends TextView {

	public MarqureeTextView(Context context) {
		super(context);
	}

	public MarqureeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqureeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean isFocused() {
        return true;
    }

}
