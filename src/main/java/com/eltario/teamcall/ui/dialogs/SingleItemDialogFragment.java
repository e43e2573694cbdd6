/*
 * Shows a bottom dialog with one option and no title, reporting a click to an OptionListener as
 * index 0. The option text comes from the arguments bundle; the listener is a plain field that
 * nothing in this class clears, so it stays set until replaced.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.IosBottomDialog;

/**
 * 单条弹窗
 *
 */
public class SingleItemDialogFragment extends DialogFragment {
    private String option;
    private OptionListener optionListener;
    /**
     * No default text is set, so without arguments option stays null when the dialog is built.
     */
    public SingleItemDialogFragment() {
    }

    public static SingleItemDialogFragment newInstance(String option) {
        SingleItemDialogFragment fragment = new SingleItemDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            option = getArguments().getString("param1");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IosBottomDialog.Builder builder = new IosBottomDialog.Builder(getActivity());
        builder.addOption(option, Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
            @Override
            public void onClick() {
                dispatchSelection(0);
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
    public SingleItemDialogFragment setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
        return this;
    }
    // 回调
    public interface OptionListener {
        void onOptionSelected(int index);
    }
}
