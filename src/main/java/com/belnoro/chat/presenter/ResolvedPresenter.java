package com.belnoro.chat.presenter;

import com.belnoro.chat.base.mvp.WeakPresenter;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;

/**
 * 已结单界面
 */
public abstract class ResolvedPresenter extends WeakPresenter<ChattingResolvedActivity> {

}
