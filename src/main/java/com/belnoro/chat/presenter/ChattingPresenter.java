/*
 * Drives the live chat screen: it stamps and sends outgoing messages, pages stored history back to
 * the view, re-downloads received files, forwards messages and posts evaluations through
 * postRebootEvaluate. Outgoing messages are shown through the view's postAppendMessage before
 * GlobalManager sends them as JSON. History paging counts back from the newest row using
 * messageCount, which is read once in the constructor, so rows stored later do not change the page
 * arithmetic.
 */
package com.belnoro.chat.presenter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.belnoro.chat.ui.activity.EvaluateActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.FileApi;
import com.belnoro.sdk.listener.NetworkCallback;
import com.belnoro.sdk.message.ReceiverProxy;
import okhttp3.Call;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 正在对话的处理逻辑
 */
public class ChattingPresenter extends ResolvedPresenter {

    /**
     * Holds the stored message total for the session, fixed at construction. loadHistory uses it
     * for both the page offsets and the pagerCount it reports.
     */
    private long messageCount;
    private long queryOffset = 0;
    private int queryLimit = 10;

    public ChattingPresenter() {
        messageCount = GlobalManager.getInstance().queryMessageCountBySessionId();
    }

    public void sendMessage(ChatMessage message) {

        // Creation time is the local clock minus ChatConstant.SERVICE_AND_CLIENT_TIME_DUR.
        // ChatAdapter compares these times to decide whether a row shows its timestamp.
        message.setCreateTime(System.currentTimeMillis() - ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);
        String content = message.getContent();
        // Whitespace-only content ends the call, so nothing is shown or sent.
        if (content.trim().isEmpty()) {
            return;
        }
        message.setFromUserName(GlobalManager.getInstance().getUserInfo().getFromUserName());
        // Each send gets state 199 and a fresh random UUID, which becomes the key ChatAdapter's
        // msgIdIndex stores for this row.
        message.setMsgState(199);
        message.setMsgId(UUID.randomUUID().toString());

        // For type 252 the content is taken as a file path: its name becomes the source and its
        // lower-cased extension picks a category, so "Q3.XLSX" gives "excel". An extension outside
        // the listed ones leaves the type empty.
        if (message.getType() == 252) {
            message.setSource(FileUtils.getFileName(content));

            String extendName = FileUtils.getFileExtension(content).toLowerCase();

            String msgType = "";
            if (extendName.equals("xlsx") || extendName.equals("xls"))
                msgType = "excel";

            if (extendName.equals("doc") || extendName.equals("docx"))
                msgType = "word";

            if (extendName.equals("pdf"))
                msgType = "pdf";

            if (extendName.equals("pptx") || extendName.equals("ppt"))
                msgType = "ppt";

            if (extendName.equals("txt"))
                msgType = "txt";
            message.setMsgType(msgType);
        }
        getView().postAppendMessage(message);//本身自己
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(message));
    }

    /**
     * Pages count back from the newest messages, ten per page. With 35 messages: page 1 gives
     * offset 25, page 3 gives offset 5, page 4 gives the 5 rows left at offset 0, page 5 gives an
     * empty list with pagerCount 4.
     */
    public void loadHistory(int pageIndex) {

        if (getView() == null) {
            return;
        }

        // Offset and limit are reset on every call so that an earlier short page does not carry
        // over.
        queryOffset = 0;
        queryLimit = 10;
        if (messageCount > 10) {
            if ((pageIndex * 10 - messageCount > 10)) {
                int pagerCount = (int) Math.ceil(messageCount * 1.0 / 10);
                getView().postHistoryMessages(new ArrayList<>(), pagerCount);
                return;
            } else {
                queryOffset = (messageCount - (10 * pageIndex));
                // The last, short page holds only the rows before the previous page.
                queryLimit = queryOffset >= 0 ? 10 : (int) (10 + queryOffset);
                queryOffset = queryOffset >= 0 ? queryOffset : 0;
            }
        } else if (pageIndex > 1) {
            int pagerCount = (int) Math.ceil(messageCount * 1.0 / 10);
            getView().postHistoryMessages(new ArrayList<>(), pagerCount);
            return;
        }

        // The query runs on a pool thread, with this call's page, and postHistoryMessages is called
        // from that thread.
        final long offset = queryOffset;
        final int limit = queryLimit;
        PoolThreads.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final List<ChatMessage> messageList = GlobalManager.getInstance().queryMessageBySessionId((int) offset, limit);
                int pagerCount = (int) Math.ceil(messageCount * 1.0 / 10);
                getView().postHistoryMessages(messageList, pagerCount);
            }
        });
    }


    /**
     * Downloads a received file again, as ReceiverProxy does on arrival (the reload of a failed
     * video); the row hears of the result through the download callbacks.
     */
    public void downloadAgain(ChatMessage message) {
        FileApi.downloadFile(message, new ReceiverProxy.FileDownloadCallback(message));
    }


    /**
     * Sends the message as given, without the new time, state or id that sendMessage assigns, and
     * without appending it to the view.
     */
    public void forwardMessage(ChatMessage message) {
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(message));
    }

    /**
     * 提交满意度
     */
    public void submitRebootEvaluate(String fromUser, int evalCode, String comeQuestion, String content, String answerId, String unsatisfiedTag) {
        // The outcome is only logged; the view is not told of success or failure.
        GlobalManager.getInstance()
                .postRebootEvaluate(fromUser, evalCode, comeQuestion, content, answerId, unsatisfiedTag,
                        new NetworkCallback.StringRespBack() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Logger.getInstance().error(ChattingPresenter.class, "postRebootEvaluate Failure", e);
                            }

                            @Override
                            public void onSuccess(Call call, String resp) {
                                Logger.getInstance().info(ChattingPresenter.class, "postRebootEvaluate Success:" + resp);
                            }
                        });
    }


    /**
     * 打开满意度界面
     */
    public void openEvaluate(Context context) {
        if (AppUtil.checkNull(context)) {
            return;
        }
        EvaluateActivity.start(context);
    }
}
