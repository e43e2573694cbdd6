/*
 * Collects free-text feedback and sends it through UserApi. A text watcher keeps a counter showing
 * how many of the 200 characters remain. Submitting checks the text with isValidOpinion, shows a
 * spinner the user cannot cancel and runs the request on an io thread. From the API callbacks it
 * dismisses the spinner through post and closes the screen on success; on failure it shows the
 * error message and stays open.
 */
package com.eltario.teamcall.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.base.BasicActivity;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserFeedBackActivity extends BasicActivity {

    EditText feedbackEdit;
    TextView wordCountView;
    private ProgressDialog progressDialog;

    /**
     * Used only to compute the remaining count shown under the text box.
     */
    private final int maxLength = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion_tickling);
        initViews();
    }

    public void initViews() {
        feedbackEdit = (EditText) findViewById(R.id.activity_opinion_tickling_edit);
        wordCountView = (TextView) findViewById(R.id.activity_opinion_tickling_edit_text_num);

        feedbackEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows 200 minus the current length, e.g. 185 after 15 characters, and a negative
                // number once the text passes 200.
                wordCountView.setText(String.valueOf(maxLength - s.length()));
            }
        });
    }

    public void onClickCommitOpinion(View view) {
        final String opinion = feedbackEdit.getText().toString();

        if (isValidOpinion(opinion)) {
            // setCancelable(false) keeps the spinner up until one of the API callbacks dismisses
            // it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("");
            progressDialog.show();

            // just(true) only serves to start work on an io thread; the emitted value is ignored,
            // and the API call is made from there.
            Observable.just(true)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            handleResult((Boolean) o);
                        }

                        public void handleResult(Boolean success) {
                            UserApi.userFeedBack(opinion, new ApiCallback<JsonObject>() {
                                @Override
                                public void onSuccess(JsonObject result) {
                                    showToast("");
                                    // Dismissal and finish are wrapped in a Runnable passed to
                                    // post rather than run directly in the callback; finish is
                                    // skipped if the activity is already finishing.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            if (!isFinishing()) {
                                                finish();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(ApiResult error) {
                                    // On failure the spinner goes away but the screen stays open
                                    // with the typed text, so the user can submit again.
                                    showToast(error.getMessage());
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    });

        } else {
            showToast("");
        }
    }

    public static boolean isValidOpinion(String opinion) {
        // Null or empty text is rejected before the pattern is tried; otherwise the whole text
        // must match the pattern.
        if (null == opinion || opinion.length() <= 0) {
            return false;
        }
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(opinion);
        return m.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the dialog reference when the screen is destroyed.
        progressDialog = null;
    }

    public void toBack(View view) {
        if (!isFinishing()) {
            finish();
        }
    }
}
