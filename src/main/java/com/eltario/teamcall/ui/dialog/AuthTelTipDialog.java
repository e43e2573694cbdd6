/*
 * Shows a centred, full-width confirmation dialog with two buttons and reports the user's choice
 * through one boolean callback. The constructor inflates the layout, wires both buttons to onClick
 * and then widens the window. setListener can be chained after construction. Confirm passes true,
 * cancel passes false, and each click then dismisses the dialog.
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
 * @apiNote 拨号授权确认弹窗
 */
public final class AuthTelTipDialog extends Dialog implements View.OnClickListener {
    private View cancelButton;
    private View confirmButton;
    /**
     * Stays null until setListener is called; until then a click only dismisses the dialog.
     */
    private OnAuthChoiceListener listener;

    public AuthTelTipDialog(Context ctx) {
        super(ctx, R.style.tip_dialog_style);
        setContentView(R.layout.auth_tel_tip_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews();

        // The window attributes are changed after setContentView so the dialog fills the screen
        // width and takes the height of its content.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initViews() {
        cancelButton = findViewById(R.id.auth_tel_dialog_cancel_btn);
        confirmButton = findViewById(R.id.auth_tel_dialog_confirm_btn);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public AuthTelTipDialog setListener(OnAuthChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss, so the callback sees the dialog still showing. Back
        // press or an outside touch closes the dialog without calling the listener.
        if (view == confirmButton) {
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
    public interface OnAuthChoiceListener {

        void onResult(boolean agreed);
    }
}
