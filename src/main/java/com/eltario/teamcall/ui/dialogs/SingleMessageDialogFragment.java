/*
 * Shows a CustomLoadingFixDialog with a message from the arguments that the user cannot dismiss,
 * so the caller has to dismiss the fragment itself.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.CustomLoadingFixDialog;

/**
 * 单条不可取消弹窗
 */
public class SingleMessageDialogFragment extends DialogFragment {
    private String message;

	public SingleMessageDialogFragment() {
        // This default is kept only when there is no arguments bundle; onCreate replaces it
        // otherwise.
        message = "param1";
    }

    
    public static SingleMessageDialogFragment newInstance(String msg) {
    	SingleMessageDialogFragment fragment = new SingleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString("param1");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// False blocks back-key and outside-touch dismissal of the fragment's dialog.
    	setCancelable(false);
        return new CustomLoadingFixDialog(getActivity(), message);
    }
   
}
