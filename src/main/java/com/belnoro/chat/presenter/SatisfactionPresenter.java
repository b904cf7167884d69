/*
 * Submits a star rating for the current user and reports the result to the SatisfactionView on the
 * main thread. Tenant and user name come from GlobalManager's user info, while agent and room ids
 * come from ChatConstant. Without user info, the failure is reported at once on the calling thread
 * and nothing is posted.
 */
package com.belnoro.chat.presenter;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.belnoro.chat.base.mvp.WeakPresenter;
import com.belnoro.chat.ui.activity.SatisfactionView;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;

import java.io.IOException;

public class SatisfactionPresenter extends WeakPresenter<SatisfactionView> {


    public void postSatisfaction(float stars, int type) {
        User userinfo = GlobalManager.getInstance().getUserInfo();
        if (AppUtil.checkNull(userinfo)) {
            getView().onSatisfactionFailed();
            return;
        }
        // The rating and its type go out unchanged alongside these ids, and the callback decides
        // which view method runs.
        GlobalManager.getInstance().postEvaluateStars(
                userinfo.TenantId,
                userinfo.FromUserName,
                ChatConstant.AGENT_ID,
                stars,
                type,
                ChatConstant.ROOM_ID,
                new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(SatisfactionPresenter.class, "提交满意度失败", e);
                        // Callbacks may arrive off the main thread, so view calls are made
                        // directly only when already on it and are otherwise posted to the main
                        // executor. The success branch below follows the same rule.
                        if (AppUtil.isMainThread()) {
                            getView().onSatisfactionFailed();
                        } else {
                            PoolThreads.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    getView().onSatisfactionFailed();
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(Call call, String resp) {
                        Logger.getInstance().error(SatisfactionPresenter.class, "提交满意度成功:" + resp);
                        if (AppUtil.isMainThread()) {
                            getView().onSatisfactionPosted();
                        } else {
                            PoolThreads.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    getView().onSatisfactionPosted();
                                }
                            });
                        }
                    }
                });
    }
}
