/*
 * Builds a non-cancelable dialog in code with a name field, an ID-number field, a submit button
 * and, only when canIgnore is true, a skip button. Submitting with both trimmed fields filled
 * dismisses the dialog, posts mid, name and idNum as JSON on a pool thread, and maps the answer to
 * a status for the callback. A blank field only shows a toast and leaves the dialog open. Skipping
 * dismisses the dialog and reports status 0 with age -1 and no pi.
 */
package com.obravan.account;

import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import org.json.JSONObject;

/**
 * Asks for the player's name and ID number and submits them to the real-name auth URL.
 */
public class RealNameDialog extends Dialog {

    private static final String TAG = "ENJOY_GAME";

    private final int mMemberId;
    private final RealNameSubmitCallback mCallback;
    private final EditText mNameInput;
    private final EditText mIdNumInput;

    public RealNameDialog(GameActivity activity, int mid, boolean canIgnore, RealNameSubmitCallback callback) {
        super(activity);
        mMemberId = mid;
        mCallback = callback;
        setTitle("实名认证");
        // The back key cannot close it, so the dialog ends only through submit or skip.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(40, 40, 40, 40);

        mNameInput = addField(layout, "姓名");
        mIdNumInput = addField(layout, "身份证号");

        Button submit = new Button(activity);
        submit.setText("提交");
        submit.setOnClickListener(v -> submit());
        layout.addView(submit);

        if (canIgnore) {
            Button skip = new Button(activity);
            skip.setText("跳过");
            skip.setOnClickListener(v -> {
                dismiss();
                // Reported on the main thread, unlike the submit result, which arrives on a pool
                // thread.
                mCallback.callback(0, -1, null);
            });
            layout.addView(skip);
        }
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String label) {
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        labelView.setTextColor(Color.BLACK);
        layout.addView(labelView);
        EditText input = new EditText(getContext());
        input.setTextColor(Color.BLACK);
        input.setMinEms(12);
        layout.addView(input);
        return input;
    }

    private void submit() {
        final String name = mNameInput.getText().toString().trim();
        final String idNum = mIdNumInput.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNum)) {
            App.showToast("请输入姓名和身份证号", false);
            return;
        }
        // Dismissed before the request starts, so its buttons can't be pressed again while the
        // request runs.
        dismiss();
        App.execute(() -> {
            // The status stays -2 (failed) on any exception or when the status is neither 0 nor 1.
            // A failed request gives a null response, which cannot be parsed, so control reaches
            // the catch.
            int code = -2;
            int age = -1;
            String pi = null;
            try {
                JSONObject params = new JSONObject();
                params.put("mid", mMemberId);
                params.put("name", name);
                params.put("idNum", idNum);
                String response = HttpUtils.doPost(Hosts.getRealnameAuthUrl(), 3000, 10000, params);
                // The answer has the query's shape: status 0 verified (with age and pi), 1 pending,
                // anything else failed.
                JSONObject result = new JSONObject(response).getJSONObject("data").getJSONObject("result");
                int status = result.getInt("status");
                if (status == 0) {
                    age = result.optInt("age", -1);
                    // With age 17 the code is 1 (minor) and with age 18 it is 2 (adult). A missing
                    // age stays -1 and so also gives 1.
                    code = age >= 18 ? 2 : 1;
                    pi = result.optString("pi");
                } else if (status == 1) {
                    // Pending: age stays -1 and pi stays null.
                    code = -3;
                }
            } catch (Exception e) {
                Log.e(TAG, "RealName Auth Error => " + e, e);
            }
            // Runs exactly once on the pool thread on every path, including after an exception.
            mCallback.callback(code, age, pi);
        });
    }
}
