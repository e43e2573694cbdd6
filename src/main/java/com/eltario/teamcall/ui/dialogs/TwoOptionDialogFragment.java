/*
 * Shows a bottom dialog with two options in the same text color and reports a click to an
 * OptionListener as 0 or 1. Texts come from the arguments bundle, and the listener is cleared on
 * detach.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 * 两选一弹窗
 *
 */
public class TwoOptionDialogFragment extends DialogFragment {
    private String option1;
    private String option2;
    private OptionListener optionListener;
    /**
     * No defaults are set, so without arguments both texts stay null when the dialog is built.
     */
    public TwoOptionDialogFragment() {
    }

    public static TwoOptionDialogFragment newInstance(String option1, String option2) {
        TwoOptionDialogFragment fragment = new TwoOptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", option1);
        args.putString("param2", option2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            option1 = getArguments().getString("param1");
            option2 = getArguments().getString("param2");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IosBottomDialog.Builder builder = new IosBottomDialog.Builder(getActivity());
        builder.addOption(option1, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                // Indexes are 0-based here, unlike TwoItemDialogFragment, which reports 1 and 2.
                dispatchSelection(0);
            }
        }).addOption(option2, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(1);
            }
        });
        return builder.build();
    }

    /**
     * Public, so callers can fire the same callback as a click; with no listener it does nothing.
     */
    public void dispatchSelection(int index) {
        if(optionListener != null) {
            optionListener.onOptionSelected(index);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks after detach are dropped until setOptionListener is called again.
        this.optionListener = null;
    }
    
    /**
     * Returns this so it can be chained onto newInstance().
     */
    public TwoOptionDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
