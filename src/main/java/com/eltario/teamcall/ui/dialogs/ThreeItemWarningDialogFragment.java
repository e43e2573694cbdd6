/*
 * Shows a bottom dialog with three options, the third in a different text color from the first
 * two, and reports a click to an OptionListener as 1, 2 or 3. Texts come from the arguments bundle
 * over the constructor's default strings; the listener is a field that nothing here clears, so it
 * stays set until replaced.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 * 三项选择弹窗（一个红色的按钮）
 *
 */
public class ThreeItemWarningDialogFragment extends DialogFragment {
    private String option1 ;
    private String option2;
    private String option3;
    private OptionListener optionListener;
    /**
     * These defaults survive only when no arguments bundle is present.
     */
    public ThreeItemWarningDialogFragment() {
        option1 = "param1";
        option2 = "param2";
        option3 = "param3";
    }

    public static ThreeItemWarningDialogFragment newInstance(String option1, String option2, String option3) {
        ThreeItemWarningDialogFragment fragment = new ThreeItemWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", option1);
        args.putString("param2", option2);
        args.putString("param3", option3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields null from getString, replacing the default.
        if (getArguments() != null) {
            option1 = getArguments().getString("param1");
            option2 = getArguments().getString("param2");
            option3=getArguments().getString("param3");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IosBottomDialog.Builder builder = new IosBottomDialog.Builder(getActivity());
        builder.addOption(option1, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(1);
            }
        }).addOption(option2, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(2);
            }
        }).addOption(option3, Color.parseColor("#FF3739"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(3);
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
    
    /**
     * Returns this so it can be chained onto newInstance().
     */
    public ThreeItemWarningDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
