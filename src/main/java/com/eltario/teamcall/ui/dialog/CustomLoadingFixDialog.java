/*
 * Shows a small centred spinner with an optional message that back press and outside touches
 * cannot close; the caller must call dismiss. The rotation animation is built once in initViews
 * and reused. dismiss clears the animation from the image, and onStart starts it again on each
 * show.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltario.teamcall.R;

/**
 * @apiNote 自定义加载弹窗
 */
public final class CustomLoadingFixDialog extends Dialog {
    private String message;
    private ImageView loadingImage;
    private RotateAnimation animation;
    private TextView messageView;

    public CustomLoadingFixDialog(Context context, String message) {
        super(context, R.style.rotate_loading_dialog_style);
        setContentView(R.layout.custom_loading_fix_dialog);
        this.message = message;
        initViews();

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // These are set after the window layout. With both false, dismiss is the only way to close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        messageView = findViewById(R.id.custom_loading_fix_dialog_txt);
        // A null or empty message hides the text view, so only the spinner is shown.
        if (message == null || message.isEmpty()) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        loadingImage = findViewById(R.id.custom_loading_fix_dialog_img);
        // Rotates through a full turn about the centre of the image, since both pivots are half of
        // its own size.
        animation = new RotateAnimation(0.0F, 360.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // Each turn lasts 566 ms, after a 12 ms start offset, and repeats forever at constant
        // speed because of the linear interpolator.
        animation.setDuration(566L);
        animation.setStartOffset(12L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        // Clearing the animation after the window closes stops the endless rotation while the
        // dialog is hidden.
        super.dismiss();
        loadingImage.clearAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each show turns the spinner again, after a dismiss stopped it.
        loadingImage.startAnimation(animation);
    }
}
