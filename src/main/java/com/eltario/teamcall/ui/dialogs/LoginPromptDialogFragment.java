/*
 * Shows an AuthTelTipDialog and, when the user confirms, opens LoginActivity from the hosting
 * activity; a negative choice does nothing here. Title and message are read from the arguments
 * into fields.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.dialog.AuthTelTipDialog;

/**
 * 登录提示弹窗
 * 
 */
public class LoginPromptDialogFragment extends DialogFragment {
    private String title;
    private String message;

	public LoginPromptDialogFragment() {}

    public static LoginPromptDialogFragment newInstance(String title, String message) {
        LoginPromptDialogFragment fragment = new LoginPromptDialogFragment();
        Bundle args = new Bundle();
        args.putString("param1", title);
        args.putString("param2", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Keys must match those written in newInstance; a missing key leaves the field null.
            title = getArguments().getString("param1");
            message = getArguments().getString("param2");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        return new AuthTelTipDialog(getActivity())
        		.setListener(new AuthTelTipDialog.OnAuthChoiceListener() {
					@Override public void onResult(boolean choice) {
						// Only a positive choice navigates; false returns before the intent is
						// built.
						if(!choice) return;
						
						//跳转登录
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						// The intent targets LoginActivity with the hosting activity as both its
						// context and its launcher.
						getActivity().startActivity(intent);
					}
				});
    }
   
}
