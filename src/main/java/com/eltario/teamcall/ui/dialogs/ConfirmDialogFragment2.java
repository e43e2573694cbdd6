/*
 * Shows IosStyleKnownDialog with an optional message from the fragment arguments and passes its
 * button click to a listener. Back and outside touches do not dismiss it. The listener is a plain
 * field, not an argument, so it is lost when the system recreates the fragment.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.eltario.teamcall.ui.dialog.IosStyleKnownDialog;

/**
 * 单按钮提示框（IosStyleKnownDialog），点击“知道了”后回调
 */
public class ConfirmDialogFragment2 extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    private ButtonClickListener listener;

    public ConfirmDialogFragment2() {}

    public static ConfirmDialogFragment2 newInstance(String message) {
        ConfirmDialogFragment2 fragment = new ConfirmDialogFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public interface ButtonClickListener {
        void onClick(View view);
    }

    /**
     * @param listener 可为null
     */
    public ConfirmDialogFragment2 setListener(ButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        IosStyleKnownDialog dialog = new IosStyleKnownDialog(getActivity());
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        // A null or empty message leaves the tip text unset here.
        if (message != null && !message.isEmpty()) {
            dialog.setTipText(message);
        }
        // The listener field is read when the click happens, so setListener may be called after
        // the dialog is built.
        dialog.setListener(new IosStyleKnownDialog.ClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return dialog;
    }
}
