/*
 * Connects the host app, the chat socket session and the video layer. Calls from the app, such as
 * connect, request an agent, send, finish or evaluate, are passed on to ChatSession, MessageSender
 * or ChatHttpApi. The get...ByReceiver and get...BySocket methods are entry points for incoming
 * events. Most of them post their work to the main executor, store messages through DBManager, and
 * notify either the single OnMessageListener or the list of softly held OnGlobalListeners. initApp
 * must run before anything that uses mAppContx, the video layer or the database, and init must
 * supply the user before handlers that read ChatSession.currentUser. Shared state lives in static
 * ChatConstant flags and in this class's fields: the reconnect guard, the extData payload and the
 * queue timer.
 */
package com.belnoro.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.belnoro.sdk.core.SdkCore;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatHttpApi;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.sdk.listener.NetworkCallback;
import com.belnoro.sdk.message.MessageSender;
import okhttp3.OkHttpClient;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.sdk.task.HttpUtils;
import com.belnoro.sdk.video.RingActivity;
import com.belnoro.sdk.video.WaitActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.listener.VideoListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton reached through getInstance; every caller shares the listeners, flags and
 * timer held here.
 */
public class GlobalManager {


    /**
     * Created lazily on the first getInstance call, with no locking around the null check.
     */
    private static GlobalManager INSTANCE;
    /**
     * Soft references keep the manager from holding listeners alive. A cleared reference returns
     * null from get(), and each dispatch loop skips it through AppUtil.checkNull. Such entries
     * stay in the list until removeGlobalListener drops them.
     */
    private List<SoftReference<OnGlobalListener>> globalListeners = new ArrayList<>();
    /**
     * Set by startChatBySocket when it starts a reconnect, and cleared by socketOpen after its
     * one-second pause. While it is true, startChatBySocket takes the reconnect branch even if the
     * session already reports OPEN, so the chat screen is opened by socketOpen instead.
     */
    private boolean sockeConnecting = false;
    /**
     * Both activity launch paths read this flag and skip starting the chat screen while it is
     * true, so they do not stack a second chat activity.
     */
    public static boolean ChatActivityIsRuning = false;
    /**
     * Attached to the chat activity intent as the commodity_key extra. setExtData ignores empty
     * input, so once set, this value cannot be cleared through that setter.
     */
    private String extData;
    /**
     * Set only by initApp; getHangupByReceiver uses it for the local broadcast, so it is null
     * until initApp runs.
     */
    private Context mAppContx;
    /**
     * Only one message listener is held, and adding another replaces it. When it is null, the
     * video start and hangup events fall back to the global listeners instead.
     */
    private OnMessageListener mListener;
    /**
     * Handle for the repeating queue task started by getStartQueueByReceiver; release and
     * establishment events cancel it.
     */
    private ScheduledFuture<?> timerQueue;

    /**
     * Registered with VideoManager in initApp; it turns video lifecycle callbacks into tagged text
     * messages to the agent side.
     */
    private VideoListener mVideoListener = new VideoListener() {

        @Override
        public void onVideoJoinSuccess() {
            super.onVideoJoinSuccess();
            Log.d("videomsg1", "joinSuccess");
            // A videostart notice is sent only when the flag allows it. The flag is then cleared,
            // so repeated join callbacks send nothing more until a call end or a release sets it
            // back to true.
            if (ChatConstant.isSendVideoStart) {
                MessageSender.sendText("开启视频", "videostart");
            }
            ChatConstant.isSendVideoStart = false;

        }

        @Override
        public void onVideoBackgroound() {
            super.onVideoBackgroound();
            if (!AppUtil.checkNull(ChatSession.currentUser)) {
                String key = ChatSession.currentUser.FromUserName + "_session_status_key";
                if (TextUtils.equals(key, "established")) {
                }
            }
        }

        @Override
        public void onVideoForeground() {
            super.onVideoForeground();
            if (TextUtils.equals(ChatConstant.SESSION_STATUS, "established")) {
            }
        }

        @Override
        public void onPoorCallQuality() {
            super.onPoorCallQuality();
            // Tells the agent side about poor call quality with a text tagged networkbad.
            MessageSender.sendText("客户网络较差，通话质量不佳", "networkbad");
        }

        @Override
        public void onVideoCallEnd() {
            super.onVideoCallEnd();
            // Runs two seconds later on the timer pool. It re-arms isSendVideoStart and sends a
            // hangup-tagged text. For a direct video session it also finishes the chat and clears
            // IS_DIRECT_VIDEO, so a later call end does not finish the chat again.
            PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    ChatConstant.isSendVideoStart = true;
                    Log.d("videomsg1", "windowclose");
                    MessageSender.sendText("客户挂断视频", "hangup");
                    if(ChatConstant.IS_DIRECT_VIDEO){
                        finishChat();
                        ChatConstant.IS_DIRECT_VIDEO = false;
                    }
                }
            }, 2, TimeUnit.SECONDS);

        }
    };

    /**
     * Per-screen callbacks, called on the main executor by the receiver methods below. onUpload
     * covers both progress and send failure, and onDownload covers both success and failure, so
     * the implementer must read the state from the message itself.
     */
    public interface OnMessageListener {

        void onDownload(ChatMessage message);

        void onSend(ChatMessage message);

        void onUpload(ChatMessage message);

        void onMessage(ChatMessage message);

        void onChatStart(boolean isStart);

        void onVideoEvent(String action);

        void onInputEvent(String contexts);

    }

    private GlobalManager() {
    }

    /**
     * App-level callbacks, dispatched to every live soft-referenced listener.
     * getQueueUpInfoBYReceiver and getStartQueueByReceiver call them on the caller's thread; the
     * other dispatchers use the main executor.
     */
    public interface OnGlobalListener {

        void onChatStart(String roomid);

        void onQueueUpInfo(int queueNum, long wait_time);

        void onQueueStart();

        void onVideoCallByAgent(String roomid);

        void onVideoStopByAgent();

        void onChatReleased();

        void onConnectOpen(String action);
    }

    public static GlobalManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalManager();
        }
        return INSTANCE;
    }

    /**
     * The order matters: App and SPUtils are set up before the video layer, the database and
     * SdkCore that come after them. The video listener is attached last, once VideoManager is
     * initialised.
     */
    public void initApp(Application application) {
        mAppContx = application;
        App.initApp(application);
        SPUtils.initSP();
        VideoManager.getInstance().initApp(application);
        DBManager.getInstance().initContext();
        SdkCore.getInstance().init();
        VideoManager.getInstance().addVideoListener(mVideoListener);
    }

    public void init(User user, boolean bReconnect, final Activity activity) {
        register(user, bReconnect, activity);
    }

    private void register(User user, boolean bReconnect, final Activity activity) {
        // The user is saved to ChatSession before the video layer is initialised with the same
        // user and reconnect flag.
        ChatSession.saveUser(user, bReconnect);
        VideoManager.getInstance().init(user, activity, bReconnect);
    }

    public void setTouser(String userName) {
        // A null or empty name becomes "", so ChatSession and VideoManager both receive a non-null
        // target.
        if (TextUtils.isEmpty(userName)) {
            userName = "";
        }
        ChatSession.setToUser(userName);
        VideoManager.getInstance().setTouser(userName);
    }

    public void requestAgentsList() {
        MessageSender.requestChat();
    }

    public void requestAgentsFail() {
        MessageSender.sendEndIdleAgents();
    }



    public void requestAgent(String agentid) {

        MessageSender.sendTextWithData(agentid);
    }

    /**
     * Returns the numeric code of the current ChatSession state, not the enum itself.
     */
    public int getSocketState() {
        return ChatSession.getState().getCode();
    }

    public void startConnect() {
        ChatSession.connect();
    }

    public void startChatBySocket() {
        // When the socket is OPEN and no reconnect is pending, this opens the chat screen at once.
        // Otherwise it marks a reconnect as pending and connects, and socketOpen opens the screen
        // once the socket comes up.
        if (ChatSession.getState().equals(ChatSession.State.OPEN) && !sockeConnecting) {
            //活着的直接跳转页面
            try {
                if (App.getAppCtx() != null) {
                    if (!ChatActivityIsRuning) {
                        // The activity is loaded by name, so this module has no compile-time
                        // reference to it. If the class is missing, the exception is caught and
                        // only printed.
                        Class chatActivity = Class.forName("com.belnoro.chat.ui.activity.ChattingResolvedActivity");
                        Intent intent = new Intent(App.getAppCtx(), chatActivity);
                        if (!AppUtil.checkNull(extData) && !AppUtil.isEmpty(extData)) {
                            intent.putExtra("commodity_key", extData);
                        }
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getAppCtx().startActivity(intent);
                        Log.e("skip", "跳转");
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            //断线的重连
            sockeConnecting = true;
            ChatSession.connect();
        }
    }

    public void setExtData(String extData) {
        // Null or empty input leaves the previous value in place.
        if (!TextUtils.isEmpty(extData)) {
            this.extData = extData;
        }
    }

    public String getExtData() {
        // Null is turned into "", so callers never get null back.
        if (TextUtils.isEmpty(extData)) {
            return "";
        }
        return extData;
    }

    public void getQueueUpInfo() {
        MessageSender.requestQueuePosition();
    }

    public void disConnect() {
        ChatSession.disconnect();
    }

    public User getUserInfo() {
        return ChatSession.currentUser;
    }

    private void requestAgentByAgentId(String agentid){
        MessageSender.sendFindAgent(agentid);
    }

    public void finishChat() {
        // Each call uses a new random UUID as the key for the complete-chat message.
        String key = UUID.randomUUID().toString();
        MessageSender.sendCompleteChat(key);
    }

    public void hangupVideo() {
        MessageSender.sendText("挂断视频", "hangup");
    }

    public void refuseVideo() {
        MessageSender.sendText("繁忙，无法接听", "refuse");
    }

    public void startRing(Context context) {
        RingActivity.start(context);
    }

    private void scanTransferToApp() {
        MessageSender.sendScan();
    }

    public void sendAssistMessage(String session_id) {
        MessageSender.sendCobrowseSessionId(session_id);
    }

    public void sendMessage(String content) {
        // The raw JSON is parsed into a ChatMessage and tagged with the conversation id stored
        // under "<FromUserName>_chatroom_key". It is then stored locally, and the original string,
        // not the tagged object, is sent. ChatSession.currentUser must already be set by init.
        ChatMessage message = JSON.parseObject(content, ChatMessage.class);
        message.conversationId = SPUtils.getString(ChatSession.currentUser.FromUserName + "_chatroom_key");
        DBManager.getInstance().insertOrUpdate(message);
        MessageSender.dispatch(content);
    }

    public void postEvalForAgent(final String toAgent, final HttpUtils.StringCallBack callBack) {
        // Uses the TenantId of the current user, so init must have run before this.
        ChatHttpApi.submitEvaluation(ChatSession.currentUser.TenantId, toAgent, callBack);
    }

    public void postEvaluateStars(String tenantId, String fromUser, String toUser, float stars, int evalCode, String satisfiedTag, NetworkCallback.StringRespBack callBack) {
        ChatHttpApi.submitStarEvaluation(tenantId, fromUser, toUser, stars, evalCode, satisfiedTag, callBack);
    }

    public void postRebootEvaluate(String fromUser, int evalCode, String comeQuestion, String content, String answerId, String unsatisfiedTag, NetworkCallback.StringRespBack callBack) {
        ChatHttpApi.submitRobotFeedback(fromUser, evalCode, comeQuestion, content, answerId, unsatisfiedTag, callBack);
    }

    /**
     * The listener loop and the activity launch run on the main executor. The calling thread
     * sleeps one second before it clears sockeConnecting, so for about that second
     * startChatBySocket still takes its reconnect branch.
     */
    public void socketOpen(final String chatTitle) {

        PoolThreads.getMainExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        OnGlobalListener listener = globalListeners.get(i).get();
                        if (!AppUtil.checkNull(listener)) {
                            listener.onConnectOpen(chatTitle);
                        }
                    }
                }
                if (App.getAppCtx() != null) {
                    if (!ChatActivityIsRuning) {
                        try{
                            Class chatActivity = Class.forName("com.belnoro.chat.ui.activity.ChattingResolvedActivity");
                            Intent intent = new Intent(App.getAppCtx(), chatActivity);
                            if (!AppUtil.checkNull(extData) && !AppUtil.isEmpty(extData)) {
                                intent.putExtra("commodity_key", extData);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getAppCtx().startActivity(intent);
                            Log.e("skip", "socketOpen跳转");
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sockeConnecting = false;
    }

    public InputStream getImageInputStream(String url) {
        try {
            // On an IOException the error is logged and null is returned, so callers must check
            // for null.
            return ChatHttpApi.fetchStream(url);
        } catch (IOException e) {
            Logger.getInstance().error(GlobalManager.class, "download execption", e);
            e.printStackTrace();
        }
        return null;
    }

    public void getBiztypeByTenantId(final String tenantid, final HttpUtils.StringCallBack back) {
        // If either argument is null, nothing is requested and the callback is never called.
        if (tenantid != null && back != null)

            ChatHttpApi.getIvrGroupList(tenantid, back);
    }

    public List<ChatMessage> queryMessageBySessionId(int offset, int limit) {
        // offset and limit are passed straight to DBManager's query for the current user's
        // messages.
        return DBManager.getInstance().queryMessageByFromuser(offset, limit);
    }

    public long queryMessageCountBySessionId() {
        return DBManager.getInstance().queryMessageCountByFromuser();
    }


    public void startVideo(Activity activity) {
        // If the session is established, the video call starts in ChatConstant.ROOM_ID. Otherwise
        // the waiting screen is shown, and the room id passed there is empty.
        if (TextUtils.equals(ChatConstant.SESSION_STATUS, "established")) {
            VideoManager.getInstance().startVideoCallWithUI(activity, ChatConstant.ROOM_ID);
        } else {
            startWait(activity, "");
        }
    }

    public void startWait(Activity activity, String roomid) {
        // Fails fast with an explicit exception. The roomid argument is not put into the intent.
        if (activity == null) {
            throw new NullPointerException("context is null");
        }
        Intent itWait = new Intent(activity, WaitActivity.class);
        activity.startActivity(itWait);
    }

    public void addGlobalListener(OnGlobalListener listener) {
        synchronized (this) {
            // SoftReference compares by identity, so a listener already added is found by its
            // referent and not added a second time.
            SoftReference<OnGlobalListener> reference = new SoftReference<>(listener);
            for (SoftReference<OnGlobalListener> added : globalListeners) {
                if (added.get() == listener) {
                    return;
                }
            }
            if (globalListeners != null && !globalListeners.contains(reference))
                globalListeners.add(reference);
        }
    }

    public void removeGlobalListener(OnGlobalListener listener) {
        synchronized (this) {
            // Every entry whose referent is the given listener is removed. Passing null therefore
            // also removes entries whose listeners have already been collected.
            if (globalListeners != null) {
                // the list holds soft references, so match on the referenced listener
                Iterator<SoftReference<OnGlobalListener>> iterator = globalListeners.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().get() == listener) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void addMessageListener(OnMessageListener listener) {
        // Replaces any earlier listener; only the latest one gets callbacks.
        this.mListener = listener;
    }

    public void removeMessageListener() {
        this.mListener = null;
    }

    public void register() {
        MessageSender.requestChat();

    }

    public void getUpProgressBySender(final ChatMessage message, final long current, final long total) {
        // The message is stored before onUpload is called, so a listener that reads the database
        // sees the updated record.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onUpload(message);
                }
            }
        });
    }

    public void getUpSendFailBySender(final ChatMessage message) {
        // A failed send is reported through onUpload as well; the stored message carries the state
        // that tells it apart from progress.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onUpload(message);
                }
            }
        });
    }

    public void getSendSuccessByReceiver(final ChatMessage message) {
        // Stores the acknowledged message, then reports it through onSend on the main executor.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onSend(message);
                }
            }
        });
    }

    public void getInputEventByReceiver(final String inputEvent) {
        // Nothing is stored here; the typing event goes only to the current message listener.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInputEvent(inputEvent);
                }
            }
        });
    }

    public void getReqestAgentlistSuccessByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void getReqestAgentListFailByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void getLeisureAgentByReceiver(String from_user_name) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public void getScanEventByReceiver() {
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
    }

    public void getEventReleasedByReceiver() {
        // On release: any active video call is stopped, isSendVideoStart is re-armed, and the
        // queue poll is cancelled. The per-user flag stored under FromUserName is set to false,
        // and then every global listener gets onChatReleased.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (VideoManager.getInstance().isOnTheLine()) {
                    VideoManager.getInstance().stopVideoCall();
                }
                ChatConstant.isSendVideoStart = true;
                if (timerQueue != null && !timerQueue.isCancelled()) {
                    timerQueue.cancel(true);
                }
                String key = ChatSession.currentUser.FromUserName;
                // The same preference key, the user's FromUserName, is also reset by the hangup
                // and refuse handlers.
                SPUtils.putBoolean(key, false);
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        OnGlobalListener listener = globalListeners.get(i).get();
                        if (!AppUtil.checkNull(listener)) {
                            listener.onChatReleased();
                        }
                    }
                }
            }
        });
    }

    public void getEventEstablishedByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The queue poll is cancelled before the chat-start callbacks, so queue updates
                // stop once an agent has picked up the chat.
                if (timerQueue != null && !timerQueue.isCancelled()) {
                    timerQueue.cancel(true);
                }
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        OnGlobalListener listener = globalListeners.get(i).get();
                        if (!AppUtil.checkNull(listener))
                            listener.onChatStart(ChatConstant.ROOM_ID);
                    }
                }
                // Global listeners get the room id, while the message listener only gets
                // onChatStart(true).
                if (mListener != null) {
                    mListener.onChatStart(true);
                }
            }
        });
    }

    public void getDownloadSuccessByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A successful download and a failed one, in the method below, both store the
                // message and both call onDownload.
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onDownload(message);
                }
            }
        });
    }

    public void getDownloadFailByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onDownload(message);
                }
            }
        });
    }

    public void getReceiverMessageByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Incoming messages are stored before the listener is told, so history queries
                // include them.
                DBManager.getInstance().insertOrUpdate(message);
                if (mListener != null) {
                    mListener.onMessage(message);
                }
            }
        });
    }

    public void getQueueUpInfoBYReceiver(int sort, long waitTime) {
        // Runs on the caller's thread, not the main executor, so listeners must be ready for the
        // thread the socket layer calls from.
        if (globalListeners != null && globalListeners.size() > 0) {
            for (int i = 0; i < globalListeners.size(); i++) {
                OnGlobalListener listener = globalListeners.get(i).get();
                if (!AppUtil.checkNull(listener))
                    listener.onQueueUpInfo(sort, waitTime);
            }
        }
    }

    public void getVideoStartByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag stops the join callback from sending its own videostart notice
                // for a call the agent started.
                ChatConstant.isSendVideoStart = false;
                // An open chat screen handles the call by itself. Without one, the global
                // listeners are told and the ring screen is started from the application context.
                if (mListener != null) {
                    mListener.onVideoEvent("videocall");
                } else {
                    if (globalListeners != null && globalListeners.size() > 0) {
                        for (int i = 0; i < globalListeners.size(); i++) {
                            OnGlobalListener listener = globalListeners.get(i).get();
                            if (!AppUtil.checkNull(listener)) {
                                listener.onVideoCallByAgent(ChatConstant.ROOM_ID);
                            }
                        }
                    }
                    startRing(App.getAppCtx());
                }
            }
        });
    }

    public void getHangupByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String key = ChatSession.currentUser.FromUserName;
                SPUtils.putBoolean(key, false);
                // A local ring-stop broadcast is sent first, so a ringing screen can close
                // whichever branch follows.
                Intent intent = new Intent();
                intent.setAction("com.action.ring.stop");
                LocalBroadcastManager.getInstance(mAppContx).sendBroadcast(intent);
                if (mListener != null) {
                    mListener.onVideoEvent("hangup");
                } else {
                    VideoManager.getInstance().stopVideoCall();
                    if (globalListeners != null && globalListeners.size() > 0) {
                        for (int i = 0; i < globalListeners.size(); i++) {
                            OnGlobalListener listener = globalListeners.get(i).get();
                            if (!AppUtil.checkNull(listener))
                                listener.onVideoStopByAgent();
                        }
                    }
                }
            }
        });
    }

    public void getRefuseByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String key = ChatSession.currentUser.FromUserName;
                SPUtils.putBoolean(key, false);
                if (mListener != null) {
                    mListener.onVideoEvent("refuse");
                } else {
                    Intent intent = new Intent("com.lc.rtc.event");
                    // sendBroadcastSync delivers to the local receivers before this call returns,
                    // still on the main executor.
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcastSync(intent);
                }
            }
        });
    }

    public void getStartQueueByReceiver() {
        // Listeners are notified on the caller's thread, and the repeating queue timer is armed
        // after them.
        if (globalListeners.size() > 0) {
            for (int i = 0; i < globalListeners.size(); i++) {
                OnGlobalListener listener = globalListeners.get(i).get();
                if (!AppUtil.checkNull(listener)) {
                    listener.onQueueStart();
                }
            }
        }
        // First run is immediate, then every three seconds. Each call cancels and replaces the
        // stored future. Release and establishment cancel the stored one.
        if (timerQueue != null && !timerQueue.isCancelled()) {
            timerQueue.cancel(true);
        }
        timerQueue = PoolThreads.getTimerSchedues().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    public void getLoginElseWhereBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public void getOpenBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The toast handlers below all post to the main executor and read strings from
                // App.getAppCtx(), so App must already be initialised.
                ToastUtils.getInsctance().show(App.getAppCtx().getString(R.string.sdk_net_connect_success));
            }
        });
    }

    public void getCloseBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInsctance().show(App.getAppCtx().getString(R.string.sdk_network_close_hint));
            }
        });
    }
    public OkHttpClient createOkhttpClient(){
        // Hands back the client that HttpUtils builds, so host code can use the same HTTP setup.
        return HttpUtils.createClient();
    }
    public void getCancelBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void getFailBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInsctance().show(App.getAppCtx().getString(R.string.chat_net_connect_exception_hint));
            }
        });
    }

    public void getReconnectBySocket() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInsctance().show(App.getAppCtx().getString(R.string.sdk_net_reconnect_hint));
            }
        });
    }

    public void getReconectTimeoutBySocket(){
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInsctance().show(App.getAppCtx().getString(R.string.sdk_net_reconnect_failure_hint));
            }
        });
    }

    /**
     * If the chat activity is declared in the manifest, this scans up to ten running tasks for one
     * whose base activity is that component. Since Android 5.0, getRunningTasks returns only the
     * caller's own tasks.
     */
    public boolean isExistChattingActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.belnoro.chat.ui.activity.ChattingResolvedActivity");
        ComponentName cn = intent.resolveActivity(context.getPackageManager());
        if (cn != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
            Iterator<ActivityManager.RunningTaskInfo> iterator = taskList.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningTaskInfo info = iterator.next();
                // Only the base activity is compared, so a chat screen stacked on top of another
                // activity in a task does not count.
                if (info.baseActivity.equals(cn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Version constants the host app can read to identify this SDK build.
     */
    public static class SDKINFO {
        public static final int SDK_VERSION_CODE = 1;
        public static final String SDK_VERSION_NAME = "2019.1.25-11:22";
    }



}
