/*
 * Shows a centred, full-width notice telling the user to expect an incoming call, with one phrase
 * coloured and a frame animation running. initViews colours the phrase through highlightText and
 * starts the animation held as the background of a view. Back press or an outside touch closes the
 * dialog.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltario.teamcall.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @apiNote 等待电话会议来电弹窗
 */
public final class ConfWaitingDialog extends Dialog implements View.OnClickListener {
    public ConfWaitingDialog(Context ctx) {
        super(ctx, R.style.tip_dialog_style);
        setContentView(R.layout.conf_waiting_dialog);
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
        TextView textView = findViewById(R.id.conf_waiting_dialog_txt);
        highlightText(textView, "您将收到小会来电，请注意接听", "小会");

        View animView = findViewById(R.id.conf_waiting_dialog_connect_anim);
        // This cast throws if the layout gives this view a background that is not an
        // AnimationDrawable.
        AnimationDrawable ad = (AnimationDrawable) animView.getBackground();
        ad.start();
    }

    @Override
    public void onClick(View view) {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * @apiNote 使对应文本高亮显示（紫色）
     *
     * @param old       原始文本
     * @param highlight 需高亮的目标文本
     */
    private static void highlightText(TextView textView, String old, String highlight) {
        // With an empty source or an empty target, the plain text is set and no span is made.
        if (old.isEmpty() || highlight.isEmpty()) {
            textView.setText(old);
            return;
        }

        SpannableString spanableInfo = new SpannableString(old);
        // The target is compiled as a regular expression, and every non-overlapping match is
        // coloured. For example, the fixed target 小会 in the fixed message matches from index 4 up
        // to index 6.
        Pattern p = Pattern.compile(highlight);
        Matcher m = p.matcher(spanableInfo);
        int start;
        int end;
        while (m.find()) {
            start = m.start();
            end = m.end();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match from taking
            // the colour.
            spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#794CFF")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spanableInfo);
    }
}
