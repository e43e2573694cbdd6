/*
 * Shows a bottom dialog with a styled title and one option whose click is reported to an
 * OptionListener as index 0. Title, its text size and the option text come from the arguments
 * bundle, and the listener is cleared on detach.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 * 带标题的单项弹窗
 *
 */
public class ItemDialogFragment extends DialogFragment {
    private String buttonText ;
    private String title;
    private int titleSize;
    private OptionListener optionListener;
    public ItemDialogFragment() {
    }

    /**
     * titleSize is the title's text size, passed to setTitle.
     */
    public static ItemDialogFragment newInstance(String title, int titleSize, String buttonText) {
        ItemDialogFragment fragment = new ItemDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", title);
        args.putInt("param2", titleSize);
        args.putString("param3", buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("param1");
            // A missing key gives 0 here, the same value the field holds when there are no
            // arguments at all, and that size goes to setTitle.
            titleSize = getArguments().getInt("param2");
            buttonText =getArguments().getString("param3");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IosBottomDialog.Builder builder = new IosBottomDialog.Builder(getActivity());
        builder.setTitle(title, Color.parseColor("#2F2F2F"), titleSize);
        builder.addOption(buttonText, Color.parseColor("#FF0000"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(0);
            }
        });
        return builder.build();
    }

    /**
     * Public so callers can trigger the same callback as a click; it does nothing while no
     * listener is set.
     */
    public void dispatchSelection(int index) {
        if(optionListener != null) {
            optionListener.onOptionSelected(index);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means a click after detach reaches no one and the fragment stops
        // referencing the listener object; set it again after re-attaching.
        this.optionListener = null;
    }
    public ItemDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
