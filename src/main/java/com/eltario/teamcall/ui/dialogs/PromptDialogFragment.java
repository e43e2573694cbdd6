/*
 * Shows a ConfFinishTipDialog2 inside a DialogFragment and relays its boolean result to an
 * optional PromptListener. newInstance attaches an empty arguments bundle, so the dialog takes no
 * parameters; the listener is set through the chained setter and a result with no listener set is
 * dropped.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.ConfFinishTipDialog2;

/**
 * 提示弹窗
 *
 */
public class PromptDialogFragment extends DialogFragment {

    private PromptListener listener;
	
	public PromptDialogFragment() {}

    public static PromptDialogFragment newInstance() {
    	PromptDialogFragment fragment = new PromptDialogFragment();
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
    
    public interface PromptListener {
    	void onResult(boolean choice);
    }
    
    public PromptDialogFragment setPromptListener(PromptListener listener) {
    	this.listener = listener;
    	return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        // The wrapper reads listener when the result arrives, so setting it any time before then
        // still takes effect.
        return new ConfFinishTipDialog2(getActivity())
			.setListener(new ConfFinishTipDialog2.ResultListener() {
				@Override public void onResult(boolean choice) {
					if(listener != null) {
						listener.onResult(choice);
					}
				}
			});
    }
   
}
