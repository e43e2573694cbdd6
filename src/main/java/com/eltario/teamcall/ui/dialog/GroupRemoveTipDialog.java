/*
 * Shows a centred, full-width two-button prompt about removing a group, and hands the user's
 * answer to a ResultListener. initViews binds the sure and cancel buttons to this dialog's
 * onClick. onClick reports true for sure and false for cancel before closing. Window size and
 * gravity are set after the views are bound.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.eltario.teamcall.R;

public final class GroupRemoveTipDialog extends Dialog implements View.OnClickListener {
    private View cancelButton;
    private View sureButton;
    /**
     * Optional callback. Closing by back press or by an outside touch (both enabled below) skips
     * it, because only onClick calls it.
     */
    private ResultListener listener;

    public GroupRemoveTipDialog(Context context) {
        super(context, R.style.tip_dialog_style);
        // Layout must be set before initViews looks up the button ids in it.
        setContentView(R.layout.group_remove_tip_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initViews() {
        cancelButton = findViewById(R.id.group_remove_tip_dialog_cancel_btn);
        sureButton = findViewById(R.id.group_remove_tip_dialog_sure_btn);
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    /**
     * Chainable: returns the same dialog so callers can call show() on the result.
     */
    public GroupRemoveTipDialog setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ResultListener {
        void onResult(boolean result);
    }

    @Override
    public void onClick(View v) {
        // Only the two stored buttons are handled. The result is delivered before dismiss, and the
        // isShowing check avoids dismissing a dialog that is not on screen.
        if (v == sureButton) {
            if (listener != null) {
                listener.onResult(true);
            }
            if (isShowing()) {
                dismiss();
            }
        } else if (v == cancelButton) {
            if (listener != null) {
                listener.onResult(false);
            }
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
