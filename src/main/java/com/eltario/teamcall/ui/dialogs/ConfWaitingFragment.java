/*
 * Wraps ConfWaitingDialog in a DialogFragment so the fragment manager shows and restores it.
 * newInstance stores two strings as arguments, and onCreateDialog builds the dialog from the
 * hosting activity.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.eltario.teamcall.ui.dialog.ConfWaitingDialog;

/**
 * 等待会议来电的提示框（ConfWaitingDialog）
 */
public class ConfWaitingFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The public no-argument constructor lets the system recreate the fragment.
     */
    public ConfWaitingFragment() {}

    public static ConfWaitingFragment newInstance(String param1, String param2) {
        ConfWaitingFragment fragment = new ConfWaitingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new ConfWaitingDialog(getActivity());
    }
}
