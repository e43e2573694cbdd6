/*
 * Gives fragments a Handler for UI work, activity launching, filtered toasts and a shared loading
 * dialog. onCreate creates the handler, and post and postDelayed send every toast and dialog
 * change through it. onDestroy drops pending tasks and nulls the handler, after which posts are
 * silently ignored. onResume and onPause keep a resumed flag that showLoading checks, so the
 * dialog only appears while the fragment is in the foreground.
 */
package com.eltario.teamcall.ui.base;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.eltario.teamcall.ui.dialogs.SingleMessageDialogFragment;

public abstract class BaseFragment extends Fragment {

    public Handler handler = null;

    private SingleMessageDialogFragment loadingDialog;

    /**
     * getActivity() must be non-null, so call this only while the fragment is attached; null
     * extras starts the activity with no extras.
     */
    protected void launchActivity(Class<?> activity, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    protected void launchActivity(Class<?> activity) {
        launchActivity(activity, null);
    }

    /**
     * message must be non-null, since contains is called on it; a message holding either fixed
     * substring is dropped before anything is posted.
     */
    public void showToast(final String message) {

        if (message.contains("鉴权") || message.contains("设备")) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // A retained instance is not destroyed and re-created on configuration change, so the
        // handler and loadingDialog field outlive the activity's recreation.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Read by the posted showLoading task at run time, not at the time it is posted.
     */
    private boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending task stops a queued toast or dialog from touching a destroyed
        // fragment; nulling the handler turns later post calls into no-ops.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    /**
     * Before onCreate or after onDestroy the handler is null and r is dropped without running.
     */
    public void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    public void postDelayed(Runnable r, long delayMs) {
        if (handler != null) {
            handler.postDelayed(r, delayMs);
        }
    }

    /**
     * The tag "loading" is looked up in the host activity's fragment manager, so a dialog any
     * fragment there has shown under that tag is reused. If that dialog is already added, nothing
     * happens, and its text is not replaced by message.
     */
    public void showLoading(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!resumed) {
                    return;
                }
                // A show or dismiss still pending is done first, so the tag finds what is shown now.
                getFragmentManager().executePendingTransactions();
                loadingDialog = (SingleMessageDialogFragment) getFragmentManager().findFragmentByTag("loading");
                if (loadingDialog == null) {
                    loadingDialog = SingleMessageDialogFragment.newInstance(message);
                } else if (loadingDialog.isAdded()) {
                    return;
                }
                loadingDialog.show(getFragmentManager(), "loading");
            }
        });
    }

    /**
     * Acts on the field from the last showLoading run rather than on a tag lookup. While resumed a
     * plain dismiss is used; otherwise state may already be saved, where a plain commit throws
     * IllegalStateException, so dismissAllowingStateLoss is used.
     */
    public void dismissLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }
}
