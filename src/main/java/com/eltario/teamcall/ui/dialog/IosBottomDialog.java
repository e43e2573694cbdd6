/*
 * Builds a bottom-anchored action sheet with an optional title, a stack of tappable text options
 * and a cancel entry from the layout. Callers collect the title and options into an Options holder
 * through Builder. build() creates the dialog through the private constructor and then fills its
 * views directly: it hides or styles the title, adds one TextView per option with one-pixel
 * dividers between them, and picks each row's background drawable by its position. An option tap
 * first dismisses the dialog, which also notifies the DismissListener, and then calls that
 * option's own listener.
 */
package com.eltario.teamcall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltario.teamcall.R;

import java.util.ArrayList;
import java.util.List;

public class IosBottomDialog extends Dialog {

    private static final String TAG = IosBottomDialog.class.getSimpleName();
    private TextView titleView;
    private View titleLine;
    private LinearLayout optionsLayout;
    /**
     * Copied from Options by build(). When it is non-null, it runs after each call to dismiss().
     */
    private DismissListener dismissListener;

    /**
     * Private, so instances come only from Builder.build(), which writes into the view fields
     * below after construction.
     */
    private IosBottomDialog(Context context) {
        super(context, R.style.ios_bottom_dialog);
        setContentView(R.layout.ios_bottom_dialog);
        initViews();
    }

    private void initViews() {
        // These view fields are filled here and then configured by Builder.build(), so the layout
        // must contain all three ids.
        titleView = (TextView) findViewById(R.id.bottom_dialog_title_tv);
        titleLine= findViewById(R.id.bottom_dialog_title_line);
        optionsLayout = (LinearLayout) findViewById(R.id.options_ll);
        findViewById(R.id.bottom_dialog_cancel_tv)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel entry goes through the overridden dismiss, so the
                        // DismissListener fires here too.
                        dismiss();
                    }
                });
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // BOTTOM gravity with MATCH_PARENT width pins the sheet along the screen's bottom edge.
        // WRAP_CONTENT lets it grow with the number of options.
        attr.gravity = Gravity.BOTTOM;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
    }

    @Override
    public void dismiss() {
        // The window is dismissed first, and the listener is told afterwards.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    private void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface OptionClickListener {
        void onClick();
    }

    /**
     * One row's label, text colour, background and callback. background defaults to Color.WHITE,
     * which build() compares against when choosing the first row's drawable.
     */
    private static class OptionItem {
        private String text;
        private int textColor;
        private int background = Color.WHITE;
        private OptionClickListener listener;

        public OptionItem() {
        }

        public OptionItem(String text, int textColor, OptionClickListener listener) {
            this.text = text;
            this.textColor = textColor;
            this.listener = listener;
        }

        public OptionItem(String text, int textColor, int background,OptionClickListener listener) {
            this.text = text;
            this.textColor = textColor;
            this.background=background;
            this.listener = listener;
        }

        public int getBackground() {
            return background;
        }

        public String getText() {
            return text;
        }

        public int getTextColor() {
            return textColor;
        }

        public OptionClickListener getListener() {
            return listener;
        }
    }

    /**
     * Builder state with defaults: an empty title hides the title row, the title is black, and
     * both text sizes are 16.
     */
    private static class Options {
        public String title = "";
        public int titleColor = Color.BLACK;
        public boolean cancelable = true;
        public List<OptionItem> items = new ArrayList<>();
        /**
         * Passed to TextView.setTextSize(float), which treats the value as sp.
         */
        public int titleSize = 16;
        public int itemSize = 16;
        public DismissListener dismissListener;

    }

    public static class Builder {
        private Options options;
        private Context context;

        public Builder(Context context) {
            options = new Options();
            this.context = context;
        }

        /**
         * titleSize is in sp. An empty title hides the title row. A null title makes build() throw
         * at isEmpty().
         */
        public Builder setTitle(String title, int titleColor,int titleSize) {
            this.options.title = title;
            this.options.titleColor = titleColor;
            this.options.titleSize=titleSize;
            return this;
        }


        /**
         * Options appear in the order they are added.
         */
        public Builder addOption(String text, int textColor, OptionClickListener listener) {
            this.options.items.add(new OptionItem(text, textColor, listener));
            return this;
        }
        /**
         * background is only read for the first row, when there is no title and there are several
         * options. Color.WHITE and the #F1F1F1 grey each select a drawable. Any other value leaves
         * the TextView's default background.
         */
        public Builder addOption(String text, int textColor, int background,OptionClickListener listener) {
            this.options.items.add(new OptionItem(text,textColor,background,listener));
            return this;
        }


        /**
         * Converts dp to px with rounding. For example, 50 dp at density 2.75 gives 137.5 + 0.5 =
         * 138.0, which becomes 138 px.
         */
        private int dipToPx(float dpValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
                    return (int) (dpValue * scale + 0.5f);
        }

        public IosBottomDialog build() {
            final IosBottomDialog dialog = new IosBottomDialog(this.context);
            // Full width and one pixel high. These params are reused for every divider view.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            // With no title, both the text and its separator line are GONE, so the options start
            // at the top of the sheet.
            if (this.options.title.isEmpty()) {
                dialog.titleView.setVisibility(View.GONE);
                dialog.titleLine.setVisibility(View.GONE);
            } else {
                dialog.titleView.setText(this.options.title);
                dialog.titleView.setTextColor(this.options.titleColor);
                dialog.titleView.setTextSize(this.options.titleSize);
                // Fixed 50 dp row height, the same height as each option row.
                dialog.titleView.setHeight(dipToPx(50));
                dialog.titleView.setVisibility(View.VISIBLE);
                dialog.titleLine.setVisibility(View.VISIBLE);
            }

            // With no options, only the layout's cancel entry stays visible.
            if (this.options.items.size() == 0) {
                dialog.optionsLayout.setVisibility(View.GONE);
            } else {

                for (int i = 0; i < this.options.items.size(); i++) {
                    final OptionItem item = this.options.items.get(i);

                    TextView optionView = new TextView(context);
                    int padding = dipToPx(8);
                    optionView.setPadding(padding, padding, padding, padding);
                    optionView.setText(item.getText());
                    optionView.setHeight(dipToPx(50));
                    optionView.setTextSize(this.options.itemSize);
                    optionView.setGravity(Gravity.CENTER);
                    optionView.setTextColor(item.getTextColor());
                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses before calling the option's listener, so any dialog that
                            // listener opens appears after this sheet has closed.
                            dialog.dismiss();
                            if (item.getListener() != null) {
                                item.getListener().onClick();
                            }
                        }
                    });
                    dialog.optionsLayout.addView(optionView);
                    //add divider line
                    if (i != this.options.items.size() - 1) {
                        // Added only after rows that are not last. Three options produce two
                        // dividers.
                        View divider = new View(context);
                        divider.setBackgroundResource(R.color.ios_bottom_dialog_option_divider_line_color_D9D9D9);
                        dialog.optionsLayout.addView(divider, lp);
                    }
                    //set ios bottom dialog item bg
                    if (this.options.items.size() == 1) {
                        // A single option gets one of two drawables, chosen only by whether a
                        // title sits above it.
                        if (this.options.title.isEmpty()) {
                            optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option13);
                        } else {
                            optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option3);
                        }

                    } else {


                        // With several options, the first row's drawable depends on the title and
                        // the background, middle rows use option2, and the last row uses option3.
                        // Example: three options under a title give option2, option2, option3.
                        if (i == 0) {
                            if (this.options.title.isEmpty()) {
                                if (item.getBackground() == Color.WHITE) {
                                  optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option1);
                                } else if (item.getBackground() == Color.parseColor("#F1F1F1")) {
                                    optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option_has_different_bg);
                                }
                            } else {
                                optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option2);
                            }

                        } else if (i < this.options.items.size() - 1) {
                            optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option2);
                        } else {
                            optionView.setBackgroundResource(R.drawable.ios_bottom_dialog_option3);
                        }
                    }
                }
            }

            // A null listener means dismiss() calls no callback.
            dialog.setDismissListener(this.options.dismissListener);
            return dialog;
        }
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface DismissListener {
        void onDismiss();
    }

}
