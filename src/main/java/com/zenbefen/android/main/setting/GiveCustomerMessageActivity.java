/*
 * Shows the thread of messages the user has left for customer service and lets them send a new
 * one. On create it reads tid and token from the intent, builds the views and loads the list.
 * Sending posts the text and, on success, reloads the list, which clears the input box and scrolls
 * to the newest row. The adapter is built on the first successful load and then reused, so
 * "adapter == null" means nothing has been shown yet. That decides whether a failed load swaps in
 * the retry layout or only shows a toast. The refresh icon spins from its click until either load
 * callback clears it.
 */
package com.zenbefen.android.main.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.MessageBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class GiveCustomerMessageActivity extends BaseActivity {

    private LayoutInflater mInflater;
    private RelativeLayout mContentLayout;
    private ListView mListView;
    private EditText mEditText;
    private Button mSendButton;
    private ImageView mRefreshImageView;
    private String token;
    private String tid;
    private MessageAdapter adapter;
    private MyProgressDialog myProgressDialog;
    private Animation anim;

    /**
     * setListener wires views that initView looks up, so it must come after it. loadMessageFromNet
     * runs last because its callbacks touch those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        setContentView(R.layout.give_customer_message_layout);
        initBaseViews();
        initHeaderViews();
        initView();
        setListener();
        loadMessageFromNet();
    }

    private void initView() {
        initOptions(R.drawable.list_default_pic,150);

        // Both values go into the query strings of both requests exactly as given, without URL
        // encoding; a missing extra becomes the text "null".
        tid = getIntent().getStringExtra("tid");
        token = getIntent().getStringExtra("token");

        // Rotates around the view's own centre, one full turn every 500 ms, repeating with no end;
        // only clearAnimation in a load callback stops it.
        anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());

        mContentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        mListView = (ListView) findViewById(R.id.listView);
        mEditText = (EditText) findViewById(R.id.content);
        mSendButton = (Button) findViewById(R.id.send_button);
        mRefreshImageView = (ImageView) findViewById(R.id.header_1_right);
        mRefreshImageView.setImageResource(R.drawable.refresh_selector);
        mRefreshImageView.setVisibility(View.VISIBLE);
        // The header counts as a list position, which is why the scroll in the load callback adds
        // getHeaderViewsCount.
        View headerView = mInflater.inflate(R.layout.customer_message_header,null);
        mListView.addHeaderView(headerView);
        mTitleTextView.setText("给客服留言");
    }

    private void setListener() {
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    showToast("请输入留言");
                    return;
                }
                commitMessage(content);
            }
        });

        // Retry switches back to the request layout at once, before any response arrives.
        mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMessageFromNet();
                mRequestLayout.setVisibility(View.VISIBLE);
                mLoadingFailureLayout.setVisibility(View.GONE);
            }
        });

        mRefreshImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh leaves the current list visible; if it fails while an adapter exists,
                // only a toast appears.
                loadMessageFromNet();
                mRefreshImageView.startAnimation(anim);
            }
        });
    }

    private void loadMessageFromNet() {
        String url = Util.getUrl("wake_message_list.php?access_token=" + token + "&tid=" + tid, null);
        http.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String result) {
                mRefreshImageView.clearAnimation();
                // The server marks an error by putting "ErrorText" in the body; anything else is
                // parsed as the message list.
                if (result.contains("ErrorText")) {
                    ErrorBean errorBean = JsonUtil.getErrorBean(result);
                    // Code 84 is treated as an empty thread: content is shown and the list is
                    // detached. The adapter field is kept, so a later success updates it and
                    // attaches it again. parseInt throws if the code is not numeric; "84" and
                    // "084" both match.
                    if (Integer.parseInt(errorBean.getErrorCode())==84){
                        mContentLayout.setVisibility(View.VISIBLE);
                        mRequestLayout.setVisibility(View.GONE);
                        mListView.setAdapter(null);
                    } else if (adapter == null) {
                        mRequestLayout.setVisibility(View.GONE);
                        mLoadingFailureLayout.setVisibility(View.VISIBLE);
                    }
                    showToast(errorBean.getErrorText());
                }else {
                    mContentLayout.setVisibility(View.VISIBLE);
                    mRequestLayout.setVisibility(View.GONE);
                    mLoadingFailureLayout.setVisibility(View.GONE);
                    // Clearing the input on every successful load is how a sent message leaves the
                    // box after the reload that commitMessage triggers. A plain refresh clears an
                    // unsent draft too.
                    mEditText.setText("");
                    List<MessageBean> list = JsonUtil.getMessageList(result);
                    if (adapter == null) {
                        adapter = new MessageAdapter(list);
                    } else {
                        adapter.notifyDataChange(list);
                    }
                    mListView.setAdapter(adapter);
                    // This scrolls to the last message. With 5 messages and 1 header it selects
                    // position 5, the last row; with an empty list it selects 0, the header.
                    mListView.setSelection(list.size() - 1 + mListView.getHeaderViewsCount());
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                // A failure must also stop the spin, or the icon would keep turning.
                mRefreshImageView.clearAnimation();
                if (Util.isConnected()) {
                    showToast(R.string.load_failure);
                }else {
                    showToast(R.string.no_connection);
                }
                if (adapter == null){
                    mRequestLayout.setVisibility(View.GONE);
                    mLoadingFailureLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void commitMessage(String content) {
        // The dialog is created on the first send and reused for later ones.
        if (myProgressDialog == null){
            myProgressDialog = new MyProgressDialog(mContext,R.style.dialog);
            myProgressDialog.setMessage("请稍候...");
        }
        myProgressDialog.show();

        try {
            // Only the content is encoded as UTF-8, so spaces and Chinese text survive in the
            // query. UTF-8 is a charset every Java platform must support, so the catch is not
            // reached in practice.
            String url = Util.getUrl("wake_leave_message.php?access_token=" + token + "&content=" + URLEncoder.encode(content,"UTF-8") + "&tid=" + tid ,null);
            http.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String result) {
                    myProgressDialog.dismiss();
                    // On a server error the input is left as typed, so the user can send it again.
                    if (result.contains("ErrorText")) {
                        showToast(JsonUtil.getErrorText(result));
                    }else {
                        showToast("提交成功");
                        // On success the list is reloaded, not updated locally, so the new message
                        // appears as the server stores it.
                        loadMessageFromNet();

                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {
                    myProgressDialog.dismiss();
                    if (Util.isConnected()) {
                        showToast("留言失败");
                    }else {
                        showToast(R.string.no_connection);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a reference to the list it was given. getItem and getItemId return null and 0, so
     * nothing may rely on them.
     */
    private class MessageAdapter extends BaseAdapter {

        List<MessageBean> list;

        public MessageAdapter(List<MessageBean> datas){
            list = datas;
        }

        /**
         * Swaps in the new list reference instead of merging it, then redraws all rows.
         */
        public void notifyDataChange(List<MessageBean> datas){
            list = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            final MessageBean bean = list.get(position);
            // Rows are recycled: new rows are inflated once and their child views cached in a
            // ViewHolder stored as the tag.
            if (convertView == null){
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.give_message_item,null);
                viewHolder.mLayout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
                viewHolder.mContent = (TextView) convertView.findViewById(R.id.content);
                viewHolder.mCreateTime = (TextView) convertView.findViewById(R.id.create_time);
                viewHolder.mReply = (TextView) convertView.findViewById(R.id.reply);
                viewHolder.mReplyTime = (TextView) convertView.findViewById(R.id.reply_time);
                viewHolder.mImageView = (RoundAngleImageView) convertView.findViewById(R.id.photo);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mContent.setText(bean.getContent());
            viewHolder.mCreateTime.setText(bean.getCreate_time());
            viewHolder.mReply.setText(bean.getReply());
            viewHolder.mReplyTime.setText(bean.getReply_time());
            // Both branches are needed because a recycled row keeps the visibility it had for its
            // previous message. Without a reply, the reply block is hidden.
            if (TextUtils.isEmpty(bean.getReply())){
                viewHolder.mLayout2.setVisibility(View.GONE);
            }else {
                viewHolder.mLayout2.setVisibility(View.VISIBLE);
            }
            // Every row shows the same avatar, taken from Variable.SETTING_USER_AVATAR, not one
            // chosen per message.
            loader.displayImage(Util.getImageUrlByScreen(Variable.SETTING_USER_AVATAR), viewHolder.mImageView,options);
            return convertView;
        }

        class ViewHolder{
            TextView mContent;
            TextView mCreateTime;
            TextView mReply;
            TextView mReplyTime;
            RoundAngleImageView mImageView;
            LinearLayout mLayout2;
        }
    }

}
