/*
 * A plain view whose only drawing is its background colour; the static finder returns a dimming
 * view already added to a root.
 */
package com.alnora.gsjyg.map.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dims the screen under an open popup; laid on the anchor's root view.
 */
public class PopupWindowBackView extends View {

    public PopupWindowBackView(Context context) {
        super(context);
        // ARGB colour: alpha 0x80 over black, about half-transparent.
        setBackgroundColor(0x80000000);
    }

    public static PopupWindowBackView getPopupWindowBackView(View view) {
        // Casts the root to ViewGroup and searches only its direct children, returning the first
        // dimming view or null.
        ViewGroup root = (ViewGroup) view.getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof PopupWindowBackView) {
                return (PopupWindowBackView) root.getChildAt(i);
            }
        }
        return null;
    }
}
