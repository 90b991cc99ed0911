/*
 * ListView with a pull-down refresh header and a load-more footer. onTouchEvent turns drags at the
 * top into header height and drags at the bottom into footer bottom margin, damped by 1.8. On
 * release it calls RefreshListener.onRefresh or onLoadMore when the pull passed its threshold,
 * then animates back with a Scroller that computeScroll applies to the header or footer according
 * to scrollMode. The list registers itself as its own scroll listener, records totalItemCount and
 * forwards events to the listener given to setOnScrollListener. Callers end a cycle with
 * finishRefresh and setFooterState.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;

public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * -1 means no touch position is recorded; it is reset on every release.
     */
    private float lastTouchY = -1;
    /**
     * Row count from onScroll, including the header and footer rows, used to detect when the last
     * row is visible.
     */
    private int totalItemCount;
    private ListViewHeader header;
    private ListViewFooter footer;
    /**
     * Full header content height, measured once after the first layout; it stays 0 until then.
     */
    private int headerHeight;
    /**
     * 0 means the running Scroller animates the header height, 1 means it animates the footer
     * bottom margin.
     */
    private int scrollMode;
    private Scroller scroller;
    /**
     * Outside listener; the real ListView listener is always this view.
     */
    private OnScrollListener scrollListener;
    private RefreshListener refreshListener;
    private boolean pullEnabled = true;
    private boolean refreshing = false;
    private RelativeLayout headerContent;
    private TextView headerTime;
    private boolean loadMoreEnabled = false;
    private boolean footerLoading;
    private boolean footerAdded = false;
    private int totalCount = 0;

    public interface RefreshListener {

        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * Also told on each header pull step and each animation frame, through notifyScrollListener.
     */
    public interface ScrollViewListener extends OnScrollListener {
        public void onScrollView(View scrollView);
    }

    public AutoRefreshListView(Context context) {
        super(context);
        initView(context);
    }

    public AutoRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public AutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Adds deltaY, which may be negative, to the visible header height. Past the full height the
     * state becomes 1, otherwise 0, but only when pulling is enabled and no refresh is running.
     * setSelection(0) keeps the list pinned to the top while pulling.
     */
    private void pullHeader(float deltaY) {
        header.setVisibleHeight((int) deltaY + header.getVisibleHeight());
        if (pullEnabled && !refreshing) {// 处理未刷新状态
            if (header.getVisibleHeight() > headerHeight) {
                header.setState(1);
            } else {
                header.setState(0);
            }
        }
        setSelection(0);
    }

    private void initView(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Registers through super because this class's setOnScrollListener only stores the outside
        // listener.
        super.setOnScrollListener(this);
        // init header view
        header = new ListViewHeader(context);
        headerContent = (RelativeLayout) header.findViewById(R.id.xlistview_header_content);
        headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        addHeaderView(header);

        // init footer view
        footer = new ListViewFooter(context);

        // init header height
        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void notifyScrollListener() {
        if (scrollListener instanceof ScrollViewListener) {
            ((ScrollViewListener) scrollListener).onScrollView(this);
        }
    }

    /**
     * Upward drags grow the footer bottom margin; past 50 px the footer moves to state 1, which
     * release treats as load more.
     */
    private void pushFooter(float delta) {
        int margin = footer.getBottomMargin() + (int) delta;
        if (loadMoreEnabled && !footerLoading) {
            if (margin > 50)
                footer.setState(1);
            else
                footer.setState(0);
        }
        footer.setBottomMargin(margin);
    }

    // 重置头部
    private void resetHeader() {
        int height = header.getVisibleHeight();
        if (height == 0) // not visible.
            return;
        // refreshing and header isn't shown fully. do nothing.
        if (refreshing && (height <= headerHeight)) {
            return;
        }
        int finalHeight = 0;
        if (refreshing && (height > headerHeight)) {
            finalHeight = headerHeight;
        }
        scrollMode = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        invalidate();
    }

    // 重置Footer
    private void resetFooter() {
        // Animates a positive footer margin back to 0 over 400 ms.
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            scrollMode = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    /**
     * 完成刷新
     */
    public void finishRefresh() {
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

    /**
     * 设置Footer状态
     *
     * @param count 加载数量, -1 表示加载失败
     */
    public void setFooterState(int count) {
        // count is the number loaded. If totalCount is 20: 20 gives state 0, 5 gives state 3, and
        // -1 gives state 5. A count of 0 gives state 4 when only two rows exist, otherwise state
        // 3. Counts above totalCount, or other negative counts, leave the state unchanged.
        if (footerLoading) {
            footerLoading = false;
        }
        if (count == 0) {
            if (totalItemCount <= 2) {
                footer.setState(4);
            } else {
                footer.setState(3);
            }
        } else if (count > 0 && count < totalCount) {
            footer.setState(3);
        } else if (count == totalCount) {
            footer.setState(0);
        } else if (count == -1) {
            footer.setState(5);
        }
    }

    /**
     * 设置监听器
     *
     * @param listener RefreshListener
     */
    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Returns a loading footer to state 0 and sets the header time; it leaves refreshing and the
     * header height alone.
     */
    public void finishRefreshWithTime(String lastRefreshTime) {
        if (footerLoading) {
            footerLoading = false;
            footer.setState(0);
        }
        setHeaderTime(lastRefreshTime);
    }

    /**
     * 设置下拉刷新效果状态
     */
    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        // Only hides the header content. pullHeader stops changing the header state, and release
        // no longer triggers a refresh.
        this.pullEnabled = pullRefreshEnabled;
        if (!this.pullEnabled) {
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    //设置结束状态的total_count
    public void setTotalCount(int count) {
        this.totalCount = count;
    }

    /**
     * 设置头部时间
     */
    public void setHeaderTime(String date) {
        headerTime.setText(date);
    }

    /**
     * 设置滚动到底部加载功能
     */
    public void setLoadMoreEnabled(boolean isShowLoadMore) {
        // Enabling resets the footer to state 0 and makes a tap on it request more items;
        // disabling hides the content and drops the click listener.
        this.loadMoreEnabled = isShowLoadMore;
        if (!loadMoreEnabled) {
            footer.hideContent();
            footer.setOnClickListener(null);
        } else {
            footerLoading = false;
            footer.showContent();
            footer.setState(0);
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore(false);
                }
            });
        }
    }

    /**
     * 加载更多
     *
     * @param ignoreState 忽略加载状态(默认false)
     */
    public void startLoadMore(boolean ignoreState) {
        // Only states 0 and 1 start loading unless ignoreState is true, so a repeat call while
        // state 2 (loading) is ignored.
        int state = footer.getState();
        if (state == 0 || state == 1 || ignoreState) {
            footerLoading = true;
            footer.setState(2);
            if (refreshListener != null) {
                refreshListener.onLoadMore();
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its current Y to the header or footer chosen
        // by scrollMode and posts another invalidate.
        if (scroller.computeScrollOffset()) {
            if (scrollMode == 0) {
                header.setVisibleHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyScrollListener();
        }
        super.computeScroll();
    }

    /**
     * 开始刷新
     *
     * @param ignoreState 忽略刷新状态(默认false)
     */
    public void startRefresh(boolean ignoreState) {
        // Uses the same footer state gate and footer loading state as startLoadMore, but calls
        // onRefresh.
        int state = footer.getState();
        if (state == 0 || state == 1 || ignoreState) {
            footerLoading = true;
            footer.setState(2);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A MOVE can arrive without a DOWN seen here; seeding lastTouchY makes that first delta 0.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Delta is divided by 1.8, so a 90 px finger move pulls the header 50 px.
                final float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                AppLog.debug("first visible position:" + getFirstVisiblePosition() + "---->" + getLastVisiblePosition());
                // Pull the header only at the top row, and only while it is already open or the
                // finger moves down.
                if (getFirstVisiblePosition() == 0 && (header.getVisibleHeight() > 0 || deltaY > 0)) {
                    pullHeader(deltaY / 1.8f);
                    notifyScrollListener();
                } else if (getLastVisiblePosition() == (totalItemCount - 1) && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                    pushFooter(-deltaY / 1.8f);
                }
                break;
            default:
                // Every action other than DOWN and MOVE, such as UP or CANCEL, counts as a
                // release.
                lastTouchY = -1;// reset
                if (getFirstVisiblePosition() == 0) {
                    // Releasing with the header taller than its full height starts a refresh;
                    // resetHeader then settles it at headerHeight.
                    if (pullEnabled && header.getVisibleHeight() > headerHeight) {
                        refreshing = true;
                        header.setState(2);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                    resetHeader();
                }
                if (getLastVisiblePosition() == (totalItemCount - 1)) {
                    // Releasing with the footer margin above 50 px requests more items before the
                    // margin is animated back.
                    if (loadMoreEnabled && footer.getBottomMargin() > 50) {
                        startLoadMore(false);
                    }
                    resetFooter();
                }
                break;
        }
        // Always passes the event on, so normal list scrolling and clicks keep working alongside
        // the pull handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added only on the first setAdapter, so repeated calls do not add it twice.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the listener and never calls super, so this view stays the list's real
        // scroll listener and forwards the events itself.
        scrollListener = l;
    }
}
