/*
 * User-profile screen: builds the view with click handlers that open account-related activities
 * and shows name, phone, avatar and balance from UserPreferences. onStart requests the balance
 * from the network and onStop disposes that request. The request's callbacks store the fresh
 * balance and repaint through the handler, while onResume repaints from stored values each time.
 * Settings is opened for a result, and a RESULT_OK reply opens LoginActivity and finishes the host
 * activity.
 */
package com.eltario.teamcall.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.CommonProblemActivity;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.activity.ReferralCodeActivity;
import com.eltario.teamcall.ui.activity.ServiceInfoActivity;
import com.eltario.teamcall.ui.activity.SettingsActivity;
import com.eltario.teamcall.ui.activity.UserDetailInfoActivity;
import com.eltario.teamcall.ui.base.BaseFragment;
import com.eltario.teamcall.ui.customview.CircleImageView;
import com.eltario.teamcall.wxapi.WXPayEntryActivity;

import java.util.Locale;

import io.reactivex.disposables.Disposable;

public class MineFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String paramOne;
    private String paramTwo;

    private TextView balanceText;

    private CircleImageView photoView;

    private TextView nameText;

    private LinearLayout telFrame;
    private TextView telText;

    /**
     * Set by loadBalance and disposed and cleared in onStop.
     */
    Disposable balanceDisposable = null;
    private View referralCodeView;

    public MineFragment() {
    }

    /**
     * Values go in the arguments bundle, which survives fragment recreation, and onCreate reads
     * them back.
     */
    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.nav_fragment_4, container, false);

        referralCodeView = view.findViewById(R.id.tab_nav_3_referral_code);
        // Hidden when the view is built; its click handler still requires a logged-in user.
        referralCodeView.setVisibility(View.GONE);
        referralCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserPreferences.isAuth()) {
                    showToast("请先登录");
                    return;
                }

                launchActivity(ReferralCodeActivity.class);
            }
        });

        photoView = (CircleImageView) view.findViewById(R.id.tab_nav_3_user_nav_photo);
        // Opens the detail screen when logged in, otherwise the login screen.
        view.findViewById(R.id.tab_nav_3_user_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserPreferences.isAuth()) {
                    launchActivity(UserDetailInfoActivity.class);
                } else {
                    launchActivity(LoginActivity.class);
                }
            }
        });

        view.findViewById(R.id.tab_nav_4_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserPreferences.isAuth()) {
                    showToast("请先登录");
                    return;
                }
                launchActivity(WXPayEntryActivity.class);
            }
        });
        balanceText = (TextView) view.findViewById(R.id.tab_nav_3_account_arrow);

        view.findViewById(R.id.tab_nav_3_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(ServiceInfoActivity.class);
            }
        });

        view.findViewById(R.id.tab_nav_3_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(CommonProblemActivity.class);
            }
        });

        view.findViewById(R.id.tab_nav_3_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Started from the fragment, so the result comes to this fragment's
                // onActivityResult, which matches the same request code.
                startActivityForResult(intent, 21862);
            }
        });

        nameText = (TextView) view.findViewById(R.id.tab_nav_3_user_nav_name);

        telFrame = (LinearLayout) view.findViewById(R.id.tab_nav_3_user_tel_frame);
        telText = (TextView) view.findViewById(R.id.tab_nav_3_user_tel);

        // When logged out the name text is not set here; onResume, which runs before the screen is
        // shown, sets it.
        if (UserPreferences.isAuth()) {
            String name = UserPreferences.getUserName(UserPreferences.getLoginTel());
            // getUserName must return non-null; an empty name shows a placeholder instead.
            nameText.setText(name.isEmpty() ? "未设置姓名" : name);
            nameText.setGravity(Gravity.BOTTOM | Gravity.START);
            telFrame.setVisibility(View.VISIBLE);
            telText.setText(UserPreferences.getLoginTel());
        } else {
            nameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            telFrame.setVisibility(View.GONE);
        }

        return view;
    }

    private void loadBalance() {
        // Success saves the balance under the current phone number, then repaints; failure
        // repaints the last saved value. Login state is checked again when the task runs, since
        // the user may have logged out meanwhile. Both repaints go through post, so after
        // onDestroy the update is dropped.
        balanceDisposable = UserApi.searchBalance(new ApiCallback<Float>() {
            @Override
            public void onSuccess(final Float balance) {
                UserPreferences.setBalance(UserPreferences.getLoginTel(), balance);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (UserPreferences.isAuth()) {
                            balanceText.setText(formatBalance(balance));
                        } else {
                            balanceText.setText("");
                        }
                    }
                });
            }

            @Override
            public void onError(final ApiResult error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (UserPreferences.isAuth()) {
                            String tel = UserPreferences.getLoginTel();
                            balanceText.setText(formatBalance(UserPreferences.getBalance(tel)));
                        } else {
                            balanceText.setText("");
                        }
                    }
                });
            }
        });
    }

    /**
     * Locale.ENGLISH fixes '.' as the decimal separator with two places, so 12.5 becomes
     * "余额：12.50元".
     */
    private String formatBalance(Float balance) {
        return "余额：" + String.format(Locale.ENGLISH, "%.2f", balance) + "元";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the balance is refetched each time the screen becomes visible
        // again.
        loadBalance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disposing stops the callbacks from repainting while stopped; a fresh request starts in
        // the next onStart.
        if (balanceDisposable != null) {
            if (!balanceDisposable.isDisposed()) {
                balanceDisposable.dispose();
            }
            balanceDisposable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repainted on every resume, since login state and profile data can change while other
        // activities are in front.
        if (UserPreferences.isAuth()) {
            String name = UserPreferences.getUserName(UserPreferences.getLoginTel());
            nameText.setText(name.isEmpty() ? "未设置姓名" : name);
            nameText.setGravity(Gravity.BOTTOM | Gravity.START);
            telFrame.setVisibility(View.VISIBLE);
            telText.setText(UserPreferences.getLoginTel());
        } else {
            nameText.setText("未验证");
            nameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            telFrame.setVisibility(View.GONE);
        }

        if (UserPreferences.isAuth()) {
            // Falls back to the default picture when no stored header image is returned.
            Bitmap photo = UserBootstrap.loadHeaderImage(getActivity().getApplicationContext(), UserPreferences.getLoginTel());
            if (photo != null) {
                photoView.setImageBitmap(photo);
            } else {
                photoView.setImageResource(R.mipmap.info_user_my_pho);
            }
        } else {
            photoView.setImageResource(R.mipmap.info_user_my_pho);
        }

        if (UserPreferences.isAuth()) {
            String tel = UserPreferences.getLoginTel();
            // Shows the stored balance until loadBalance's callbacks replace it.
            balanceText.setText(formatBalance(UserPreferences.getBalance(tel)));
        } else {
            balanceText.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 21862) {
            // A RESULT_OK reply from settings opens the login screen and then finishes the host
            // activity, if it is not already finishing.
            if (resultCode == Activity.RESULT_OK) {
                launchActivity(LoginActivity.class);
                if (!getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
