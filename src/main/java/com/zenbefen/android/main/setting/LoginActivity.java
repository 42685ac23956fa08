/*
 * Logs a user in with phone and password and links to the forgotten-password and registration
 * screens. An optional "bean" extra, a WakeManBean, is passed on to those screens. After a
 * successful login it is opened in AppointTAWakeUpActivity. A "phone" extra pre-fills the phone
 * field. On success the user info is saved, screens registered through Util.addActivityToList are
 * cleared, and RESULT_OK is returned. Errors are found by marker text in the response body; one
 * error code also opens a dialog that offers a password reset.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

public class LoginActivity extends BaseActivity {

    private TextView mForgetPassword;
    private TextView mRegisterButton;
    private Button mLoginButton;
    private EditText mPhoneNum;
    private EditText mPassWord;
    private WakeManBean bean;
    private MyProgressDialog myProgressDialog;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        initHeaderViews();
        initView();
        setListener();
    }

    private void initView() {

        bean = getIntent().getParcelableExtra("bean");
        phone = getIntent().getStringExtra("phone");

        mForgetPassword = (TextView) findViewById(R.id.forget_password);
        mRegisterButton = (TextView) findViewById(R.id.register_button);
        mPhoneNum = (EditText) findViewById(R.id.phone_input);
        mPassWord = (EditText) findViewById(R.id.password_input);
        mLoginButton = (Button) findViewById(R.id.login_button);
        myProgressDialog = new MyProgressDialog(mContext,R.style.dialog);
        myProgressDialog.setMessage("正在登录...");
        mTitleTextView.setText("登录");

        if (!TextUtils.isEmpty(phone)){
            mPhoneNum.setText(phone);
        }

        // Registers this screen so that Util.clearActivity, called after a successful login, can
        // close it along with the others.
        Util.addActivityToList(this);
    }

    private void setListener() {

        mForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ReceviceResetPasswordActivity.class);
                intent.putExtra("bean",bean);
                startActivity(intent);
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All spaces are removed, not only the ends. For example "138 1234 5678" becomes
                // "13812345678". The password below gets the same treatment, so spaces inside it
                // are dropped too.
                String phone = mPhoneNum.getText().toString().replace(" ","");
                if (TextUtils.isEmpty(phone)){
                    showToast("手机号不能为空");
                    return ;
                }
                String password = mPassWord.getText().toString().replace(" ","");
                if (TextUtils.isEmpty(password)){
                    showToast("密码不能为空");
                    return ;
                }
                // The format check runs only after both empty checks pass, so an empty field gets
                // its own message first.
                if (CheckUtil.checkPHONE(phone)){
                    requestLogin(phone,password);
                }else {
                    showToast(R.string.error_phone);
                }
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ReceiveRegisterActivity.class);
                intent.putExtra("bean",bean);
                startActivity(intent);
            }
        });

    }

    private void requestLogin(String phone, String password) {
        myProgressDialog.show();
        // the password goes in the body, which no log of URLs keeps
        RequestParams params = new RequestParams();
        params.put("password", password);
        // Phone and device token travel in the query string without URL encoding.
        String url = Util.getUrl("wake_login.php?telephone=" + phone + "&device_token=" + Util.getDeviceToken(this), null);
        http.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                myProgressDialog.dismiss();
                // Either marker is enough to treat the body as an error.
                if (result.contains("ErrorText") || result.contains("ErrorCode")) {
                    ErrorBean bean = JsonUtil.getErrorBean(result);
                    showToast(bean.getErrorText());
                    // The code is compared as a string, so it must be exactly "00000005" with its
                    // leading zeros. The error toast still shows under the dialog.
                    if ("00000005".equals(bean.getErrorCode())){
                       showLoginErrorDialog();
                    }
                } else {
                    try {
                        showToast(R.string.login_success);
                        UserBean userBean = JsonUtil.getUserLoginInfo(result);
                        Util.saveUserInfo(fdb,userBean,true);
                        // The pending request is forwarded only when one came in with the intent.
                        if (LoginActivity.this.bean != null){
                            Intent intent = new Intent(LoginActivity.this, AppointTAWakeUpActivity.class);
                            intent.putExtra("bean",LoginActivity.this.bean);
                            startActivity(intent);
                        }
                        Util.clearActivity();
                        // setResult must come before goBack so the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        goBack();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("数据异常");
                    }
                }

            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                myProgressDialog.dismiss();
                // Two toasts are queued: the login failure, then either the load-failure or the
                // no-connection message.
                showToast(R.string.login_failure);
                if (Util.isConnected()) {
                    showToast(R.string.load_failure);
                }else {
                    showToast(R.string.no_connection);
                }
            }
        });
    }

    private void showLoginErrorDialog(){
        final CustomDialog customDialog = new CustomDialog(this,R.style.dialog);
        customDialog.setTitle("您的密码不正确");
        customDialog.setMessage("若忘记了密码，您可以重设它");
        // The dialog closes only through one of its two buttons.
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.setmDialogClickCallBack(new CustomDialog.DialogClickCallBack() {
            @Override
            public void setOnOKButton() {
               // This reset path opens ResetPasswordActivity without the bean, unlike the
               // forgot-password link, which goes to ReceviceResetPasswordActivity and carries it.
               startActivity(new Intent(mContext,ResetPasswordActivity.class));
                customDialog.dismiss();

            }

            @Override
            public void setOnCancelButton() {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

}
