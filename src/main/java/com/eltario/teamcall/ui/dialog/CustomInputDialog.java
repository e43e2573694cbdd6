/*
 * Shows a centred text-entry dialog whose title, hint, helper text, button labels and starting
 * text come from a Param object. initViews fills the views from Param and puts the cursor after
 * any prefilled text. Confirming passes the trimmed input to the listener and cancelling calls
 * onCancel, each before dismiss. Back press or an outside touch closes the dialog with neither
 * callback. Param is Parcelable, so the settings can be carried in a Bundle and rebuilt.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.eltario.teamcall.R;

/**
 * @apiNote 自定义弹窗（输入框）
 */
public final class CustomInputDialog extends Dialog implements View.OnClickListener {
    private OnInputActionListener listener;
    private EditText inputEdit;
    private TextView titleView;
    private TextView cancelButton;
    private TextView sureButton;
    private TextView extraTipView;

    public CustomInputDialog(Context ctx, Param param) {
        super(ctx, R.style.tip_dialog_style);

        setContentView(R.layout.custom_input_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews(param);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Views are found and filled once, here in the constructor. Changing Param afterwards does not
     * update them.
     */
    private void initViews(Param param) {
        titleView = findViewById(R.id.custom_input_dialog_title);
        cancelButton = findViewById(R.id.custom_input_dialog_cancel_btn);
        sureButton = findViewById(R.id.custom_input_dialog_sure_btn);
        extraTipView = findViewById(R.id.custom_input_dialog_extra_tip);
        inputEdit = findViewById(R.id.custom_input_dialog_input_edit);

        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        titleView.setText(param.title);
        cancelButton.setText(param.cancelText);
        sureButton.setText(param.sureText);
        extraTipView.setText(param.extraTip);
        inputEdit.setHint(param.hint);
        inputEdit.setText(param.inputText);
        // Puts the cursor at the end of the prefilled text. A null inputText throws here.
        inputEdit.setSelection(param.inputText.length());
    }

    public CustomInputDialog setListener(OnInputActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view == sureButton) {
            if (listener != null) {
                // Surrounding whitespace is trimmed, so "  abc " arrives as "abc" and input made
                // only of spaces arrives as an empty string.
                listener.onConfirm(inputEdit.getText().toString().trim());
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
     * Exactly one method is called per button click, and only when a listener has been set.
     */
    public interface OnInputActionListener {

        void onCancel();

        void onConfirm(String value);
    }

    /**
     * @apiNote 弹窗参数
     */
    public static final class Param implements Parcelable {
        /**
         * Rebuilds Param through the protected Parcel constructor, keeping the field order of
         * writeToParcel.
         */
        public static final Parcelable.Creator<Param> CREATOR = new Parcelable.Creator<Param>() {
            @Override
            public Param createFromParcel(Parcel in) {
                return new Param(in);
            }

            @Override
            public Param[] newArray(int size) {
                return new Param[size];
            }
        };

        final String title;
        final String hint;
        final String extraTip;
        final String cancelText;
        final String sureText;
        String inputText = "";

        /**
         * Reads the fields in the same order writeToParcel writes them; a change to one side must
         * be made on the other.
         */
        protected Param(Parcel in) {
            title = in.readString();
            hint = in.readString();
            extraTip = in.readString();
            cancelText = in.readString();
            sureText = in.readString();
            inputText = in.readString();
        }

        public Param(String title, String hint, String extraTip, String cancelText, String sureText, String inputText) {
            this.title = title;
            this.hint = hint;
            this.extraTip = extraTip;
            this.cancelText = cancelText;
            this.sureText = sureText;
            this.inputText = inputText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(hint);
            dest.writeString(extraTip);
            dest.writeString(cancelText);
            dest.writeString(sureText);
            dest.writeString(inputText);
        }
    }
}
