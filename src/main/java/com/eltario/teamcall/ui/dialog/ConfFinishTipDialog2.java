/*
 * Shows a centred, full-width confirmation dialog with finish and cancel buttons, and reports the
 * choice through ResultListener. The constructor inflates the layout, wires both buttons to this
 * class's onClick, then widens the window. onClick maps finish to true and cancel to false, then
 * dismisses.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.eltario.teamcall.R;

public final class ConfFinishTipDialog2 extends Dialog implements View.OnClickListener {
    private View cancelButton;
    private View finishButton;
    /**
     * Optional. When it is null, a button click only dismisses the dialog. Back press and outside
     * taps close the dialog without calling it, because only onClick invokes it.
     */
    private ResultListener listener;

    public ConfFinishTipDialog2(Context context) {
        super(context, R.style.tip_dialog_style);
        // Must run before initViews, since findViewById searches the layout inflated here.
        setContentView(R.layout.dial_service_tip_dialog);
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
        cancelButton = findViewById(R.id.conf_finish_tip_dialog_cancel_btn);
        finishButton = findViewById(R.id.conf_finish_tip_dialog_finish_btn);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ConfFinishTipDialog2 setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ResultListener {
        void onResult(boolean result);
    }

    @Override
    public void onClick(View v) {
        // Matches the view by identity against the stored buttons, so clicks from any other view
        // do nothing. The listener runs before dismiss, while the dialog is still showing.
        if (v == finishButton) {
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
