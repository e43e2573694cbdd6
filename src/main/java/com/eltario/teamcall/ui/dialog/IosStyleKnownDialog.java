/*
 * Shows a centred notice with a single acknowledge button. Back press and outside taps cannot
 * close it, so the button is the only way out. setTipText fills the message view, and setListener
 * registers a callback that receives the clicked button before the dialog closes. Both setters
 * return the dialog for chaining.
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

public final class IosStyleKnownDialog extends Dialog implements View.OnClickListener {
    private View knownButton;
    private TextView tipText;
    private ClickListener listener;



    public IosStyleKnownDialog(Context context) {
        super(context, R.style.tip_dialog_style);
        setContentView(R.layout.ios_style_dialog_known_layout);
        // Non-cancelable: without a button click, the dialog stays up until code calls dismiss.
        setCancelable(false);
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
        knownButton = findViewById(R.id.ios_style_dialog_known_layout_btn);
        knownButton.setOnClickListener(this);
        // The TextView cast requires this id to be a TextView in the layout.
        tipText = (TextView) findViewById(R.id.ios_style_dialog_known_layout_tip_txt);
    }

    public IosStyleKnownDialog setListener(ClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Throws NullPointerException for null and also for empty text, before the view is touched.
     * tipText is normally non-null here because initViews runs in the constructor.
     */
    public IosStyleKnownDialog setTipText(String text) {
        if (text == null || text.isEmpty()) {
            throw new NullPointerException();
        }
        if (tipText != null) {
            tipText.setText(text);
        }
        return this;
    }

    public interface ClickListener {
        void onClick(View v);
    }

    @Override
    public void onClick(View v) {
        // The listener receives the button view itself, and it runs before the dialog is
        // dismissed.
        if (v == knownButton) {
            if (listener != null) {
                listener.onClick(v);
            }
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
