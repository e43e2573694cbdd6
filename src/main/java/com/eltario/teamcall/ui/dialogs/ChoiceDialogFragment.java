/*
 * Shows a GroupRemoveTipDialog inside a DialogFragment and forwards its boolean choice to an
 * optional ChoiceListener. Create it with newInstance, attach the listener with the chained
 * setter, then show it; the listener is not stored in the arguments, so a fragment rebuilt by the
 * framework has none until set again and results are dropped.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.GroupRemoveTipDialog;

/**
 * 对话框
 * （Use the {@link ChoiceDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 *
 */
public class ChoiceDialogFragment extends DialogFragment {

    private ChoiceListener listener;
	
	public ChoiceDialogFragment() {}

    public static ChoiceDialogFragment newInstance() {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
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
    
    public interface ChoiceListener {
    	void onResult(boolean choice);
    }
    
    /**
     * Returns this so the call can be chained onto newInstance().
     */
    public ChoiceDialogFragment setChoiceListener(ChoiceListener listener) {
    	this.listener = listener;
    	return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        return new GroupRemoveTipDialog(getActivity())
			.setListener(new GroupRemoveTipDialog.ResultListener() {
				@Override public void onResult(boolean choice) {
					if(listener != null) {
						listener.onResult(choice);
					}
				}
			});
    }
   
}
