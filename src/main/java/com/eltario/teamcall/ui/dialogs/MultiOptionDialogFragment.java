/*
 * Shows a bottom dialog with four options and reports the clicked one to an OptionListener by
 * 1-based index, 1 for option1 through 4 for option4. Option texts come from the arguments bundle
 * and replace the constructor's default strings; the listener is a field that is cleared on
 * detach.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 *多个选项弹窗
 *
 */
public class MultiOptionDialogFragment extends DialogFragment {
    private String option1;
    private String option2;
    private String option3;
    private  String option4;
    private OptionListener optionListener;
    /**
     * These defaults survive only when there is no arguments bundle; newInstance always supplies
     * one, so they are then replaced.
     */
    public MultiOptionDialogFragment() {
        option1 = "param1";
        option2 = "param2";
        option3 = "param3";
        option4="param4";
    }

    public static MultiOptionDialogFragment newInstance(String option1, String option2,String option3,String option4) {
        MultiOptionDialogFragment fragment = new MultiOptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", option1);
        args.putString("param2", option2);
        args.putString("param3", option3);
        args.putString("param4",option4);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns null for a missing key, so a bundle lacking some key clears
        // that option's text rather than keeping the default.
        if (getArguments() != null) {
            option1 = getArguments().getString("param1");
            option2 = getArguments().getString("param2");
            option3=getArguments().getString("param3");
            option4=getArguments().getString("param4");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IosBottomDialog.Builder builder = new IosBottomDialog.Builder(getActivity());
        // The first option uses the addOption overload with an extra color argument; the other
        // three pass only a text color.
        builder.addOption(option1, Color.parseColor("#2F2F2F"), Color.parseColor("#F1F1F1"),new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                // Indexes here start at 1, while SingleItemDialogFragment and
                // TwoOptionDialogFragment start at 0.
                dispatchSelection(1);
            }
        }).addOption(option2, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(2);
            }
        }).addOption(option3, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(3);
            }
        }).addOption(option4, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(4);
            }
        });
        return builder.build();
    }

    public void dispatchSelection(int index) {
        if(optionListener != null) {
            optionListener.onOptionSelected(index);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, a click is dropped and the listener must be set again on re-attach.
        this.optionListener = null;
    }
    
    public MultiOptionDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
