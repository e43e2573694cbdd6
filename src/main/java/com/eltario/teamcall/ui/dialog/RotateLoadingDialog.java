/*
 * Shows a modal, wrap-sized loading indicator with a caption. The user cannot cancel it, so the
 * owning code must dismiss it. The caption comes from the constructor, and a frame animation
 * starts as soon as the views are bound.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltario.teamcall.R;

public final class RotateLoadingDialog extends Dialog {
    private String text;

    public RotateLoadingDialog(Context context, String text) {
        super(context, R.style.rotate_loading_dialog_style);
        setContentView(R.layout.rotate_loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Must be assigned before initViews, which reads it to fill the caption.
        this.text = text;
        initViews();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.rotate_loading_dialog_tip_txt)).setText(text);
        View img = findViewById(R.id.loading_dialog_anim_img);
        // The cast requires the image's background to be an AnimationDrawable, otherwise the
        // constructor throws ClassCastException. start() runs at construction, before the dialog
        // is shown.
        AnimationDrawable drawable = (AnimationDrawable) img.getBackground();
        drawable.start();
    }
}
