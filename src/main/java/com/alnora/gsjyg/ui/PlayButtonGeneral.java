package com.alnora.gsjyg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button that opens the played narrations; isChangeDrawable is set again when that popup
 * closes.
 */
public class PlayButtonGeneral extends Button {
    public boolean isChangeDrawable = true;

    public PlayButtonGeneral(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
