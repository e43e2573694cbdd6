/*
 * Shows the logged-in user's account balance. onCreate first fills the text with the balance
 * cached in UserPreferences. Each onStart then shows a loading dialog and asks UserApi for the
 * current balance. A success stores the value back into the cache and rewrites the text; an error
 * or a logged-out state shows a toast instead. onStop disposes any query still pending and closes
 * the dialog, so a query only runs while the screen is visible.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.dialogs.SingleMessageDialogFragment;

import java.util.Locale;

import io.reactivex.disposables.Disposable;

public class BalanceActivity extends BasicActivity {
	private TextView balanceText;
	/**
	 * A new dialog is created on each onStart, and it is nulled once it has been dismissed.
	 */
	private SingleMessageDialogFragment loadingFragment;
	/**
	 * Holds the query from the latest onStart, and onStop clears it after disposing it.
	 */
	private Disposable balanceRequest;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		showBalance();
    }
	@Override
	protected void onStart() {
		super.onStart();
		loadingFragment = SingleMessageDialogFragment.newInstance("正在查询余额...");
		loadingFragment.show(getFragmentManager(),"Balance_LoadingTipFragment");
		queryBalance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (balanceRequest!=null&&!balanceRequest.isDisposed()) {
			balanceRequest.dispose();
			balanceRequest = null;
		}
		dismissBalanceLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void showBalance(){
		balanceText = (TextView) findViewById(R.id.activity_balance_txt);
		// The cached value is shown as a bare number, without the label and two-decimal format
		// that a fresh result gets.
		balanceText.setText(String.valueOf(UserPreferences.getBalance(UserPreferences.getLoginTel())));
	}
	private void dismissBalanceLoading(){
		// Dismissal is posted, and it only runs while the fragment is still added. Clearing the
		// field afterwards makes repeated calls harmless. Posted from onStop, it runs after the
		// state is saved, so it does not ask to keep that state.
		post(new Runnable() {
			@Override
			public void run() {
				if (loadingFragment !=null) {
					if (loadingFragment.isAdded()) {
						loadingFragment.dismissAllowingStateLoss();
						loadingFragment = null;
					}
				}
			}
		});
	}
	/**
	 * Every path ends in dismissBalanceLoading, so the dialog shown in onStart closes on success,
	 * on error and when not logged in.
	 */
	private void queryBalance() {
		if (UserPreferences.isAuth()) {
			balanceRequest = UserApi.searchBalance(new ApiCallback<Float>() {
				@Override
				public void onSuccess(final Float balance) {
					// The balance is cached before the view is updated, so the next onCreate
					// starts from this value.
					UserPreferences.setBalance(UserPreferences.getLoginTel(),balance);
					post(new Runnable() {
						@Override
						public void run() {
							// Two decimals in the default locale, for example 12.5 becomes
							// "余额：12.50 元".
							balanceText.setText("余额：" + String.format(Locale.getDefault(), "%.2f", balance) + " 元");
						}
					});
					dismissBalanceLoading();
				}

				@Override
				public void onError(ApiResult error) {
					showToast(error.getMessage());
					dismissBalanceLoading();
				}
			});
		} else {
			showToast("未登录，无法查询余额");
			dismissBalanceLoading();
		}
	}
}
