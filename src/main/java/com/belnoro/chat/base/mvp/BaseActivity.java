/*
 * Base activity for the MVP screens: onCreate keeps the screen on, inflates the subclass's layout,
 * tints the status bar and then calls initData. A presenter is created lazily on the first
 * getPresenter call through the createPresenter hook, attached to this activity, and detached and
 * dropped in onDestroy. It also builds the eight-column emoji grids used by the input panel.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.belnoro.chat.R;
import com.belnoro.chat.adapter.EmotionAdapter;
import com.belnoro.chat.statusbar.StatusBarUtil;
import com.belnoro.chat.util.EmojiInputHelper;
import com.belnoro.chat.widget.EmotionGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity<P extends IPresenter> extends AppCompatActivity implements IView<P> {
    protected Activity activity;
    private P presenter;
    protected List<String> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity = this;
        // The content view is set before initData, so subclasses can look up their views there.
        setContentView(getLayoutId());
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.title_bar_bg));
        initData(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getPresenter() != null) {
            getPresenter().detachView();
        }
        // Clearing the field means a later getPresenter call would build and attach a fresh
        // presenter.
        presenter = null;
    }

    /**
     * Double-checked creation locked on BaseFragment.class, the same lock the fragment bases use.
     * With the default createPresenter returning null, every call tries again and returns null;
     * attachView runs whenever the outer check found no presenter and one exists afterwards.
     */
    protected P getPresenter() {
        if (presenter == null) {
            synchronized (BaseFragment.class) {
                if (presenter == null) {
                    presenter = createPresenter();
                }
                if (presenter != null) presenter.attachView(this);
            }
        }
        return presenter;
    }

    /**
     * 在 Activity 设置控件的一些基本信息时，可以重写该方法对控件进行设置
     *
     * @param view 内容视图
     */
    @Override
    public void bindUI(View view) {

    }

    @Override
    public abstract int getLayoutId();

    /**
     * 初始化数据
     */
    @Override
    public abstract void initData(Bundle savedInstanceState);

    public P createPresenter() {
        return null;
    }

    /**
     * 创建表情View
     *
     * @param gridList    表情数据集合
     * @param infoWidth   GridView 宽
     * @param padding     GridView padding
     * @param phizWidth   表情图标宽
     * @param infoHeight  GridView 高
     */
    protected EmotionGridView createEmotionGrid(List<String> gridList, int infoWidth, int padding, int phizWidth, int infoHeight) {
        EmotionGridView gridView = new EmotionGridView(this);
        gridView.setSelector(android.R.color.transparent);
        // Spacing comes from padding: with padding 10 the grid has 10 px on every side and between
        // columns and 20 px between rows; all sizes passed in are pixels.
        gridView.setNumColumns(8);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding * 2);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(infoWidth, infoHeight));
        EmotionAdapter emotionAdapter = new EmotionAdapter(this, gridList, phizWidth);
        gridView.setAdapter(emotionAdapter);
        // Taps are handled by the EmojiInputHelper instance obtained for this activity, not by the
        // adapter.
        gridView.setOnItemClickListener(EmojiInputHelper.getInstance(this).createItemClickListener());
        return gridView;
    }
}
