package com.belnoro.chat.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.R;
import com.belnoro.chat.adapter.ChatAdapter;
import com.belnoro.chat.adapter.EmotionPagerAdapter;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.base.mvp.IPresenter;
import com.belnoro.chat.enity.BizTypeBean;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.ChatListener;
import com.belnoro.chat.listener.IChatMessage;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.presenter.ChattingPresenter;
import com.belnoro.chat.ui.helper.ChatMenuManager;
import com.belnoro.chat.ui.helper.LinkClickHandler;
import com.belnoro.chat.util.AudioRecorder;
import com.belnoro.chat.util.BitmapUtils;
import com.belnoro.chat.util.DurationFormat;
import com.belnoro.chat.util.EmojiInputHelper;
import com.belnoro.chat.util.EmotionMap;
import com.belnoro.chat.util.FileSizeUtils;
import com.belnoro.chat.util.NetworkUtils;
import com.belnoro.chat.util.RecordingPopup;
import com.belnoro.chat.util.VoicePlayer;
import com.belnoro.chat.widget.IndicatorView;
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;
import cn.dreamtobe.kpswitch.widget.KPSwitchRootLinearLayout;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.CheckPremissionUtil;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * As IChatMessage it receives outgoing messages through chatMessage; as OnItemClickListener it
 * receives every row action from ChatAdapter, such as taps, long presses, checkbox changes,
 * retries and robot-evaluation buttons.
 */
public class ChattingResolvedActivity extends BaseActivity implements View.OnClickListener, IChatMessage, OnItemClickListener {

    private Toolbar toolbar;

    private KPSwitchRootLinearLayout rootLayout;
    private RecyclerView chatList;
    private SwipeRefreshLayout refreshLayout;
    private EditText sendEditText;
    private KPSwitchPanelLinearLayout panelRoot;
    private TextView sendImgText;
    private TextView sendFileText;
    private TextView sendTakePicText;
    private TextView sendVideoText;
    private TextView sendVideoCallText;
    private TextView sendEndText;
    private AppCompatButton sendVoiceButton;
    private ImageView plusEmotionImage;
    private ImageView plusFunctionImage;
    private ImageView voiceTextSwitchImage;
    private View subPanelEmotion;
    private View subPanelFunction;
    private EmotionPagerAdapter emotionPagerAdapter;
    private ViewPager emotionViewPager;
    private IndicatorView indicatorView;

    private EmojiInputHelper emojiInputHelper;
    private AudioRecorder audioRecorder;
    private RecordingPopup recordingPopup;
    private TextView recordingTime;
    private ImageView recordingIcon;
    private TextView recordingText;
    private TextView sendTextView;
    private TextView deleteText;
    private TextView toolbarText;
    /**
     * Starts from the panel_height dimension in initData. initEmotion may raise it so three emoji
     * rows fit, and initPanels then applies the new value to panelRoot. That order holds because
     * initViews, which calls initEmotion, runs before initPanels.
     */
    private int panelHeight = 0;

    //chat adapter and data
    private ChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * The history page asked for by the next code 500. It starts at 1 and is advanced only in the
     * code 600 branch, after a non-empty page is shown.
     */
    private int currentPage = 1;
    /**
     * Overwritten by arg1 of each code 600 delivery, that is, by the pageCount passed to
     * postHistoryMessages.
     */
    private int historyPageCount = 2;

    /**
     * Shared selection. A long press sets it to the single pressed message for the menu's copy and
     * delete, multi-select fills it through onSelect, and the toolbar delete consumes it. Each
     * finished action clears it.
     */
    private List<ChatMessage> selectedMessages = new ArrayList<>();
    private ClipboardManager clipboardManager;
    /**
     * Reused for every result of the photo picker (request 233). It is cleared before each batch
     * is copied in.
     */
    private ArrayList<String> selectedPhotos;


    private ImageLoadManager imageLoadManager;
    private UiHandler uiHandler;
    private Activity activity;
    /**
     * Set by the field initializer at construction, unlike activity, which is set only in
     * initData.
     */
    private Context context = this;
    /**
     * Static, so one value is shared by every instance of the class. handleBack and onDestroy
     * reset it to false.
     */
    public static boolean deleteMode = false;

    private PopupWindow bizPopup;
    private List<BizTypeBean> bizTypes = new ArrayList<>();
    private String selectedBizId;
    /**
     * The span code looks up the two characters 刷新 in this text and makes them the refresh link,
     * so any new wording must keep that word.
     */
    private String noBizHint = "多谢您使用在线客服。系统现正繁忙，请点击刷新。谢谢！";
    private BizLoadedListener bizLoadedListener;
    /**
     * Set to true on the main executor when a load attempt ends, whether it succeeded or failed.
     * showBizDialog reads it to decide whether to fill the radio list at once or wait for
     * bizLoadedListener.
     */
    private boolean bizLoaded = false;
    /**
     * Set while a request is in flight so a second tap on the refresh link only shows a toast.
     */
    private boolean bizLoading = false;
    /**
     * dispatchTouchEvent drops every touch until this is true. Code 902 sets it 300 ms after the
     * first resume.
     */
    private boolean resumeReady = false;
    /**
     * Makes onResume ask for storage permission only once per activity instance.
     */
    private boolean storageAsked = false;

    /**
     * Read from the launch intent and passed to requestAgent when the user accepts a human agent.
     * It is null when startChat added no extra.
     */
    private String commodityKey;
    private HomeKeyReceiver homeKeyReceiver;

    /**
     * Only an Activity context starts the screen. For any other context, or for null, nothing
     * happens, and setExtData is not called either.
     */
    public static void startChat(Context from, String commodity_key) {
        if (from == null)
            return;
        if (from instanceof Activity) {
            Intent i = new Intent(from, ChattingResolvedActivity.class);
            // Every frame's UserData carries the order; setExtData ignores an empty one.
            GlobalManager.getInstance().setExtData(commodity_key);
            // The extra is added only for a non-null, non-empty key, so initData gets null back in
            // every other case.
            if (!AppUtil.checkNull(commodity_key) && !AppUtil.isEmpty(commodity_key)) {//触发转人工服务集
                i.putExtra("commodity_key", commodity_key);
            }
            from.startActivity(i);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Log.e("skip", "Activity 创建------");
        GlobalManager.ChatActivityIsRuning = true;
        activity = this;
        imageLoadManager = new ImageLoadManager(this);
        registerHomeKeyReceiver();
        // Paired with removeMessageListener in onDestroy. Incoming messages reach
        // handleIncomingMessage through this listener.
        GlobalManager.getInstance().addMessageListener(messageListener);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        selectedPhotos = new ArrayList<>();
        uiHandler = new UiHandler(this);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        panelHeight = (int) getResources().getDimension(R.dimen.panel_height);

        commodityKey = getIntent().getStringExtra("commodity_key");

        initViews();

        initPanels();

        bindListeners();

        // The business types are fetched up front only in a "normal" session. onResume separately
        // schedules the dialog that shows them.
        if (ChatConstant.SESSION_STATUS.equals("normal")) {
            loadBizTypes();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user", GlobalManager.getInstance().getUserInfo());
        outState.putInt("socketstate", GlobalManager.getInstance().getSocketState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        User saveUser = (User) savedInstanceState.getSerializable("user");
        GlobalManager.getInstance().init(saveUser,false,activity);
        GlobalManager.getInstance().startConnect();
    }

    @Override
    public IPresenter createPresenter() {
        return newChattingPresenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_multiple_sub_panel_chatting_resolved;
    }

    public ChattingPresenter newChattingPresenter() {
        return new ChattingPresenter();
    }

    /**
     * Wires every view, menu, recorder and text listener. It needs initViews to have run first,
     * because it dereferences chatAdapter, audioRecorder and the found views.
     */
    private void bindListeners() {

        // The toolbar arrow behaves like the back key in onBackPressed: it stops playback, then
        // handleBack either leaves multi-select or finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoicePlayer.getInstance().stop();
                handleBack();
            }
        });

        // Multi-select delete. The rows are removed from the database first, and the adapter and
        // selection change only if at least one row was deleted. With a result of 0 the screen
        // stays in delete mode and keeps the selection.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedMessages == null || selectedMessages.size() <= 0) {
                    ToastUtils.getInsctance().show(getString(R.string.chat_atleast_delete_one_item));
                    return;
                }

                int result = DBManager.getInstance().deleteAll(selectedMessages);
                if (result > 0) {
                    view.setVisibility(View.GONE);
                    deleteMode = false;
                    chatAdapter.removeMessages(selectedMessages);
                    selectedMessages.clear();
                    ToastUtils.getInsctance().show(getString(R.string.chat_items_delete_success));
                }
            }
        });

        // ChatMenuManager is a singleton, so this callback replaces any earlier one. onDestroy
        // releases the manager.
        ChatMenuManager.getInstance().setCallback(new ChatMenuManager.MenuCallback() {

            // Copies only element 0, which after a long press is the pressed message. The menu is
            // dismissed before the checks, so it closes even when nothing is selected.
            @Override
            public void onCopy() {

                ChatMenuManager.getInstance().dismiss();

                if (selectedMessages == null)
                    return;
                if (selectedMessages.size() == 0)
                    return;

                if (clipboardManager == null) {
                    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                }
                clipboardManager.setText(selectedMessages.get(0).getContent());
                selectedMessages.clear();
                Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDelete() {

                ChatMenuManager.getInstance().dismiss();

                if (selectedMessages == null || selectedMessages.size() <= 0) {
                    return;
                }

                int result = DBManager.getInstance().deleteAll(selectedMessages);
                if (result > 0) {
                    chatAdapter.removeMessage(selectedMessages.get(0));
                    selectedMessages.clear();
                    ToastUtils.getInsctance().show(getString(R.string.chat_delete_item_success));
                }
            }

            // Enters multi-select. The selection starts empty, the toolbar delete becomes visible,
            // and the adapter is switched with setAllChecked(true). handleBack undoes this with
            // setAllChecked(false).
            @Override
            public void onMultiSelect() {
                selectedMessages.clear();
                deleteText.setVisibility(View.VISIBLE);
                deleteMode = true;
                chatAdapter.setAllChecked(true);
                ChatMenuManager.getInstance().dismiss();
            }
        });

        sendImgText.setOnClickListener(this);
        sendFileText.setOnClickListener(this);
        sendTakePicText.setOnClickListener(this);
        sendVideoText.setOnClickListener(this);
        sendVideoCallText.setOnClickListener(this);
        sendEndText.setOnClickListener(this);
        voiceTextSwitchImage.setOnClickListener(this);

        GlobalManager.getInstance().addGlobalListener(chatListener);

        // Lifting a finger anywhere on the list closes the emoji or function panel and the
        // keyboard. Returning false leaves scrolling and item clicks to the list.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
                }
                return false;
            }
        });

        chatAdapter.addItemClickListener(this);

        // Pull-to-refresh reuses code 500, so it loads the older page at currentPage. The 600
        // reply turns the spinner off.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                uiHandler.sendEmptyMessage(500);
            }
        });

        // Returns true so the button keeps receiving MOVE, UP and CANCEL after DOWN.
        // handleVoiceTouch depends on that to show the popup and to send or cancel.
        sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleVoiceTouch(view, motionEvent);
                return true;
            }
        });

        emotionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Remembers the last page so the indicator is told both the old and the new position.
            int pageIndex = 0;

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageChanged(pageIndex, position);
                pageIndex = position;
            }
        });

        audioRecorder.setOnAudioStatusUpdateListener(new AudioRecorder.AudioStatusListener() {

            // Counts amplitude callbacks to animate the microphone drawable through levels 0 to
            // 13. For example, tick 15 gives level 1.
            int tick = 0;

            @Override
            public void onAmplitudeChanged(double amp, long duration) {

                recordingIcon.getDrawable().setLevel(tick % 14);
                recordingTime.setText(DurationFormat.format(duration));
                tick++;
            }

            @Override
            public void onRecordFinished(long duration, String path) {

                Toast toast = Toast.makeText(activity, "录音时间太短,录音至少1秒", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                if (duration < 1000) {  //小于1秒取消录音
                    toast.show();
                    return;
                } else if (duration > 59000) {
                    recordingText.setText("录音时长不能大于60s");
                    toast.setText("录音时间不能大于1分钟");
                    toast.show();

                    if (recordingPopup != null) {
                        recordingPopup.dismiss();
                        sendVoiceButton.setText(R.string.touch_to_say);
                        // The tag returns to "3", the idle state used by handleVoiceTouch, where
                        // "1" means release sends and "2" means release cancels.
                        sendVoiceButton.setTag("3");
                        sendVoiceButton.setVisibility(View.GONE);
                        sendVoiceButton.setVisibility(View.VISIBLE);
                    }
                }

                recordingTime.setText(DurationFormat.format(0));

                // The voice message carries the file path as content, the duration in voiceTime
                // and play state 356, and goes through chatMessage like typed text.
                ChatMessage message = new ChatMessage();
                message.setType(249);
                message.setContent(path);
                message.setVoiceTime(duration);
                message.voicePlayState = 356;
                chatMessage(message);
            }
        });

        sendEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Measured on trimmed text, so spaces alone keep the send button hidden and the
                // plus icon shown. The 500 limit also counts only the trimmed length.
                int length = charSequence.toString().trim().length();
                if (length > 0) {
                    if (sendTextView.getVisibility() == View.GONE) {
                        sendTextView.setVisibility(View.VISIBLE);
                        plusFunctionImage.setVisibility(View.GONE);
                    }
                } else {
                    if (sendTextView.getVisibility() == View.VISIBLE) {
                        sendTextView.setVisibility(View.GONE);
                        plusFunctionImage.setVisibility(View.VISIBLE);
                    }
                }
                if (length > 500) {
                    Toast.makeText(activity, "最多输入500字符", Toast.LENGTH_SHORT).show();
                    String content = charSequence.toString().substring(start, start + count);
                    // The inserted text is taken out where it went in, and the cursor stays there.
                    // With 498 characters, inserting 5 gives length 503 and content.length() 5, so
                    // the 498 typed before are kept.
                    CharSequence kept = TextUtils.concat(charSequence.subSequence(0, start),
                            charSequence.subSequence(start + count, charSequence.length()));
                    if (before == 0) {
                        if (length - content.length() <= 500) { // 手动输入
                            // setText re-enters this watcher with the shortened text. That call is
                            // at or under 500, so it only updates the send and plus visibility.
                            sendEditText.setText(kept);
                            sendEditText.setSelection(start);
                        }
                    } else {
                        // When a selection was replaced (before > 0), the paste is taken out and
                        // the rest of the text stays.
                        if (before <= 500) { //粘贴
                            sendEditText.setText(kept);
                            sendEditText.setSelection(start);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The text is sent untrimmed. The button is visible only while the trimmed text is
        // non-empty, and clearing the field afterwards lets the watcher swap the plus icon back
        // in.
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = new ChatMessage();
                message.setType(247);
                message.setContent(sendEditText.getText().toString());
                chatMessage(message);

                sendEditText.setText("");
            }
        });
    }

    /**
     * A back press first leaves multi-select. The activity finishes only when deleteMode is
     * already false.
     */
    private void handleBack() {
        if (deleteMode) {
            deleteMode = false;
            chatAdapter.setAllChecked(false);
            deleteText.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Sets up the keyboard and panel switching for the emoji and function sub-panels.
     */
    private void initPanels() {

        // The heights differ when initEmotion raised panelHeight, or when the dimension has a
        // fraction that the int cast dropped. In both cases the layout gets panelHeight.
        if (panelHeight != getResources().getDimension(R.dimen.panel_height)) {
            LinearLayout.LayoutParams paramPanel = (LinearLayout.LayoutParams) panelRoot.getLayoutParams();
            paramPanel.height = panelHeight;
            panelRoot.setLayoutParams(paramPanel);
        }

        panelRoot.setIgnoreRecommendHeight(true);

        // Each time the keyboard shows or hides, code 236 scrolls the list to its last row.
        KeyboardUtil.attach(this, panelRoot,
                new KeyboardUtil.OnKeyboardShowingListener() {
                    @Override
                    public void onKeyboardShowing(boolean isShowing) {
                        Log.e("ResolvedActivity", "onKeyboardShowing:" + isShowing);
                        Message message = Message.obtain();
                        message.what = 236;
                        message.arg1 = chatAdapter.getItemCount() - 1;
                        uiHandler.sendMessage(message);
                    }
                });

        //add touch listener for limit emoj.
        plusEmotionImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (!ChatConstant.SESSION_STATUS.equals("established")) {
                        ToastUtils.getInsctance().show("机器人会话阶段，不支持表情发送.");
                        return true;
                    }
                }
                return false;
            }
        });

        plusFunctionImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                motionEvent.getAction();
                return false;
            }
        });


        // The helper toggles each sub-panel from its trigger view and calls back on every switch.
        // The callback scrolls to the last row (0 when the list is empty) and, for both triggers,
        // leaves voice mode and focuses the edit text.
        KPSwitchConflictUtil.attach(panelRoot, sendEditText,
                new KPSwitchConflictUtil.SwitchClickListener() {
                    @Override
                    public void onClickSwitch(View view, boolean switchToPanel) {
                        int id = view.getId();
                        int lastViewPosition = chatAdapter.getItemCount() > 0 ? chatAdapter.getItemCount() - 1 : 0;
                        layoutManager.scrollToPosition(lastViewPosition);
                        if (id == R.id.plus_emotion_iv || id == R.id.plus_function_iv) {
                            sendVoiceButton.setVisibility(View.GONE);
                            voiceTextSwitchImage.setImageResource(R.mipmap.chat_icon_voice);
                            sendEditText.setVisibility(View.VISIBLE);
                            sendEditText.setFocusable(true);
                            sendEditText.setFocusableInTouchMode(true);
                            sendEditText.requestFocus();
                        }
                        // Voice mode may have hidden the send button, so the emoji trigger
                        // rebuilds the send and plus pair from the current trimmed text.
                        if (id == R.id.plus_emotion_iv) {
                            if (AppUtil.isEmpty(sendEditText.getText().toString().trim())) {
                                sendTextView.setVisibility(View.GONE);
                                plusFunctionImage.setVisibility(View.VISIBLE);
                            } else {
                                sendTextView.setVisibility(View.VISIBLE);
                                plusFunctionImage.setVisibility(View.GONE);
                            }
                        }
                    }
                },
                new KPSwitchConflictUtil.SubPanelAndTrigger(subPanelEmotion, plusEmotionImage),
                new KPSwitchConflictUtil.SubPanelAndTrigger(subPanelFunction, plusFunctionImage));
    }

    /**
     * Finds the views, then builds the menu, recorder, recording popup, adapter and emoji pages in
     * that order. initAdapter needs the imageLoadManager from initData, and initEmotion needs
     * sendEditText and indicatorView found here.
     */
    private void initViews() {

        rootLayout = findViewById(R.id.rootView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findViewById(R.id.rootView).setFitsSystemWindows(true);
        }

        toolbar = findViewById(R.id.chat_title_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        Drawable backIcon = getResources().getDrawable(R.mipmap.chat_back);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chatList = findViewById(R.id.chat_list);
        refreshLayout = findViewById(R.id.refresh_layout);
        sendEditText = findViewById(R.id.send_edt);
        panelRoot = findViewById(R.id.panel_root);
        sendImgText = findViewById(R.id.send_img_tv);
        sendFileText = findViewById(R.id.send_file_tv);
        sendTakePicText = findViewById(R.id.send_takepic_tv);
        sendVideoText = findViewById(R.id.send_video_tv);
        sendVideoCallText = findViewById(R.id.send_video_call_tv);
        sendEndText = findViewById(R.id.send_end_tv);
        plusEmotionImage = findViewById(R.id.plus_emotion_iv);
        sendVoiceButton = findViewById(R.id.send_voice_btn);
        plusFunctionImage = findViewById(R.id.plus_function_iv);
        voiceTextSwitchImage = findViewById(R.id.voice_text_switch_iv);
        subPanelEmotion = panelRoot.findViewById(R.id.sub_panel_emotion);
        subPanelFunction = panelRoot.findViewById(R.id.sub_panel_function);
        emotionViewPager = findViewById(R.id.fragment_chat_vp);
        indicatorView = findViewById(R.id.fragment_chat_group);
        sendTextView = findViewById(R.id.plus_send_text_tv);
        deleteText = findViewById(R.id.chat_tool_bar_del_tv);
        toolbarText = findViewById(R.id.chat_toot_bar_tv);

        // Needs the activity field, which initData sets before calling initViews.
        ChatMenuManager.getInstance().init(activity);

        audioRecorder = new AudioRecorder();

        initRecordingPopup();

        initAdapter();

        initEmotion();
    }

    /**
     * The popup is built once and reused for every recording. Its dismiss listener re-enables the
     * three controls that ACTION_DOWN in handleVoiceTouch disables.
     */
    private void initRecordingPopup() {
        View rootView = View.inflate(activity, R.layout.chat_dialog_layout_microphone, null);
        recordingPopup = new RecordingPopup(activity, rootView);
        recordingPopup.setListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                plusFunctionImage.setEnabled(true);
                plusEmotionImage.setEnabled(true);
                voiceTextSwitchImage.setEnabled(true);
            }
        });
        recordingIcon = rootView.findViewById(R.id.iv_recording_icon);
        recordingTime = rootView.findViewById(R.id.tv_recording_time);
        recordingText = rootView.findViewById(R.id.tv_recording_text);
    }

    /**
     * VoicePlayer is given this adapter, so playback state can be shown on the rows.
     */
    private void initAdapter() {

        chatAdapter = new ChatAdapter(this, imageLoadManager);

        VoicePlayer.getInstance().setAdapter(chatAdapter);

        layoutManager = new LinearLayoutManager(this);
        chatList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(chatAdapter);


        //request default message
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                uiHandler.sendEmptyMessage(500);
            }
        });
    }

    /**
     * Builds the emoji pager. It sizes cells for 7 columns and 3 rows, raises panelHeight if the
     * pager would not fit, and cuts the emoji keys into pages.
     */
    private void initEmotion() {

        emojiInputHelper = EmojiInputHelper.getInstance(this);
        emojiInputHelper.setInputEditText(sendEditText);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        assert wm != null;
        wm.getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int contentPadding = DisplayUtil.dip2px(this, 12);
        // Cell size is the screen width minus 8 paddings, divided among 7 columns. On a 1080 px
        // screen where 12 dp is 36 px this gives (1080 - 288) / 7 = 113, and the grid height is
        // 113 * 3 + 36 * 6 = 555.
        int itemSize = (screenWidth - contentPadding * 8) / 7;
        int itemContainerHeight = itemSize * 3 + contentPadding * 6;
        int indicatorHeight = DisplayUtil.dp2px(this, 10);

        List<GridView> grids = new ArrayList<>();
        List<String> names = new ArrayList<>();

        int howManyHeight = indicatorHeight + DisplayUtil.dp2px(this, 4) + itemContainerHeight;
        // The needed height is the indicator plus 4 dp plus the grid. With a 30 px indicator and
        // 12 px gap that is 597 in the example above, so a smaller panelHeight becomes 622.
        if (panelHeight < howManyHeight) {
            panelHeight = howManyHeight + 25;
        }

        for (String key : EmotionMap.emotionResIds.keySet()) {

            names.add(key);
            // Each page gets 23 emoji names, and a shorter last page holds the remainder. For
            // example, 50 keys give pages of 23, 23 and 4, and the indicator is told there are 3
            // pages.
            if (names.size() == 23) {

                GridView gridView = createEmotionGrid(names, screenWidth, contentPadding, itemSize, itemContainerHeight);
                grids.add(gridView);
                names = new ArrayList<>();
            }
        }


        if (names.size() > 0) {

            GridView gridView = createEmotionGrid(names, screenWidth, contentPadding, itemSize, itemContainerHeight);
            grids.add(gridView);
        }

        indicatorView.setPageCount(grids.size());

        emotionPagerAdapter = new EmotionPagerAdapter(grids);
        emotionViewPager.setAdapter(emotionPagerAdapter);
    }


    /**
     * Acts only on key-up. Back while the panel is not GONE closes the panel and keyboard and
     * consumes the event, so onBackPressed does not run for that press.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && panelRoot.getVisibility() != View.GONE) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onBackPressed() {
        VoicePlayer.getInstance().stop();
        handleBack();
    }


    /**
     * Each id is checked in turn. The permission-gated actions go through runWithPermissions with
     * a request code that also comes back in onRequestPermissionsResult. While a video call is on
     * the line, voice input, taking a photo and recording video only show a notice.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.voice_text_switch_iv) {
            if (VideoManager.getInstance().isOnTheLine()) {
                ToastUtils.getInsctance().show(getString(R.string.chat_calling_hint));
                return;
            }
            // On that single device model, voice input is toggled without the permission check.
            if ("OPPO R9s".equalsIgnoreCase(Build.MODEL)) {
                toggleVoiceInput();
            } else {
                runWithPermissions(919, true, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (id == R.id.send_img_tv) {
            runWithPermissions(311, true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (id == R.id.send_file_tv) {
            runWithPermissions(657, true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (id == R.id.send_takepic_tv) {
            if (VideoManager.getInstance().isOnTheLine()) {
                ToastUtils.getInsctance().show(getString(R.string.chat_calling_hint));
                return;
            }
            runWithPermissions(717, true, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }

        if (id == R.id.send_video_tv) {
            if (VideoManager.getInstance().isOnTheLine()) {
                ToastUtils.getInsctance().show(getString(R.string.chat_calling_hint));
                return;
            }
            runWithPermissions(219, true, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        }

        if (id == R.id.send_video_call_tv) {
            runWithPermissions(671, true, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }

        if (id == R.id.send_end_tv) {
            GlobalManager.getInstance().finishChat();
        }
    }

    /**
     * Switches between voice and text input. Entering voice mode needs an "established" session,
     * hides the edit text and send button, and closes the panel and keyboard. Leaving it reopens
     * the keyboard and restores the send or plus icon from the current trimmed text.
     */
    private void toggleVoiceInput() {
        if (sendVoiceButton.getVisibility() == View.GONE) {

            if (!ChatConstant.SESSION_STATUS.equals("established")) {
                ToastUtils.getInsctance().show(getString(R.string.chat_reboot_conference_hint));
                return;
            }

            voiceTextSwitchImage.setImageResource(R.mipmap.chat_icon_keybroad);
            sendVoiceButton.setVisibility(View.VISIBLE);
            sendEditText.setVisibility(View.GONE);
            plusFunctionImage.setVisibility(View.VISIBLE);
            sendTextView.setVisibility(View.GONE);
            KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
        } else {
            voiceTextSwitchImage.setImageResource(R.mipmap.chat_icon_voice);
            sendVoiceButton.setVisibility(View.GONE);
            sendEditText.setVisibility(View.VISIBLE);
            KPSwitchConflictUtil.showKeyboard(panelRoot, sendEditText);
            if(!TextUtils.isEmpty(sendEditText.getText().toString().trim())){
                sendTextView.setVisibility(View.VISIBLE);
                plusFunctionImage.setVisibility(View.GONE);
            }else{
                plusFunctionImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void chatMessage(ChatMessage msg) {
        ((ChattingPresenter) getPresenter()).sendMessage(msg);
    }

    /**
     * Takes the same path as a message arriving through messageListener.
     */
    public void onNewMessage(ChatMessage cmessage) {
        handleIncomingMessage(cmessage);
    }

    /**
     * Can be called from any thread. The list and page count travel to UiHandler as code 600, with
     * the page count in arg1.
     */
    public void postHistoryMessages(List<ChatMessage> historyMessages, int pageCount) {
        Message message = Message.obtain();
        message.obj = historyMessages;
        message.what = 600;
        message.arg1 = pageCount;
        uiHandler.sendMessage(message);
    }

    @Override
    public void onImageClick(View view, int position, ChatMessage message) {
        LinkClickHandler.getInstance().openImage(this, message);
    }

    /**
     * Sets state 199 and redraws the row before the presenter forwards the message again.
     * onVideoReload sets the same state before its download.
     */
    @Override
    public void onFailClick(int position, ChatMessage message) {
        message.setMsgState(199);
        chatAdapter.notifyItemChanged(position, message);
        ((ChattingPresenter) getPresenter()).forwardMessage(message);
    }

    @Override
    public void onVideoClick(int position, ChatMessage message) {
        LinkClickHandler.getInstance().openVideo(this, message);
    }

    @Override
    public void onVideoReload(int position, ChatMessage message) {
        message.setMsgState(199);
        chatAdapter.updateMessage(message);
        ((ChattingPresenter) getPresenter()).downloadAgain(message);
    }

    @Override
    public void onLocationClick(int position, ChatMessage message) {

    }

    /**
     * Sends index as the verdict with 0 in the slot before it. Only the log sees the result; the
     * card is not changed.
     */
    @Override
    public void onSubmitSatisfaction(ChatMessage message, int index, int state) {
        // The card gives the verdict alone (0 satisfied, 1 so-so, 2 not satisfied), no stars.
        User user = GlobalManager.getInstance().getUserInfo();
        GlobalManager.getInstance().postEvaluateStars(user.TenantId, user.FromUserName, ChatConstant.AGENT_ID, 0, index,
                ChatConstant.ROOM_ID, new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(ChattingResolvedActivity.class, "postEvaluateStars Failure", e);
                    }

                    @Override
                    public void onSuccess(Call call, String resp) {
                        Logger.getInstance().info(ChattingResolvedActivity.class, "postEvaluateStars Success:" + resp);
                    }
                });
    }

    /**
     * Opens the message content as a link in LinkWebActivity, together with the message id.
     */
    @Override
    public void onWeblinkClick(int postion, ChatMessage message) {
        String content = message.getContent();
        Intent intent = new Intent(this, LinkWebActivity.class);
        intent.putExtra("link", content);
        intent.putExtra("MsgId", message.getMsgId());
        startActivity(intent);
    }

    /**
     * Sends the chosen answer as a new type 247 text message, the type the send button uses.
     */
    @Override
    public void onMoreAnswerClick(String content) {
        ChatMessage message = new ChatMessage();
        message.setContent(content);
        message.setType(247);
        ((ChattingPresenter) getPresenter()).sendMessage(message);
    }

    /**
     * The document preview opens only when the network is available; otherwise a notice is shown.
     */
    @Override
    public void onDocPreviewClick(ChatMessage message) {
        boolean online = NetworkUtils.isNetworkAvailable(activity);
        if (online) {
            Intent intent = new Intent();
            intent.putExtra("office", message.getContent());
            intent.setClass(this, OfficePreviewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.chat_alpha_in, 0);
        } else {
            ToastUtils.getInsctance().show(getString(R.string.chat_no_internet_hint));
        }
    }

    /**
     * Code 200 appends the message in UiHandler and then scrolls to the new last row.
     */
    public void postAppendMessage(ChatMessage message) {
        Message m = Message.obtain();
        m.obj = message;
        m.what = 200;
        uiHandler.sendMessage(m);
    }

    /**
     * Ignored while a recording is in progress. The selection is reduced to the pressed message
     * for the menu's copy and delete. adaptForm is 1 when the row is at or above the first fully
     * visible one, and 2 when no row is fully visible (both positions -1). For example, with first
     * 5 and last 9, position 4 gives 1 and position 7 gives 0.
     */
    @Override
    public void onLongClick(ChatMessage message, View view, int position) {

        if (recordingPopup != null && recordingPopup.isShowing()) {
            return;
        }

        if (selectedMessages != null) {
            selectedMessages.clear();
        }

        if (!selectedMessages.contains(message)) {
            selectedMessages.add(message);
        }

        int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        int adaptForm = 0;

        if (position <= firstItemPosition) {
            adaptForm = 1;
        }

        if (firstItemPosition == lastItemPosition && lastItemPosition == -1) {
            //没有item
            adaptForm = 2;
        }

        if (view instanceof TextView) {
            ChatMenuManager.getInstance().show(view, true, context, adaptForm);
        } else {
            ChatMenuManager.getInstance().show(view, false, context, adaptForm);
        }
    }

    /**
     * Keeps selectedMessages in step with the checkbox without adding duplicates, and then always
     * passes the new state to the adapter.
     */
    @Override
    public void onSelect(ChatMessage message, boolean selected, int position) {
        if (selectedMessages == null)
            return;
        if (!selectedMessages.contains(message) && selected) { //如果没有该消息则添加
            selectedMessages.add(message);
        } else {
            if (selectedMessages.contains(message) && !selected) {
                selectedMessages.remove(message);
            }
        }
        chatAdapter.setMessageDelete(message, position, selected);
    }

    /**
     * Saves the evaluation to the database. If userdata is present, it submits 2 for accept or 3
     * for refuse with docid and search_id parsed from it. On a refusal it also builds a local type
     * 358 card labelled "zrg" with a random id, inserted with code 612 directly after the
     * evaluated row and scrolled into view. The card goes only into the list, not to the
     * presenter.
     */
    @Override
    public void onRebootEvl(ChatMessage message, boolean acceptZrg, int position) {

        DBManager.getInstance().updateEvaluateStateOfReboot(message);

        if (!AppUtil.checkNull(message.userdata) && !AppUtil.isEmpty(message.userdata)) {
            JSONObject obj = JSONObject.parseObject(message.userdata);
            String docid = obj.getString("docid");
            String searchId = obj.getString("search_id");
            ((ChattingPresenter) getPresenter()).submitRebootEvaluate(docid, acceptZrg ? 2 : 3, searchId, "", "", "");
        }

        if (!acceptZrg) {
            //直接创建一条自定义消息
            ChatMessage dMessage = new ChatMessage();
            dMessage.setToUserName("小海");
            dMessage.setMsgType("text");
            dMessage.setContent("您可以点击一下按钮进入人工服务");
            dMessage.setType(358);
            dMessage.setMsgState(200);
            dMessage.isSilentAgent = ChatConstant.IS_SILENT_AGENT;
            dMessage.silentRole = ChatConstant.SILENT_ROLE;
            dMessage.isShowSystemMessage = false;
            dMessage.MsgId = UUID.randomUUID().toString();
            dMessage.label = "zrg";

            Message m = Message.obtain();
            m.what = 612;
            m.obj = dMessage;
            m.arg1 = position + 1;
            uiHandler.sendMessage(m);
        }
    }

    /**
     * Asks for a human agent with the commodity key the screen was launched with.
     */
    @Override
    public void onRebootZrg(ChatMessage message, int position) {
        GlobalManager.getInstance().requestAgent(commodityKey);
    }

    @Override
    public void onRebootRelateQuestionClick(String content) {
        ChatMessage message = new ChatMessage();
        message.setType(247);
        message.setContent(content);
        chatMessage(message);
    }

    /**
     * In a "normal" session with no business chosen and no picker showing, each resume schedules
     * the picker with code 901 200 ms later, so it keeps coming back until a choice is confirmed.
     * The first resume unlocks touches through code 902 300 ms later.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ChatConstant.SESSION_STATUS.equals("normal")) {
            if (TextUtils.isEmpty(selectedBizId) && !(bizPopup != null && bizPopup.isShowing())) {
                if (uiHandler != null) {
                    Message message = new Message();
                    message.what = 901;
                    uiHandler.sendMessageDelayed(message, 200);
                }
            }
        }

        if (!resumeReady) {
            if (uiHandler != null) {
                Message message = new Message();
                message.what = 902;
                uiHandler.sendMessageDelayed(message, 300);
            } else {
                resumeReady = true;
            }
        }
        // Storage permission is requested once, on a resume while it is missing; a refusal opens
        // the settings, and coming back from them does not ask again.
        if (!storageAsked && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request, so the resume that follows the system dialog
            // does not ask again.
            storageAsked = true;
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 440);
        }
    }

    //页面从前台转为后台会触发onPause方法
    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the screen leaves the foreground. HomeKeyReceiver also stops it
        // on a home press.
        VoicePlayer.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterHomeKeyReceiver();

        GlobalManager.getInstance().removeGlobalListener(chatListener);
        chatListener = null;
        GlobalManager.getInstance().removeMessageListener();
        GlobalManager.ChatActivityIsRuning = false;
        deleteMode = false;
        selectedMessages.clear();
        ChatMenuManager.getInstance().release();
    }

    /**
     * GlobalManager's channel for message and session events. New messages are appended through
     * handleIncomingMessage. Send, download and upload progress update the existing row in place.
     */
    private GlobalManager.OnMessageListener messageListener = new GlobalManager.OnMessageListener() {
        @Override
        public void onMessage(ChatMessage message) {
            handleIncomingMessage(message);
        }

        @Override
        public void onSend(ChatMessage message) {
            chatAdapter.updateMessage(message);
        }

        @Override
        public void onDownload(ChatMessage message) {
            chatAdapter.updateMessage(message);
        }

        @Override
        public void onUpload(ChatMessage message) {
            chatAdapter.updateMessage(message);
        }

        @Override
        public void onChatStart(boolean sucess) {
            // Stores the start result under the user's FromUserName as the key.
            SPUtils.putBoolean(GlobalManager.getInstance().getUserInfo().getFromUserName(), sucess);
        }

        @Override
        public void onVideoEvent(String event) {

            // Three video events are handled: an incoming call starts the ring, a refusal is
            // broadcast synchronously as com.lc.rtc.event, and a hang-up stops the call.
            if ("videocall".equals(event)) {
                //视频振铃
                GlobalManager.getInstance().startRing(activity);
            }

            if ("refuse".equals(event)) {
                //会议拒绝
                Intent intent = new Intent("com.lc.rtc.event");
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcastSync(intent);
            }

            if ("hangup".equals(event)) {
                VideoManager.getInstance().stopVideoCall();
            }
        }

        @Override
        public void onInputEvent(String event) {
            // Switches the toolbar title while the other side is typing, and back when they stop.
            // Any other event leaves it as it is.
            if (event.equals("EventInputStart")) {
                toolbarText.setText("对方正在输入中...");
            } else if (event.equals("EventInputEnd")) {
                toolbarText.setText("正在咨询");
            }
        }
    };

    /**
     * Handles four request codes: 233 for picked photos, 234 for a picked document, and 300 and
     * 400 for a captured photo or video, which report success as result code 200. The early
     * returns skip the super call at the end, while the breaks reach it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 233:
                // Reset before the result check, so a cancelled picker can be opened again.
                LinkClickHandler.pickerOpened = false;

                if (resultCode == Activity.RESULT_OK && data != null) {
                    selectedPhotos.clear();
                    ArrayList<String> result = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    selectedPhotos.addAll(result);

                    if (selectedPhotos == null || selectedPhotos.size() == 0) {
                        return;
                    }

                    // Each picked path is checked on its own. A missing file shows a notice, an
                    // invalid image is skipped silently, and the rest are sent one by one as type
                    // 248 messages.
                    for (int i = 0; i < selectedPhotos.size(); i++) {

                        File file = new File(selectedPhotos.get(i));
                        if (!file.exists()) {
                            ToastUtils.getInsctance().show(getString(R.string.select_file_is_not_exit));

                        } else {  //文件存在

                            if (BitmapUtils.isInvalidImage(selectedPhotos.get(i))) {
                                continue;
                            }

                            //发送图片
                            ChatMessage message = new ChatMessage();
                            message.setContent(selectedPhotos.get(i));
                            message.setType(248);
                            chatMessage(message);
                        }
                    }
                }
                break;
            case 234:
                if (resultCode == RESULT_OK && data != null) {
                    // Only the first picked document is used. A null path, an unsupported format
                    // or a file too large to upload ends the case without sending.
                    ArrayList<String> docPath = data.getStringArrayListExtra("SELECTED_DOCS");

                    if (docPath == null || docPath.size() == 0) {
                        return;
                    }

                    if (AppUtil.checkNull(docPath.get(0)))
                        break;

                    //判断格式是否支持
                    if (!DurationFormat.isSupportedFile(docPath.get(0))) {
                        ToastUtils.getInsctance().show(getString(R.string.chat_no_support_file_hint));
                        break;
                    }

                    //判断文件大小
                    if (FileSizeUtils.isLargeFileForUpload(docPath.get(0))) {
                        ToastUtils.getInsctance().show(getString(R.string.chat_un_arrow_file));
                        break;
                    }

                    //正常条件下构造发送消息
                    ChatMessage msg = new ChatMessage();
                    msg.setContent(docPath.get(0));
                    msg.setType(252);
                    chatMessage(msg);
                }
                break;
            case 300://发送图片
                if (resultCode == 200) {
                    String path = data.getStringExtra("path");

                    //判断文件大小
                    if (FileSizeUtils.isLargeFileForSend(path)) {
                        ToastUtils.getInsctance().show("图片不能大于2M");
                        return;
                    }
                    ChatMessage message = new ChatMessage();
                    message.setContent(path);
                    message.setType(248);
                    chatMessage(message);
                }
                break;
            case 400:
                if (resultCode == 200) {
                    String path = data.getStringExtra("path");
                    // Videos are checked against the upload limit, the same one documents use; the
                    // notice names 10M.
                    if (FileSizeUtils.isLargeFileForUpload(path)) {
                        ToastUtils.getInsctance().show("视频不能大于10M");
                        return;
                    }
                    ChatMessage message = new ChatMessage();
                    message.setType(250);
                    message.setContent(path);
                    chatMessage(message);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The message is appended first. A "satisfaction" message type also makes the presenter open
     * the evaluation.
     */
    private void handleIncomingMessage(ChatMessage message) {
        postAppendMessage(message);
        if ("satisfaction".equals(message.MsgType)) {
            ((ChattingPresenter) getPresenter()).openEvaluate(context);
        }
    }

    /**
     * Keeps one queue card in the list. The first queue update appends a card with a new id (code
     * 200), later updates replace it in place under the same id (code 300), and the chat start
     * removes it (code 400) and clears the id, so the next queue gets a new card.
     */
    private ChatListener chatListener = new ChatListener() {

        String msgId = null;

        @Override
        public void onQueueUpInfo(int rank, long estimatedWaitTime) {
            super.onQueueUpInfo(rank, estimatedWaitTime);
            if (uiHandler != null) {
                ChatMessage message = new ChatMessage();
                message.setType(356);
                // The wait arrives in milliseconds and is shown in whole seconds. For example,
                // 95400 becomes "95".
                message.setContent(String.valueOf(estimatedWaitTime / 1000));
                Message m = Message.obtain();
                m.obj = message;
                if (msgId == null) {
                    msgId = UUID.randomUUID().toString();
                    message.setMsgId(msgId);
                    message.setCreateTime(System.currentTimeMillis());
                    m.what = 200; //append msg;
                } else {
                    message.setMsgId(msgId);
                    m.what = 300; //update msg;
                    message.setCreateTime(System.currentTimeMillis());
                }
                uiHandler.sendMessage(m);
            }
        }

        @Override
        public void onChatStart(String socketId) {
            if (uiHandler != null) {
                //remove msg;
                ChatMessage message = new ChatMessage();
                message.setMsgId(msgId);
                message.setCreateTime(System.currentTimeMillis());
                Message m = Message.obtain();
                m.what = 400;
                m.obj = message;
                uiHandler.sendMessage(m);
                msgId = null;
            }
        }
    };

    String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Runs the action for a request code once every listed permission is granted: 311 picks a
     * photo, 717 takes one, 657 picks a file, 219 records video, 919 toggles voice input and 671
     * starts a video call. If one is missing, the first try asks for it. The second try, called
     * from onRequestPermissionsResult with fromCheck false, opens the app settings instead. For
     * example, a photo tap with storage refused goes 311, request, denial, then settings.
     */
    private void runWithPermissions(int requestCode, boolean fromCheck, String... permission) {
        if (hasPermissions(permission)) {
            if (requestCode == 311) {
                LinkClickHandler.getInstance().pickPhoto(activity);
            } else if (requestCode == 717) {
                LinkClickHandler.getInstance().takePhoto(activity);
            } else if (requestCode == 657) {
                LinkClickHandler.getInstance().pickFile(activity);
            } else if (requestCode == 219) {
                LinkClickHandler.getInstance().recordVideo(activity);
            } else if (requestCode == 919) {
                toggleVoiceInput();
            } else if (requestCode == 671) {
                GlobalManager.getInstance().startVideo(activity);
            }
        } else {
            if (fromCheck) {
                CheckPremissionUtil.requestPermissions(this, Arrays.asList(permission),requestCode);
            } else {
                Toast.makeText(this, "需要开启权限才能使用此功能", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }
    }

    /**
     * onStartCheck is treated as returning the permissions that are still missing, so a null or
     * empty list counts as all granted.
     */
    private boolean hasPermissions(String... permissions) {
        ArrayList<String> permissionList = CheckPremissionUtil.onStartCheck(Arrays.asList(permissions), this);
        return permissionList == null || permissionList.size() <= 0;
    }

    /**
     * Drives recording from the button's touch stream. The tag "1" means release sends, "2" means
     * release cancels and "3" means idle. DOWN needs an "established" session, disables the other
     * inputs, shows the popup and starts recording. MOVE is ignored unless the popup is showing.
     */
    private void handleVoiceTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!ChatConstant.SESSION_STATUS.equals("established")) {
                    ToastUtils.getInsctance().show(getString(R.string.chat_reboot_conference_hint));
                    return;
                }
                plusFunctionImage.setEnabled(false);
                plusEmotionImage.setEnabled(false);
                voiceTextSwitchImage.setEnabled(false);
                recordingPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                sendVoiceButton.setText(R.string.Loosen_the_end);
                recordingText.setText(R.string.cancel_send);
                sendVoiceButton.setTag("1");
                audioRecorder.startRecord(getApplicationContext());
                break;
            case MotionEvent.ACTION_MOVE:
                if (recordingPopup != null && !recordingPopup.isShowing())
                    break;
                // Crossing the area boundary while moving switches between send-on-release and
                // cancel-on-release, and updates both the button text and the popup text.
                if (isOutOfVoiceArea(eventX, eventY)) {
                    sendVoiceButton.setText("松开结束");
                    recordingText.setText("松开手指，取消发送");
                    sendVoiceButton.setTag("2");
                } else {
                    sendVoiceButton.setText("松开结束");
                    recordingText.setText("手指上滑，取消发送");
                    sendVoiceButton.setTag("1");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // When DOWN was refused, the popup never opened, so the lift ends here without
                // touching the recorder.
                if (recordingPopup != null && !recordingPopup.isShowing())
                    return;

                if (recordingPopup != null && recordingPopup.isShowing()) {
                    recordingPopup.dismiss();
                }

                // ACTION_CANCEL follows the same tag, so a system cancel inside the area still
                // stops the recording and sends it.
                if (sendVoiceButton.getTag().equals("2")) {
                    audioRecorder.cancelRecord(getApplicationContext());
                } else {
                    audioRecorder.stopRecord();
                }

                sendVoiceButton.setText(R.string.touch_to_say);
                sendVoiceButton.setTag("3");
                //use refresh pressState
                sendVoiceButton.setVisibility(View.GONE);
                sendVoiceButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The coordinates are relative to the button. The finger must stay within its width and within
     * 50 px above or below it. For a 120 px tall button, y = -40 and y = 165 are inside, while y =
     * -60 and y = 171 are outside.
     */
    private boolean isOutOfVoiceArea(int x, int y) {
        return (x < 0 || x > sendVoiceButton.getWidth() || y < -50 || y > sendVoiceButton.getHeight() + 50);
    }

    /**
     * Listens for the close-system-dialogs broadcast; onDestroy unregisters it.
     */
    private void registerHomeKeyReceiver() {
        homeKeyReceiver = new HomeKeyReceiver(this);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver() {
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
    }

    /**
     * Stops voice playback when the broadcast's reason is "homekey" or "fs_gesture". The weak
     * reference lets it ignore broadcasts once the activity is gone.
     */
    class HomeKeyReceiver extends BroadcastReceiver {

        WeakReference<ChattingResolvedActivity> activityRef;

        public HomeKeyReceiver(ChattingResolvedActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtil.checkNull(activityRef.get()))
                return;

            final String action = intent.getAction();
            Logger.getInstance().info(ChattingResolvedActivity.class,"reason:" + action);
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                final String reason = intent.getStringExtra("reason");
                if (TextUtils.equals("homekey", reason) || TextUtils.equals("fs_gesture", reason)) {
                    VoicePlayer.getInstance().stop();
                }
            }
        }
    }

    /**
     * Created in initData on the main thread, so its looper is the main one and every list change
     * below runs there. The codes are tested one after another rather than with else, and several
     * branches call handleMessage directly with code 236 so the scroll happens in the same pass.
     */
    class UiHandler extends Handler {

        WeakReference<ChattingResolvedActivity> activityRef;

        public UiHandler(ChattingResolvedActivity activity) {
            if (activityRef == null) {
                activityRef = new WeakReference<>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            ChattingResolvedActivity activity = activityRef.get();

            if (activity == null)
                return;

            // Asks the presenter for currentPage. The answer comes back through
            // postHistoryMessages as code 600.
            if (msg.what == 500) {
                ((ChattingPresenter) getPresenter()).loadHistory(currentPage);
            }

            if (msg.what == 200) {//append
                ChatMessage message = (ChatMessage) msg.obj;
                chatAdapter.appendMessage(message);

                // The count is taken after the append, so the scroll target is the new last row.
                int itemCount = chatAdapter.getItemCount();

                Message m = Message.obtain();
                m.what = 236;
                m.arg1 = itemCount - 1;
                handleMessage(m);
            }

            if (msg.what == 300) {//update
                ChatMessage message = (ChatMessage) msg.obj;
                chatAdapter.updateMessage(message);
            }

            if (msg.what == 400) {
                ChatMessage message = (ChatMessage) msg.obj;
                chatAdapter.removeMessage(message);
            }

            if (msg.what == 236) {
                layoutManager.scrollToPosition(msg.arg1);
            }

            if (msg.what == 600) { //history message
                List<ChatMessage> messages = (List<ChatMessage>) msg.obj;
                // historyPageCount and the spinner are updated even for an empty page. currentPage
                // advances only when messages came back, so an empty result is requested again on
                // the next pull.
                historyPageCount = msg.arg1;
                refreshLayout.setRefreshing(false);
                if (AppUtil.checkNull(messages) || messages.size() == 0) {
                    return;
                }
                // The first page scrolls to the bottom. Later pages move the view to
                // messages.size() + 1, which is index 21 after 20 prepended messages, so the view
                // stays near the rows that were on top before the load.
                chatAdapter.prependMessages(messages);
                if (currentPage == 1) {
                    int itemCount = chatAdapter.getItemCount();
                    Message m = Message.obtain();
                    m.what = 236;
                    m.arg1 = itemCount - 1;
                    handleMessage(m);
                } else {
                    layoutManager.scrollToPositionWithOffset(messages.size() + 1, 0);
                }
                currentPage++;
            }

            // Inserts after the row at arg1, then scrolls to the end of the list.
            if (msg.what == 252) {
                ChatMessage message = (ChatMessage) msg.obj;
                chatAdapter.insertMessageAfter(message, msg.arg1);
                int itemCount = chatAdapter.getItemCount();
                Message m = Message.obtain();
                m.what = 236;
                m.arg1 = itemCount - 1;
                handleMessage(m);
            }

            // Inserts at arg1 and scrolls to that new row. onRebootEvl passes position + 1, so the
            // card lands just below the evaluated message.
            if (msg.what == 612) {//insert item
                ChatMessage message = (ChatMessage) msg.obj;
                chatAdapter.insertMessageAt(message, msg.arg1);
                Message m = Message.obtain();
                m.what = 236;
                m.arg1 = msg.arg1;
                handleMessage(m);
            }

            // Shows the picker with whatever bizTypes holds at that moment, which may still be
            // empty if the load has not finished.
            if (msg.what == 901) {
                showBizDialog(bizTypes);
            }

            if (msg.what == 902) {
                resumeReady = true;
            }

        }
    }

    /**
     * Builds the business-type picker. If the load has already finished, the radio list or the
     * no-data hint is filled at once. Otherwise the registered BizLoadedListener fills this same
     * dialog when the reply arrives. Either way the first entry becomes the default, and
     * confirming writes selectedBizId to the user's BizType.
     */
    private void showBizDialog(List<BizTypeBean> bizList) {

        if (isFinishing()) {
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The popup is percent / (percent + 1) of the screen width. For example, 1080 px gives
        // 864.
        int percent = 4;

        final View viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_biz_choose, null, false);
        final RadioGroup group = viewDialog.findViewById(R.id.chat_dialog_biz_group);
        final TextView noData = viewDialog.findViewById(R.id.chat_dialog_nodata);
        final TextView submit = viewDialog.findViewById(R.id.chat_dialog_biz_sure);

        if (bizLoaded) {
            if (bizList != null && bizList.size() > 0) {
                group.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                for (int i = 0; i < bizList.size(); i++) {
                    RadioButton button = new RadioButton(this);
                    button.setPadding(12, 5, 0, 5);
                    Drawable drawable = this.getResources().getDrawable(R.drawable.radio_button_bg);
                    button.setButtonDrawable(drawable);
                    button.setText(bizList.get(i).getBizName());
                    button.setTextSize(17);
                    // Button ids are list indexes 0 to n-1. The checked-change listener relies on
                    // this when it looks up bizList.get(checkedId).
                    button.setId(i);
                    if (i == 0) {
                        button.setChecked(true);
                    }
                    button.setTextColor(getResources().getColor(R.color.gray_333));
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = 30;
                    button.setLayoutParams(params);

                    group.addView(button);
                }
                selectedBizId = bizList.get(0).getBizId();
            } else {
                group.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                SpannableStringBuilder noDataHint = new SpannableStringBuilder();
                noDataHint.append(noBizHint);
                // The clickable and coloured span covers exactly the two characters found here,
                // and a click starts loadBizTypes again.
                int index = noBizHint.indexOf("刷新");
                noDataHint.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        loadBizTypes();
                    }
                }, index, index + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                noDataHint.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chat_foreground_color)), index, index + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                noData.setText(noDataHint);
                noData.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Holds the views of this dialog instance. The loader runs it on the main executor, and it
        // repaints the confirm button from whether a business is now selected. Each showBizDialog
        // replaces the previous listener.
        setBizLoadedListener(new BizLoadedListener() {
            @Override
            public void onBizLoaded() {

                if (group != null && noData != null && submit != null) {
                    if (bizList != null && bizList.size() > 0) {
                        group.setVisibility(View.VISIBLE);
                        noData.setVisibility(View.GONE);
                        for (int i = 0; i < bizList.size(); i++) {
                            RadioButton button = new RadioButton(ChattingResolvedActivity.this);
                            button.setPadding(12, 5, 0, 5);
                            Drawable drawable = ChattingResolvedActivity.this.getResources().getDrawable(R.drawable.radio_button_bg);
                            button.setButtonDrawable(drawable);
                            button.setText(bizList.get(i).getBizName());
                            button.setTextSize(17);
                            button.setId(i);
                            if (i == 0) {
                                button.setChecked(true);
                            }
                            button.setTextColor(getResources().getColor(R.color.gray_333));
                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.topMargin = 30;
                            button.setLayoutParams(params);

                            group.addView(button);
                        }
                        selectedBizId = bizList.get(0).getBizId();
                    } else {
                        group.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                        SpannableStringBuilder noDataHint = new SpannableStringBuilder();
                        noDataHint.append(noBizHint);
                        int index = noBizHint.indexOf("刷新");
                        noDataHint.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                loadBizTypes();
                            }
                        }, index, index + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        noDataHint.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chat_foreground_color)), index, index + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        noData.setText(noDataHint);
                        noData.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }

                if (!TextUtils.isEmpty(selectedBizId)) {
                    submit.setBackgroundResource(R.drawable.biz_choose_submit_bg);
                } else {
                    submit.setBackgroundResource(R.drawable.biz_choose_submit_nodata);
                }

            }
        });

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedBizId = bizList.get(checkedId).getBizId();
            }
        });

        // Not focusable and not closed by outside touches. While it shows, dispatchTouchEvent
        // drops the activity's own touches, so confirming is the only way past it.
        bizPopup = new PopupWindow(viewDialog, width * percent / (percent + 1), ViewGroup.LayoutParams.WRAP_CONTENT);
        bizPopup.setOutsideTouchable(false);
        bizPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.biz_choose_bg));
        bizPopup.setFocusable(false);
        bizPopup.setTouchable(true);
        // The activity window stays dimmed to 0.3 until the confirm button restores it to 1.
        setWindowAlpha(0.3f);

        if (!TextUtils.isEmpty(selectedBizId)) {
            submit.setBackgroundResource(R.drawable.biz_choose_submit_bg);
        } else {
            submit.setBackgroundResource(R.drawable.biz_choose_submit_nodata);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming does nothing until a business is selected, which needs a non-empty
                // list.
                if (TextUtils.isEmpty(selectedBizId))
                    return;

                if (bizPopup != null && bizPopup.isShowing()) {
                    GlobalManager.getInstance().getUserInfo().BizType = selectedBizId;
                    bizPopup.dismiss();
                    setWindowAlpha(1f);
                }
            }
        });
        bizPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the listener on dismiss stops a late reply from touching this closed
                // dialog's views.
                clearBizListener();
            }
        });
        if (!isFinishing()) {
            bizPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Changes the alpha of the whole activity window and turns on the dim-behind flag.
     */
    private void setWindowAlpha(Float percent) {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = percent;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setAttributes(lp);
    }

    /**
     * Returning false drops the touch before any view sees it, both before the first resume
     * unlocks input and while the picker shows. The popup is its own window, so its buttons still
     * receive touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!resumeReady) {
            return false;
        }
        if (bizPopup != null && bizPopup.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fetches the business types for the user's tenant, with one request in flight at a time. When
     * a reply or failure arrives, bizLoaded is set and the current listener is notified on the
     * main executor.
     */
    private void loadBizTypes() {
        if (bizLoading) {
            ToastUtils.getInsctance().show("正在获取中，请稍后...");
            return;
        }
        bizLoading = true;
        GlobalManager.getInstance().getBiztypeByTenantId(GlobalManager.getInstance().getUserInfo().getTenantId(), new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request still counts as loaded, so the dialog shows the no-data hint
                // with its refresh link. The listener changes views, so it is run on the main
                // executor, which also marks the load: showBizDialog reads both there, so a dialog
                // opening as the reply lands is either built full or filled by its listener.
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        bizLoaded = true;
                        if (bizLoadedListener != null) {
                            bizLoadedListener.onBizLoaded();
                        }
                    }
                });
                bizLoading = false;
            }

            @Override
            public void onSuccess(Call call, String result) {
                // A reply that arrives after the activity started finishing is ignored entirely.
                if (!isFinishing()) {
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                            String retCode = jsonObject.optString("retCode");
                            // Only retCode "1" with a data object holding a non-empty
                            // ivrConfigTreeNodes array changes bizTypes. Any other reply keeps the
                            // previous list, which the dialog then shows.
                            if (retCode.equals("1")) {
                                String dataStr = jsonObject.optString("data");
                                if (!TextUtils.isEmpty(dataStr) && !dataStr.equals("null")) {
                                    org.json.JSONObject dataObj = jsonObject.getJSONObject("data");
                                    if (dataObj.has("ivrConfigTreeNodes")) {
                                        if (!dataObj.optString("ivrConfigTreeNodes").equals("null") && !dataObj.optString("ivrConfigTreeNodes").equals("[]")) {
                                            if (!TextUtils.isEmpty(dataObj.optString("ivrConfigTreeNodes"))) {
                                                JSONArray ivrConfigTreeNodes = dataObj.getJSONArray("ivrConfigTreeNodes");
                                                // The list is cleared only once a node array is
                                                // present, so a refresh replaces the old entries
                                                // rather than appending to them.
                                                if (bizTypes != null && bizTypes.size() > 0) {
                                                    bizTypes.clear();
                                                }
                                                if (ivrConfigTreeNodes.length() > 0) {
                                                    for (int i = 0; i < ivrConfigTreeNodes.length(); i++) {
                                                        org.json.JSONObject object = (org.json.JSONObject) ivrConfigTreeNodes.get(i);
                                                        // A node is kept only when both bizType and bizId
                                                        // are present, non-empty and not the text "null".
                                                        // bizType becomes the shown name and bizId the
                                                        // submitted value.
                                                        if (object.has("bizType") && !TextUtils.isEmpty(object.optString("bizType")) && !object.optString("bizType").equals("null")
                                                                && object.has("bizId") && !TextUtils.isEmpty(object.optString("bizId")) && !object.optString("bizId").equals("null")) {
                                                            BizTypeBean bean = new BizTypeBean();
                                                            bean.setBizId(object.optString("bizId"));
                                                            bean.setBizName(object.optString("bizType"));
                                                            if (bizTypes == null) {
                                                                bizTypes = new ArrayList<>();
                                                            }
                                                            bizTypes.add(bean);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error stops the loop where it happened, and the loaded flag
                            // is still set below, so the dialog shows whatever entries were added
                            // before the error.
                            e.printStackTrace();
                        }
                    }
                    PoolThreads.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            bizLoaded = true;
                            if (bizLoadedListener != null) {
                                bizLoadedListener.onBizLoaded();
                            }
                        }
                    });
                    bizLoading = false;
                }
            }
        });
    }

    /**
     * At most one listener is held at a time. showBizDialog sets it, and the popup's dismiss
     * clears it.
     */
    private interface BizLoadedListener {
        void onBizLoaded();
    }

    private void setBizLoadedListener(BizLoadedListener listener) {
        this.bizLoadedListener = listener;
    }

    private void clearBizListener() {
        bizLoadedListener = null;
    }

    /**
     * Code 440 is the storage request from onResume; if it is still missing, the user gets a
     * notice and the app settings. Any other code runs runWithPermissions again with fromCheck
     * false, which performs the action if the permissions are now granted and otherwise opens the
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 440){
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "需要开启读写手机存储权限才能使用此功能", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }else{
            runWithPermissions(requestCode,false,permissions);
        }
    }

}
