/*
 * Shows a ConfFinishTipDialog inside a DialogFragment and passes its boolean result to an optional
 * ConfirmListener. The listener lives only in a field, not in the arguments, so it must be set
 * after newInstance and before the dialog reports; with none set the result is ignored.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.ConfFinishTipDialog;

/**
 * 确认对话框
 * （Use the {@link ConfirmDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 *
 */
public class ConfirmDialogFragment extends DialogFragment {

    private ConfirmListener confirmListener;
	
	public ConfirmDialogFragment() {}

    public static ConfirmDialogFragment newInstance() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
    
    public interface ConfirmListener {
    	void onResult(boolean choice);
    }
    
    public ConfirmDialogFragment setConfirmListener(ConfirmListener listener) {
    	this.confirmListener = listener;
    	return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        // The dialog is built fresh on each call, and the wrapper callback reads confirmListener
        // when the result arrives, not when the dialog is created.
        return new ConfFinishTipDialog(getActivity())
			.setListener(new ConfFinishTipDialog.OnFinishChoiceListener() {
				@Override public void onResult(boolean choice) {
					if(confirmListener != null) {
						confirmListener.onResult(choice);
					}
				}
			});
    }
   
}
