package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.CustomInputDialog;

/**
 * 输入对话框
 * (Use the {@link CustomInputDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 *
 */
public class CustomInputDialogFragment extends DialogFragment {
	/**
	 * Stays null when the fragment is given no arguments, and is then passed as is to the dialog.
	 */
	private CustomInputDialog.Param params;//参数
	private InputListener listener;

    public CustomInputDialogFragment() {
    
    }
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param 对话框参数
     * @return A new instance of fragment CustomInputDialogFragment.
     */
    public static CustomInputDialogFragment newInstance(CustomInputDialog.Param param) {
    	CustomInputDialogFragment fragment = new CustomInputDialogFragment();
       Bundle args = new Bundle();
        args.putParcelable("param_arg", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	this.params = getArguments().getParcelable("param_arg");
        }
    }
    // 回调
 	public interface InputListener {
 		void onInput(String input);
 		void onCancel();
 	}
 	
 	public CustomInputDialogFragment setInputListener(InputListener listener) {
 		this.listener = listener;
 		return this;
 	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	setCancelable(true);
    	return new CustomInputDialog(getActivity(), this.params)
    		.setListener(new CustomInputDialog.OnInputActionListener() {
				// Dialog cancel is reported as onCancel() with no input, and confirm is reported
				// as onInput(input).
				@Override public void onCancel() {
					if(listener != null) {
						listener.onCancel();
					}
				}
				
				@Override public void onConfirm(String input) {
					if(listener != null) {
						listener.onInput(input);
					}
				}
			});
    }
   
}
