/*
 * Shows the signed-in user's notices in a pull-to-refresh list with a tap-to-load-more footer, or
 * a sign-in prompt when no user token is set. onResume and pull-to-refresh call loadDataFromNet,
 * which fetches the first page and builds or replaces the adapter's list. Each footer click
 * requests the next page, using the current item count as the offset, and appends it. The
 * isLoadingMore flag and the footer's presence decide whether another page can be requested. A
 * footer stays only while the last page held 20 or more items. A server error code of 10 clears
 * the stored user data and broadcasts an offline intent.
 */
package com.zenbefen.android.main.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.NoticeBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceiveRegisterActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

/**
 * @Description: 所有通知
 */
public class WakeUpMessageFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {

    private LayoutInflater mInflater;
    private PullToRefreshListView mRefreshListView;
    private ListView mListView;
    private AllNoticeAdapter mNoticeAdapter;
    private RelativeLayout mNoNoticeLayout;

    /**
     * Runs on the thread that creates the fragment, so the delayed loads it posts call
     * loadDataFromNet on that thread.
     */
    private Handler handler = new Handler();

    //加载更多
    private boolean isLoadingMore;
    private LinearLayout mFooterLayout;
    private ProgressBar mPRProgressBar;
    private TextView mTip;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is discarded; this fragment builds mContentView from its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        mContentView = inflater.inflate(R.layout.all_notice_layout, null);
        // Order matters: setListener attaches a click listener to mFooterLayout, which initView
        // creates, so it must run after initView.
        initBaseViews();
        initView();
        initNoLoginViews();    //未登录界面
        setListener(); //添加监听
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //最开始判断用户是(token)否登录
        if (Util.isEmpty(Variable.SETTING_USER_TOKEN)) {
            mNoLoginLayout.setVisibility(View.VISIBLE);
        } else {
            mNoLoginLayout.setVisibility(View.GONE);
            mNoNoticeLayout.setVisibility(View.GONE);
            // Fetches only when nothing is shown yet, so returning to a screen that already has
            // notices keeps them without a new request. BaseAdapter.isEmpty is true when getCount
            // is 0.
            if (mNoticeAdapter == null || mNoticeAdapter.isEmpty()) {
                mRequestLayout.setVisibility(View.VISIBLE);
                // Hides any earlier failure screen so the loading layout shows while the retry
                // runs.
                if (mLoadingFailureLayout.getVisibility() == View.VISIBLE) {
                    mLoadingFailureLayout.setVisibility(View.GONE);
                }
                // The first load starts 300 ms later through the handler rather than inside
                // onResume.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDataFromNet();
                    }
                }, 300);
            }
        }
    }


    private void initView() {
        mHeaderCenterTv.setText("所有通知");
        mRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
        mNoNoticeLayout = (RelativeLayout) mContentView.findViewById(R.id.no_notice_layout);
        // Scroll listening, the footer and the adapter all go on the inner ListView, not on the
        // pull-to-refresh wrapper.
        mListView = mRefreshListView.getRefreshableView();
        mRefreshListView.setOnRefreshListener(this);

        mFooterLayout = (LinearLayout) mInflater.inflate(R.layout.listview_footer, null);
        mPRProgressBar = (ProgressBar) mFooterLayout.findViewById(R.id.listview_footer_progressbar);
        mTip = (TextView) mFooterLayout.findViewById(R.id.listview_footer_hint_textview);
        // The footer is attached from the start; setLoadMore later removes or restores it
        // depending on page size.
        mListView.addFooterView(mFooterLayout);
        mListView.setOnScrollListener(this);
    }


    private void setListener() {
        //加载更多
        mFooterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoadingMore) {
                    startLoadMore();
                    // The offset is the number of notices already held, e.g. 40 after two full
                    // pages, so the server returns the items after them.
                    int offsetSize = 0;
                    if (mNoticeAdapter != null) {
                        offsetSize = mNoticeAdapter.getCount();
                    }
                    String url = Util.getUrl("wake_get_notice.php?access_token=" + Variable.SETTING_USER_TOKEN + "&offset=" + offsetSize, null);
                    http.get(url, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String t) {
                            // Cleared before parsing, so the footer can be clicked again after any
                            // reply, even an error.
                            stopLoadMore();
                            // showErrorContent returns true for an empty body or one containing
                            // ErrorText; only other bodies are parsed as notices.
                            if (!showErrorContent(t)) {
                                //刷新数据列表
                                List<NoticeBean> tempList = JsonUtil.getNoticesBean(t);
                                mRequestLayout.setVisibility(View.GONE);
                                if (tempList != null && tempList.size() != 0) {
                                    mNoticeAdapter.addItems(tempList);
                                    // Pages appear to hold 20 items; a shorter page, e.g. 13, is
                                    // taken as the last one and the footer is removed.
                                    if (tempList.size() < 20) {
                                        showToast("通知已全部加载完毕");
                                        setLoadMore(false);
                                    }
                                } else {
                                    setLoadMore(false);
                                    showToast("通知已全部加载完毕");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            stopLoadMore();
                            if (Util.isConnected()) {
                                showToast(R.string.load_failure);
                            } else {
                                showToast(R.string.no_connection);
                            }
                        }
                    });
                }

            }
        });


        //重新加载
        mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restarts the first-page load; the failure layout is then swapped for the loading
                // layout until the reply arrives.
                loadDataFromNet();
                mRequestLayout.setVisibility(View.VISIBLE);
                mLoadingFailureLayout.setVisibility(View.GONE);
            }
        });

        //头部监听
        mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerLeftClick();
            }
        });
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header jumps the list back to its first row.
                mListView.setSelection(0);
            }
        });
    }

    private void loadDataFromNet() {
        // No offset is sent, so every call fetches the first page, both on the initial load and on
        // pull-to-refresh.
        String url = Util.getUrl("wake_get_notice.php?access_token=" + Variable.SETTING_USER_TOKEN, null);
        http.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String t, String url) {
                // The reply can arrive after the fragment has left its activity; then no view or
                // context is touched.
                if (getActivity() == null) {
                    return;
                }
                // Ends the pull-to-refresh indicator on every reply, error or not.
                mRefreshListView.onRefreshComplete();
                if (t.contains("ErrorCode")) {
                    ErrorBean error = JsonUtil.getErrorBean(t);
                    showToast(error.getErrorText());
                    // A code that is not a number counts as any other error.
                    switch (String.valueOf(error.getErrorCode()).matches("\\d+") ? Integer.parseInt(error.getErrorCode()) : -1) {
                        // Code 10 drops the session: the sign-in layout shows, stored user data is
                        // cleared and an offline broadcast goes out.
                        case 10:
                            mNoLoginLayout.setVisibility(View.VISIBLE);
                            mRequestLayout.setVisibility(View.GONE);
                            Util.clearUserInfo(mContext, fdb);
                            Intent i = new Intent("com.zenbefen.android.main.JPushReceive");
                            i.putExtra("isOffLine", true);
                            mContext.sendBroadcast(i);
                            break;
                        // Any other error ends the first load on the failure screen, as a failed
                        // request does.
                        default:
                            // A null adapter means nothing has been shown yet; with an adapter the
                            // current list stays on screen.
                            if (mNoticeAdapter == null) {
                                mRequestLayout.setVisibility(View.GONE);
                                mLoadingFailureLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                } else {
                    List<NoticeBean> tempList = JsonUtil.getNoticesBean(t);
                    mRequestLayout.setVisibility(View.GONE);

                    // Resets both views first, so exactly one of the list and the no-notice layout
                    // ends up visible.
                    mNoNoticeLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    if (tempList == null || tempList.size() == 0) {
                        mListView.setVisibility(View.GONE);
                        mNoNoticeLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The first successful load creates the adapter; later loads swap its
                        // list, so pages appended by load-more are dropped on refresh.
                        if (mNoticeAdapter == null) {
                            mNoticeAdapter = new AllNoticeAdapter(tempList);
                            mListView.setAdapter(mNoticeAdapter);
                        } else {
                            mNoticeAdapter.setDataChange(tempList);
                        }
                        // The footer is restored first, then removed again for a short page: 20
                        // items keep it, 7 remove it.
                        setLoadMore(true);
                        if (tempList.size() < 20) {
                            setLoadMore(false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                mRefreshListView.onRefreshComplete();
                if (Util.isConnected()) {
                    showToast(R.string.load_failure);
                } else {
                    showToast(R.string.no_connection);
                }
                // As in the error branch, only a failed first load switches to the retry screen.
                if (mNoticeAdapter == null) {
                    mRequestLayout.setVisibility(View.GONE);
                    mLoadingFailureLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Returns true when the body is empty or carries an error, false when it can be treated as
     * data. Only the error case shows a toast: the ErrorText value, or the ErrorCode when the text
     * is empty or the literal string null.
     */
    private boolean showErrorContent(String t) {
        boolean flag = true;
        if (!TextUtils.isEmpty(t)) {
            if (t.contains("ErrorText")) {
                try {
                    JSONObject eObj = new JSONObject(t);
                    if (eObj != null) {
                        String eText = JsonUtil.parseJsonBykey(eObj, "ErrorText");
                        if (!TextUtils.isEmpty(eText) && !TextUtils.equals(eText, "null")) {
                            Toast.makeText(mContext, eText, Toast.LENGTH_SHORT).show();
                        } else {
                            String eCode = JsonUtil.parseJsonBykey(eObj, "ErrorCode");
                            Toast.makeText(mContext, eCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                flag = false;
            }
        }

        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Handles the sign-in and register buttons, which this fragment registers as itself in
            // the no-login layout.
            case R.id.login_img:
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.register_img:
                getActivity().startActivity(new Intent(getActivity(), ReceiveRegisterActivity.class));
                break;
        }
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDataFromNet();
            }
        }, 300);
    }

    /**
     * @description 开始加载更多
     */
    private void startLoadMore() {
        mPRProgressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hint's space, so the footer height does not change while the bar
        // shows.
        mTip.setVisibility(View.INVISIBLE);
        isLoadingMore = true;
    }

    /**
     * @description 停止加载更多
     */
    private void stopLoadMore() {
        mPRProgressBar.setVisibility(View.INVISIBLE);
        mTip.setVisibility(View.VISIBLE);
        isLoadingMore = false;
    }

    /**
     * @description 设置脚布局状态，即是否添加到ListView
     */

    private void setLoadMore(boolean isLoadMore) {
        if (isLoadMore) {
            if (mListView.getFooterViewsCount() == 1) {
                mListView.addFooterView(mFooterLayout);
            }
        } else {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterLayout);
            }
        }
    }


    /**
     * Holds the notice list in place, without a copy: addItems appends into the current list
     * object, while setDataChange swaps in a new one.
     */
    private class AllNoticeAdapter extends BaseAdapter {

        private List<NoticeBean> list;

        public AllNoticeAdapter(List<NoticeBean> noticeBeans) {
            this.list = noticeBeans;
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

        public void addItems(List<NoticeBean> tempList) {
            list.addAll(tempList);
            notifyDataSetChanged();
        }

        public void setDataChange(List<NoticeBean> noticeList) {
            this.list = noticeList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: a new row is inflated only when none is handed back; reused
            // rows get their holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.all_notice_list_item, null);
                holder.mCreateTime = (TextView) convertView.findViewById(R.id.create_time);
                holder.mContent = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final NoticeBean bean = list.get(position);
            holder.mCreateTime.setText(bean.getCreate_time());
            holder.mContent.setText(bean.getContent());
            // A new listener is attached on each bind, so a recycled row opens the notice it now
            // shows, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task id goes into the web page URL and, separately, into the intent
                    // extras for WebActivity.
                    String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + bean.getTid(), null);
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("tid", bean.getTid());
                    intent.putExtra("url", url);
                    intent.putExtra("isFromPush", true);
                    getActivity().startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView mCreateTime, mContent;
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pull-to-refresh is disabled during a fling and restored, from the top only, once the
        // list is idle or being dragged.
        if (scrollState == SCROLL_STATE_FLING) {
            mRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Clears stored user data and drops the adapter, so the next successful load builds a new
     * adapter and a later failure shows the retry screen as on a first load.
     */
    public void clearAllNotice() {
        showToast(R.string.offline);
        Util.clearUserInfo(mContext, fdb);
        mNoticeAdapter = null;
        mNoLoginLayout.setVisibility(View.VISIBLE);

    }
}
