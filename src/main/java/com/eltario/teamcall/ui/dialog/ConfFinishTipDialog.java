/*
 * Shows a centred, full-width prompt asking whether to end the call, with a cancel button and a
 * finish button. The constructor inflates the layout, binds both buttons to onClick and widens the
 * window. An optional listener set through the chainable setListener gets true for finish and
 * false for cancel, and the dialog is dismissed after each click.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.eltario.teamcall.R;

/**
 * @apiNote 电话会议结束确认弹窗
 */
public final class ConfFinishTipDialog extends Dialog implements View.OnClickListener {
    private View cancelButton;
    private View finishButton;
    /**
     * Null until setListener is called; a click then only closes the dialog.
     */
    private OnFinishChoiceListener listener;

    public ConfFinishTipDialog(Context ctx) {
        super(ctx, R.style.tip_dialog_style);
        setContentView(R.layout.conf_finish_tip_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews();

        // Window layout is applied after setContentView so the dialog spans the full width and
        // wraps its content height.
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

    public ConfFinishTipDialog setListener(OnFinishChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The callback is made before dismiss. Back press or an outside touch cancels the dialog
        // without any callback.
        if (view == finishButton) {
            if (listener != null) {
                listener.onResult(true);
            }
            if (isShowing()) {
                dismiss();
            }
        } else if (view == cancelButton) {
            if (listener != null) {
                listener.onResult(false);
            }
            if (isShowing()) {
                dismiss();
            }
        }
    }

    /**
     * @apiNote 选择回调
     */
    public interface OnFinishChoiceListener {

        void onResult(boolean finished);
    }
}
