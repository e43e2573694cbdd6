/*
 * Shows a centred, full-width dialog with a title, a main message, an optional second message, and
 * confirm and cancel buttons. Content is set through chained setters after construction, which
 * works because initViews finds the views in the constructor. Either button calls its listener
 * method and then dismisses the dialog. Outside touches are ignored, but back press still closes
 * the dialog without calling the listener.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltario.teamcall.R;

/**
 * @apiNote 统一风格的对话框
 */
public final class DefaultDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private TextView secondContentView;
    private View cancelButton;
    private View confirmButton;
    private OnDefaultChoiceListener listener;

    public DefaultDialog(Context ctx) {
        super(ctx, R.style.tip_dialog_style);
        setContentView(R.layout.dialog_default);
        setCancelable(true);
        // Outside touches do nothing, while setCancelable(true) still lets back press close the
        // dialog.
        setCanceledOnTouchOutside(false);
        initViews();

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void initViews() {
        titleView = findViewById(R.id.dialog_title);
        contentView = findViewById(R.id.dialog_content);
        secondContentView = findViewById(R.id.dialog_content2);
        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnSure);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Overloads Dialog.setTitle for a String argument. It writes into the layout's own title view
     * and returns this for chaining.
     */
    public DefaultDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public DefaultDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    /**
     * Also makes the second line visible; without this call, the line keeps whatever visibility
     * the layout gives it.
     */
    public DefaultDialog setSecondContent(String content) {
        secondContentView.setText(content);
        secondContentView.setVisibility(View.VISIBLE);
        return this;
    }

    public DefaultDialog setListener(OnDefaultChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The listener method runs first and then dismiss, so the callback sees the dialog still
        // showing.
        if (view == confirmButton) {
            if (listener != null) {
                listener.onConfirm();
            }
            if (isShowing()) {
                dismiss();
            }
        } else if (view == cancelButton) {
            if (listener != null) {
                listener.onCancel();
            }
            if (isShowing()) {
                dismiss();
            }
        }
    }

    /**
     * @apiNote 选择回调
     */
    public interface OnDefaultChoiceListener {

        void onConfirm();

        void onCancel();
    }
}
