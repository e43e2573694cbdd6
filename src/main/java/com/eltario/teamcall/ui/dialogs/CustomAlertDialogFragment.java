/*
 * Wraps a CustomAlertDialog built from Parcelable params and maps its button indexes to positive
 * and negative callbacks on an ActionListener. Params travel in the arguments bundle so they
 * survive fragment recreation, while the listener and the cancelable flag are plain fields.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.CustomAlertDialog;

/**
 * 自定义提示弹框
 * (Use the {@link CustomAlertDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 *
 */
public class CustomAlertDialogFragment extends DialogFragment {
	
	private CustomAlertDialog.Params params;//参数
	private CustomAlertDialog dialog;
	private ActionListener actionListener;
	
	/**
	 * Read only inside onCreateDialog; set it before the dialog is created, or call
	 * applyCancelable afterwards to change it.
	 */
	public boolean cancelable = true;//是否可以手动消失

	public CustomAlertDialogFragment() {
	}

    public static CustomAlertDialogFragment newInstance(CustomAlertDialog.Params param) {
    	CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_param", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// The key must match the one written in newInstance; without arguments params stays
        	// null and that null goes to the dialog's constructor.
        	params = getArguments().getParcelable("arg_param");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	setCancelable(true);
    	dialog = new CustomAlertDialog(getActivity(), params)
    		.setListener(new CustomAlertDialog.OnButtonClickListener() {
				@Override public void onButtonClick(int which) {
					// Button 0 maps to negative and 1 to positive; any other index is ignored.
					if(which == 0) {
						if(actionListener != null) {
							actionListener.onNegative();
						}
					} else if(which == 1){
						if(actionListener != null) {
							actionListener.onPositive();
						}
					}
				}
			});
    	
    	applyCancelable(cancelable);//设置是否可以手动消失
    	return dialog;
    }
    
    /**
     * Needs onCreateDialog to have run, since it uses the dialog field; it toggles back-key
     * cancel, outside-touch cancel and the fragment's own cancelable flag together.
     */
    public void applyCancelable(boolean toggle) {
    	dialog.setCancelable(toggle);
    	dialog.setCanceledOnTouchOutside(toggle);
		setCancelable(toggle);
    }
    
    public CustomAlertDialogFragment setActionListener(ActionListener listener) {
    	this.actionListener = listener;
    	return this;
    }
    
    public interface ActionListener {
    	void onPositive();
    	void onNegative();
    }
}
