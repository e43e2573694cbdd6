/*
 * Builds a two-button alert whose title, message, button labels, colours, text size, gravity and
 * side padding all come from a Params object passed to the constructor. initViews copies those
 * values into the views once, so changing the Params after construction does not alter a built
 * dialog. Params is Parcelable, so the settings can travel in a Bundle or Intent and be rebuilt
 * with the same field order. A click on either button dismisses the dialog and then reports 1 for
 * the positive button or 0 for the negative one.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltario.teamcall.R;

/**
 * @apiNote 自定义Alert（两个按钮）
 */
public final class CustomAlertDialog extends Dialog implements View.OnClickListener {
    private final Params params;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    private TextView contentView;
    private OnButtonClickListener listener;

    public CustomAlertDialog(Context context, Params params) {
        super(context, R.style.tip_dialog_style);
        setContentView(R.layout.custom_alert_dialog);
        // params must be assigned before initViews, which reads it; otherwise initViews would
        // dereference null.
        this.params = params;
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
        negativeButton = findViewById(R.id.custom_alert_dialog_negative_btn);
        positiveButton = findViewById(R.id.custom_alert_dialog_position_btn);
        titleView = findViewById(R.id.custom_alert_dialog_title);
        contentView = findViewById(R.id.custom_alert_dialog_content);

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        String title = params.title;
        // An empty title hides the title view and leaves its colour unset. A null title throws
        // here.
        if (title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setTextColor(params.titleColor);
        }
        contentView.setText(params.message);
        // TextView.setTextSize(float) takes sp, so the default of 19 gives 19 sp text.
        contentView.setTextSize(params.textSize);
        contentView.setTextColor(params.textColor);
        contentView.setGravity(params.gravity);
        // Only the left and right padding come from Params, in pixels; top and bottom padding are
        // forced to 0.
        contentView.setPadding(params.paddingLeft, 0, params.paddingRight, 0);

        negativeButton.setText(params.negativeText);
        negativeButton.setTextColor(params.negativeTextColor);
        positiveButton.setText(params.positiveText);
        positiveButton.setTextColor(params.positiveTextColor);
    }

    public CustomAlertDialog setListener(OnButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Here dismiss runs before the listener, so the callback sees the dialog already closed.
        // Back press or an outside touch closes the dialog with no callback.
        if (view == positiveButton) {
            if (isShowing()) {
                dismiss();
            }

            if (listener != null) {
                listener.onButtonClick(1);
            }
        } else if (view == negativeButton) {
            if (isShowing()) {
                dismiss();
            }

            if (listener != null) {
                listener.onButtonClick(0);
            }
        }
    }

    /**
     * @apiNote 弹窗按钮点击回调接口
     */
    public interface OnButtonClickListener {

        /**
         * @param buttonIndex 按下的按钮（0: 拒绝按钮，1: 接受按钮）
         */
        void onButtonClick(int buttonIndex);
    }

    /**
     * @apiNote 参数
     */
    public static class Params implements Parcelable {
        /**
         * Rebuilds Params through the protected Parcel constructor, which reads the fields in the
         * order writeToParcel writes them.
         */
        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

        public static final int COLOR_GRAY_DARK = Color.parseColor("#565656");
        public static final int COLOR_PURPLE = Color.parseColor("#794cff");
        public static final int COLOR_PURPLE_LIGHT = Color.parseColor("#7D5CE0");
        public static final int COLOR_GRAY_LIGHT = Color.parseColor("#999999");
        public static final int COLOR_BLACK = Color.parseColor("#000000");
        public static final int COLOR_BRAND = Color.parseColor("#794cff");
        public static final int COLOR_BLACK_TEXT = Color.parseColor("#000000");

        /**
         * These defaults apply until a setter changes them. message and the two button labels are
         * fixed by the constructor.
         */
        String title = "";
        int textSize = 19;
        int textColor = COLOR_BLACK;
        int gravity = Gravity.CENTER;
        int paddingLeft = 0, paddingRight = 0;
        final String message;
        final String negativeText;
        final String positiveText;
        int titleColor = COLOR_BLACK_TEXT;
        int negativeTextColor = COLOR_PURPLE_LIGHT; // 0xFF7D5CE0
        int positiveTextColor = COLOR_PURPLE_LIGHT; // 0xFF7D5CE0

        public Params(String message, String negativeText, String positiveText) {
            this.message = message;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
        }

        /**
         * The read order must match writeToParcel exactly: title, message, both labels, both
         * button colours, text size, text colour, gravity, both paddings and then title colour.
         * Moving one read shifts every later value into the wrong field.
         */
        protected Params(Parcel in) {
            title = in.readString();
            message = in.readString();
            negativeText = in.readString();
            positiveText = in.readString();
            negativeTextColor = in.readInt();
            positiveTextColor = in.readInt();
            textSize = in.readInt();
            textColor = in.readInt();
            gravity = in.readInt();
            paddingLeft = in.readInt();
            paddingRight = in.readInt();
            titleColor = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(message);
            dest.writeString(negativeText);
            dest.writeString(positiveText);
            dest.writeInt(negativeTextColor);
            dest.writeInt(positiveTextColor);
            dest.writeInt(textSize);
            dest.writeInt(textColor);
            dest.writeInt(gravity);
            dest.writeInt(paddingLeft);
            dest.writeInt(paddingRight);
            dest.writeInt(titleColor);
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @apiNote 文字大小sp
         */
        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        /**
         * Takes Gravity constants that position the message text inside its view, not the window.
         */
        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        /**
         * The value is used as pixels by TextView.setPadding.
         */
        public void setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public void setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        /**
         * @apiNote 标题颜色
         */
        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setNegativeTextColor(int negativeTextColor) {
            this.negativeTextColor = negativeTextColor;
        }

        public void setPositiveTextColor(int positiveTextColor) {
            this.positiveTextColor = positiveTextColor;
        }
    }
}
