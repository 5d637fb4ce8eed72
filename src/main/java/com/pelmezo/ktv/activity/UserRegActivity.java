/*
 * Registers a new account: the form is checked locally, then a worker thread calls MemberRegister
 * with the username, password and phone and parses the reply into userSetHandler. The user ID in
 * the reply decides the outcome, which mRunnableReg passes to mHandlerReg as what 0, 1 or 2. On 0
 * the name, ID and a logged-in flag are saved in the user_param_info preferences and
 * UserSetActivity is opened. The fields usernameReg, pwdReg, phoneReg and replyUserID carry values
 * from the click handler to the worker thread and back to the UI handler.
 */
package com.pelmezo.ktv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.parsehandler.UserSetHandler;

import java.util.HashMap;
import java.util.Map;

public class UserRegActivity extends BaseActivity {
    private EditText username, password, repassword, regPhone;
    private Button btnReg;// 注册按钮
    private Button btnCancel;// 取消按钮
    /**
     * Created once per activity, so a repeated registration attempt parses into the same handler
     * object.
     */
    private UserSetHandler userSetHandler = new UserSetHandler();
    private SharedPreferences userPreferences;
    private String usernameReg, pwdReg, phoneReg, replyUserID;
    private ProgressDialog proDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reg1);
        MobclickAgent.onError(this);
        MyApplicationExit.getInstance().addActivity(this);
        userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
        initWidgets();
        // Built once and reused by every submit; mHandlerReg dismisses it when the result arrives.
        proDialog = new ProgressDialog(this);
        proDialog.setMessage(getString(R.string.reging));
        try {
            // Pre-fills the phone field; getLine1Number can return null or throw, for example a
            // SecurityException without the phone permission, and the catch then leaves the field
            // empty.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = tm.getLine1Number();
            // Drops a leading "+86", so "+86" followed by 11 digits becomes the 11 digits that the
            // submit check requires.
            if (phoneNumber != null)
                regPhone.setText(phoneNumber.startsWith("+86") ? phoneNumber.substring(3,
                        phoneNumber.length()) : phoneNumber);
        } catch (Exception e) {
            regPhone.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initWidgets() {
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        repassword = (EditText) findViewById(R.id.repassword);
        regPhone = (EditText) findViewById(R.id.regPhone);
        btnReg = (Button) findViewById(R.id.btn_reg);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnReg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(UserRegActivity.this, "userSet_regSubmit_click");
                usernameReg = username.getText().toString();
                pwdReg = password.getText().toString();
                phoneReg = regPhone.getText().toString();
                // Checks run in order and only the first failing one shows its toast; only minimum
                // lengths are enforced for username (3) and password (6), while the phone must be
                // exactly 11 characters.
                if (usernameReg.length() < 3) {
                    Toast.makeText(UserRegActivity.this, "用户名:字母,数字,下划线,3-12位", Toast.LENGTH_SHORT)
                            .show();
                } else if (pwdReg.length() < 6) {
                    Toast.makeText(UserRegActivity.this, "密码:6-18位", Toast.LENGTH_SHORT)
                            .show();
                } else if (!pwdReg.equals(repassword.getText().toString())) {
                    Toast.makeText(UserRegActivity.this, "两次密码不一致", Toast.LENGTH_SHORT)
                            .show();
                } else if (phoneReg.length() != 11) {
                    Toast.makeText(UserRegActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    proDialog.show();
                    // Each valid click starts a new thread that reads the fields assigned just
                    // above.
                    new Thread(mRunnableReg).start();// 启动线程连接网络
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegActivity.this.finish();
            }
        });
    }

    private Runnable mRunnableReg = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            XmlWebData xmlWebData = new XmlWebData();
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", usernameReg);
            map.put("password", pwdReg);
            map.put("phone", phoneReg);
            try {
                String result = xmlWebData.getString("MemberRegister", map);
                ParseUtil.parse(result, userSetHandler);
                Log.d("showMsg", "----------->>>>>" + result);
                // The reply user ID doubles as a status: "-1" means the name already exists, "-2"
                // means failure, and anything else is the new user's ID.
                replyUserID = userSetHandler.getUserID();
                Log.d("showMsg", "----------->>>>>" + replyUserID);
                // A null ID, or any exception from the call or the parsing, throws here or earlier
                // and is mapped to code 2 by the catch.
                if (replyUserID.equals("-1")) {
                    msg.what = 1;
                } else if (replyUserID.equals("-2")) {
                    msg.what = 2;
                } else {
                    msg.what = 0;
                }
            } catch (Exception e) {
                msg.what = 2;
            } finally {
                // Sending in finally guarantees exactly one message per run, so the progress
                // dialog is always dismissed.
                mHandlerReg.sendMessage(msg);// 线程处理完后向Handler发送消息
            }
        }
    };
    /**
     * Runs on the UI thread and dismisses the dialog before acting on the result code.
     */
    Handler mHandlerReg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            proDialog.dismiss();
            if (msg.what == 0) {
                Toast.makeText(UserRegActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                // commit writes synchronously, so the login state is stored before UserSetActivity
                // starts and this screen finishes.
                userPreferences.edit().putString("username", usernameReg).putString("userId", replyUserID).putBoolean("islogin", true).commit();
                Log.i("UserIDUserIDUserIDUserIDUserID", replyUserID);
                UserRegActivity.this.startActivity(new Intent().setClass(UserRegActivity.this, UserSetActivity.class));
                UserRegActivity.this.finish();
            } else if (msg.what == 1) {
                Toast.makeText(UserRegActivity.this, "该用户名已存在", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(UserRegActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
