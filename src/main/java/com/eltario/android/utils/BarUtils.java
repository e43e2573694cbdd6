/*
 * Declares a bare View subclass whose two-argument constructor lets it be inflated from XML
 * layouts.
 */
package com.eltario.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BarUtils {

    public static class StatusBarView extends View {

        public StatusBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
