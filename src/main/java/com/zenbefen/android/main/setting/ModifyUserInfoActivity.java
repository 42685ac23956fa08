/*
 * Edits one text value passed in as "data", under a title given by the caller, and returns the
 * trimmed result as "data" with RESULT_OK. A submit is ignored when the text is empty or
 * unchanged. A watcher greys the button while the text equals the original and caps input at 30
 * characters, showing how many remain.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.wakeup.R;

public class ModifyUserInfoActivity extends BaseActivity {

    private EditText mModifyData;
    private Button mCommitButton;
    private String data;
    private String title;
    private static final int SUM_BRIEF_COUNT = 30;
    private TextView mNumTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_user_info_layout);
        initHeaderViews();
        initViews();
        setListener();
    }

    private void initViews() {
        data = getIntent().getStringExtra("data");
        title = getIntent().getStringExtra("title");
        mModifyData = (EditText) findViewById(R.id.modify_et);
        mCommitButton = (Button) findViewById(R.id.send_commit);
        mNumTip = (TextView) findViewById(R.id.num_tip);
        mTitleTextView.setText(title);
        mModifyData.setText(data);
        // data must be non-null here, because its length is read; the cursor is placed at the end
        // of the text.
        mModifyData.setSelection(data.length());
        // The counter is shown only for the signature title. The watcher below updates its text
        // for every title, but it stays hidden otherwise.
        if (title.equals("修改签名")){
            mNumTip.setVisibility(View.VISIBLE);
            mNumTip.setText(getResources().getString(R.string.num_tip,Integer.toString(SUM_BRIEF_COUNT-data.length())));
        }
    }

    private void setListener() {
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newData = mModifyData.getText().toString().trim();
                if (TextUtils.isEmpty(newData)){
                    showToast("输入内容不能为空");
                    return ;
                }
                // Unchanged text does nothing, and the screen stays open.
                if (!newData.equals(data)){
                    // The launching intent is reused, so its other extras, such as the title, go
                    // back to the caller too.
                    Intent intent = getIntent();
                    intent.putExtra("data",newData);
                    setResult(RESULT_OK,intent);
                    goBack();
                }
            }
        });

        mModifyData.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().equals(data)){
                    mCommitButton.setBackgroundResource(R.drawable.unclick_green_shape);
                }else{
                    mCommitButton.setBackgroundResource(R.drawable.button_selector);
                }
                // Length is measured after trimming. For example, 25 characters shows 5 left.
                if (s.toString().trim().length() <= SUM_BRIEF_COUNT) {
                    mNumTip.setText(getResources().getString(R.string.num_tip, Integer.toString(SUM_BRIEF_COUNT-s.toString().trim().length())));
                } else {
                    // Input over 30 characters is trimmed and cut to its first 30. The setText
                    // runs this watcher again with exactly 30 characters, which then sets the
                    // counter to 0. The selection moves the cursor to the end.
                    mModifyData.setText(s.toString().trim().subSequence(0, SUM_BRIEF_COUNT));
                    mModifyData.setSelection(SUM_BRIEF_COUNT);
                }
            }
        });
    }
}
