/*
 * Shows a bottom dialog with two options, the second in a different text color, and reports a
 * click to an OptionListener as 1 or 2. Texts come from the arguments bundle over default strings;
 * the listener stays set until replaced since nothing here clears it.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 * 两项选择列表。
 *
 */
public class TwoItemDialogFragment extends DialogFragment {
    private String option1;
    private String option2;
    private OptionListener optionListener;
    /**
     * These defaults remain only without an arguments bundle.
     */
    public TwoItemDialogFragment() {
        option1 = "param1";
        option2 = "param2";
    }

    public static TwoItemDialogFragment newInstance(String option1, String option2) {
        TwoItemDialogFragment fragment = new TwoItemDialogFragment();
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
            // A missing key makes getString return null, overwriting the default.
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
                // Indexes are 1-based here, while TwoOptionDialogFragment reports the same two
                // positions as 0 and 1.
                dispatchSelection(1);
            }
        }).addOption(option2, Color.parseColor("#FF3739"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(2);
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
    
    public TwoItemDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
