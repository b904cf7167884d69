/*
 * Drives the chat activity under Robolectric against a local chat server and checks what the user
 * sees and what reaches the server. Most tests seed the database with store() before open(), so
 * the screen loads those rows as history. They then act on its views (typing, clicks, long-press
 * menus, panel taps) and assert on the adapter's rows, their holder classes and the frames queued
 * in server.fromUsers. Agent frames are pushed with agent(). Because socket and HTTP replies land
 * on other threads and are posted back, idle() runs the main looper and await() polls until a
 * condition holds. Static flags such as ChatConstant.SESSION_STATUS and
 * ChattingResolvedActivity.deleteMode are set or read directly between steps.
 */
package com.belnoro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.adapter.holder.AcceptMsgLinkHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgRebootHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTextAnswerHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgSatisfactionHolder;
import com.belnoro.chat.adapter.holder.SystemHistoryNoticeHolder;
import com.belnoro.chat.adapter.holder.SystemNoticeHolder;
import com.belnoro.chat.base.mvp.LazyFragment;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.chat.ui.activity.EvaluateActivity;
import com.belnoro.chat.ui.activity.LinkWebActivity;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.util.VoicePlayer;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.sqllite.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen's part-1 jobs: text, frames, history, emoji, menus, business types, robot rows.
 */
public class ChatScreenTest extends ChatScreenBase {

    /**
     * Types into the input and taps the send button. idle() then runs the posted work, so the new
     * row exists before the caller asserts on it.
     */
    private void send(String text) {
        EditText edit = screen.findViewById(R.id.send_edt);
        edit.setText(text);
        screen.findViewById(R.id.plus_send_text_tv).performClick();
        idle();
    }

    /** Long-presses a row's content and taps the menu item (0 copy, 1 delete, 2 multi-select). */
    private void menu(int position, int item) {
        // The content view is long-pressed because that view opens the row menu. The popup is then
        // read back from the application shadow, as the latest one shown.
        row(position).itemView.findViewById(R.id.tv_content).performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Fails early if the long press opened no menu, rather than failing later on a null child.
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
        idle();
    }

    @Test
    public void aTextSentShowsAsARowAndReachesTheServer() throws Exception {
        open();
        send("hello");
        // nextFrameWith skips any earlier frames until one has MsgType "text", so setup frames
        // sent at open do not break the match.
        assertEquals("hello", nextFrameWith("MsgType", "text").getString("Content"));
        assertEquals(1, adapter.getItemCount());
        TextView shown = row(0).itemView.findViewById(R.id.tv_content);
        assertEquals("hello", shown.getText().toString());
        // The acknowledgement's marker is a hidden string, so the row stays sending.
        assertEquals(View.VISIBLE, row(0).itemView.findViewById(R.id.chat_item_progress).getVisibility());
        // A successful send clears the input field.
        assertEquals("", ((EditText) screen.findViewById(R.id.send_edt)).getText().toString());
        // Blank text is neither shown nor sent.
        send("   ");
        assertEquals(1, adapter.getItemCount());
        // Waiting 300 ms with no frame in the queue shows that the blank text was never sent.
        assertNull(server.fromUsers.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void framesFromTheServerShowAsRowsWithTheQueueCardAndTheTypingIndicator() throws Exception {
        open();
        // The two queue updates fill a single notice card: the count stays 1, and the shown text
        // carries the later update's values.
        GlobalManager.getInstance().getQueueUpInfoBYReceiver(3, 45000);
        GlobalManager.getInstance().getQueueUpInfoBYReceiver(2, 30000);
        idle();
        assertEquals(1, adapter.getItemCount());
        assertTrue(row(0) instanceof SystemNoticeHolder);
        assertEquals("当前咨询人数过多，预计您还需要等待30分钟",
                ((TextView) row(0).itemView.findViewById(R.id.item_system_notice_tv)).getText().toString());

        TextView title = screen.findViewById(R.id.chat_toot_bar_tv);
        // await is needed because the frame travels through the socket and is handled off the main
        // thread before the title changes.
        agent("", "EventInputStart");
        await(() -> "对方正在输入中...".equals(title.getText().toString()));
        agent("", "EventInputEnd");
        await(() -> "正在咨询".equals(title.getText().toString()));

        // The greeting ends with "agent7" although partyname is "t1_agent7", so the tenant prefix
        // is stripped from the shown agent name.
        agent("event", "ChatEstablished", "partyname", "t1_agent7", "interactionid", "room1");
        await(() -> adapter.getItemCount() == 2);
        assertEquals("您好，感谢您的耐心等待，系统已为您接入人工服务，agent7", adapter.messages.get(1).Content);
        // A message frame starts the chat, which takes the queue card away; the blank markers make
        // it arrive as the end-of-session row, which opens the rating.
        agent("event", "ChatMessage", "content", "hi there", "interactionid", "room1");
        // The count stays 2 because the queue card is removed as the end row is added. The
        // greeting, of type 347, moves to index 0.
        await(() -> adapter.getItemCount() == 2 && adapter.messages.get(1).Content.equals("此次会话已经结束"));
        assertEquals(347, adapter.messages.get(0).type);
        assertEquals(EvaluateActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // ChatReleased adds a third row with MsgType "satisfaction" and opens the rating screen a
        // second time.
        agent("event", "ChatReleased", "interactionid", "room1");
        await(() -> adapter.getItemCount() == 3);
        assertEquals("satisfaction", adapter.messages.get(2).MsgType);
        assertEquals(EvaluateActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullToRefreshLoadsOlderRowsTenAPage() throws Exception {
        // Fifteen rows are stored. The first page holds the newest ten, row 5 to row 14, so row 5
        // is at index 0.
        for (int i = 0; i < 15; i++) {
            store("h" + i, 247, "row " + i);
        }
        open();
        assertEquals(10, adapter.getItemCount());
        assertEquals("row 5", adapter.messages.get(0).Content);
        // The refresh listener is private to SwipeRefreshLayout. Reading mListener by reflection
        // lets the test start a load without simulating a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.refresh_layout));
        refresh.onRefresh();
        await(() -> adapter.getItemCount() > 10);
        // The last, short page brings only the five rows not shown yet.
        assertEquals("row 0", adapter.messages.get(0).Content);
        assertEquals(15, adapter.getItemCount());
        assertEquals("row 4", adapter.messages.get(4).Content);
        assertEquals("row 5", adapter.messages.get(5).Content);
        // A refresh with no older rows left stops the spinner and adds nothing.
        refresh.onRefresh();
        await(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.refresh_layout)).isRefreshing());
        assertEquals(15, adapter.getItemCount());
    }

    @Test
    public void thePanelsOpenAndAnEmojiTapInsertsIt() throws Exception {
        open();
        View panel = screen.findViewById(R.id.panel_root);
        screen.findViewById(R.id.plus_function_iv).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sub_panel_function).getVisibility());
        screen.findViewById(R.id.plus_emotion_iv).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sub_panel_emotion).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sub_panel_function).getVisibility());

        // With 50 emotions at 23 per page there are 3 pages. Pages 0 and 1 hold 23 emotions plus
        // the delete key (24 cells); page 2 holds 50 - 46 = 4 plus the delete key (5 cells).
        ViewPager pager = screen.findViewById(R.id.fragment_chat_vp);
        // Fifty emotions in pages of 23, each page with the delete key last.
        assertEquals(3, pager.getAdapter().getCount());
        GridView page = (GridView) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals(5, page.getAdapter().getCount());
        GridView first = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(24, first.getAdapter().getCount());
        EditText edit = screen.findViewById(R.id.send_edt);
        // With the cursor after "a", tapping cell 0 inserts its bracketed code at index 1. One
        // image span then covers that code.
        edit.setText("a");
        edit.setSelection(1);
        first.performItemClick(null, 0, 0);
        assertEquals("a[微笑]", edit.getText().toString());
        DynamicDrawableSpan[] spans = edit.getText().getSpans(0, edit.length(), DynamicDrawableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, edit.getText().getSpanStart(spans[0]));
        // The delete key takes the whole emoji.
        first.performItemClick(null, 23, 23);
        assertEquals("a", edit.getText().toString());

        // Before an agent takes the chat, emotions are refused.
        ChatConstant.SESSION_STATUS = "queued";
        first.performItemClick(null, 0, 0);
        assertEquals("a", edit.getText().toString());
    }

    @Test
    public void theMenuCopiesAndDeletesARow() throws Exception {
        store("k1", 247, "keep");
        store("d1", 247, "drop");
        open();
        // Item 0 copies row 1, the "drop" row, to the system clipboard. Item 1 then deletes that
        // row from both the list and the database.
        menu(1, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("drop", clipboard.getText().toString());
        menu(1, 1);
        assertEquals(List.of("keep"), contents());
        assertNull(stored("d1"));
        assertNotNull(stored("k1"));
    }

    @Test
    public void multiSelectDeletesTheSelectionAndBackLeavesItFirst() throws Exception {
        store("m0", 247, "zero");
        store("m1", 247, "one");
        store("m2", 247, "two");
        open();
        // Item 2 turns on the static deleteMode flag and shows a check box on every row. Rows 0
        // and 2 are then ticked.
        menu(0, 2);
        assertTrue(ChattingResolvedActivity.deleteMode);
        for (int i : new int[]{0, 2}) {
            View check = row(i).itemView.findViewById(R.id.chat_item_check);
            assertEquals(View.VISIBLE, check.getVisibility());
            check.performClick();
        }
        // The toolbar delete removes only the ticked rows, from the list and from the database,
        // and then leaves select mode.
        screen.findViewById(R.id.chat_tool_bar_del_tv).performClick();
        assertEquals(List.of("one"), contents());
        assertNull(stored("m0"));
        assertNull(stored("m2"));
        assertNotNull(stored("m1"));
        assertFalse(ChattingResolvedActivity.deleteMode);

        // The first back press only leaves select mode and hides the check boxes. Only the second
        // back press finishes the screen.
        menu(0, 2);
        screen.onBackPressed();
        assertFalse(ChattingResolvedActivity.deleteMode);
        assertEquals(View.GONE, row(0).itemView.findViewById(R.id.chat_item_check).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBusinessTypesFromTheServerFillThePopupAndTheChoiceReachesTheUser() throws Exception {
        // Two business types are registered for tenant t1. With status "normal", opening the
        // screen shows the type popup.
        server.addBizType("t1", "开户", "b1");
        server.addBizType("t1", "理财", "b2");
        ChatConstant.SESSION_STATUS = "normal";
        open();
        await(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RadioGroup group = popup.getContentView().findViewById(R.id.chat_dialog_biz_group);
        // A popup opened while the types still load is filled once they arrive.
        await(() -> group.getChildCount() == 2);
        assertEquals("理财", ((TextView) group.getChildAt(1)).getText().toString());
        // Choosing the second button and confirming stores its id "b2" on the shared user and
        // closes the popup.
        group.getChildAt(1).performClick();
        popup.getContentView().findViewById(R.id.chat_dialog_biz_sure).performClick();
        assertEquals("b2", user.BizType);
        assertFalse(popup.isShowing());
    }

    @Test
    public void historyRowsOfEveryTypeAreDrawnByTheirHolders() throws Exception {
        // The five stored types, 356, 357, 353, 354 and 352, must come back in that order as the
        // five holder classes listed below.
        store("q", 356, "5");
        store("hd", 357, "以上为历史消息");
        store("ma", 353, "您是想问&开户 1&理财 2");
        store("ln", 354, "{\"desc\":\"帮助中心\",\"url\":\"http://127.0.0.1/help\"}");
        store("sf", 352, "评价");
        open();
        Class<?>[] holders = {SystemNoticeHolder.class, SystemHistoryNoticeHolder.class, AcceptMsgTextAnswerHolder.class,
                AcceptMsgLinkHolder.class, AcceptMsgSatisfactionHolder.class};
        for (int i = 0; i < holders.length; i++) {
            assertEquals(holders[i], row(i).getClass());
        }
        assertEquals("以上为历史消息", ((TextView) row(1).itemView.findViewById(R.id.item_history_tv)).getText().toString());
        // For type 353 the text before the first "&" becomes the title, with a colon added. Each
        // later part, such as "理财 2", becomes an answer row.
        assertEquals("您是想问:", ((TextView) row(2).itemView.findViewById(R.id.chat_item_title_tv)).getText().toString());
        RecyclerView answers = row(2).itemView.findViewById(R.id.chat_item_content_rv);
        // The nested list has no laid-out children until it is measured and laid out. Without this
        // step findViewHolderForAdapterPosition returns null.
        answers.measure(0, 0);
        answers.layout(0, 0, 1000, 1000);
        answers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_more_answer).performClick();
        // Only the Chinese characters of the answer are sent.
        assertEquals("理财", nextFrameWith("MsgType", "text").getString("Content"));
        // The link row shows the JSON's desc. A tap opens LinkWebActivity with the row's MsgId as
        // an extra.
        TextView link = row(3).itemView.findViewById(R.id.chat_item_content_text);
        assertEquals("帮助中心", link.getText().toString());
        link.performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(LinkWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("ln", web.getStringExtra("MsgId"));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnMessage() throws Exception {
        // Ten rows in order: i1, i2, f250, s250, f249, s249, r1, r2, l1, l2. Row 9 (l2) holds a
        // plain URL rather than JSON, so its text is blank.
        store("i1", 248, "/i1.png");
        store("i2", 248, "/i2.png");
        for (int type : new int[]{250, 249}) {
            ChatMessage failed = store("f" + type, type, "/f" + type);
            failed.msgState = 201;
            DBManager.getInstance().insertOrUpdate(failed);
            ChatMessage sending = store("s" + type, type, "/s" + type);
            sending.msgState = 199;
            DBManager.getInstance().insertOrUpdate(sending);
        }
        ChatMessage rated = store("r1", 352, "评价");
        // The label "already_2" gives r1 a rated look, which the rebind to r2 must clear.
        rated.label = "already_2";
        DBManager.getInstance().insertOrUpdate(rated);
        store("r2", 352, "评价");
        store("l1", 354, "{\"desc\":\"帮助中心\"}");
        store("l2", 354, "http://127.0.0.1/help");
        open();
        assertEquals("", ((TextView) row(9).itemView.findViewById(R.id.chat_item_content_text)).getText().toString());
        // Each row of a pair takes the holder of the row before, as the list does when it reuses one.
        for (int i = 0; i < 10; i += 2) {
            // Worked pairs: holder 0 gets i2, holder 2 gets s250, holder 4 gets s249, holder 6
            // gets r2 and holder 8 gets l2. Each check below fails if the holder kept a state from
            // its first message.
            adapter.onBindViewHolder(row(i), i + 1);
        }
        idle();
        // i2 was stored right after i1, so its time is hidden.
        assertEquals(View.GONE, row(0).itemView.findViewById(R.id.chat_item_date).getVisibility());
        for (int i : new int[]{2, 4}) {
            // A holder first bound to a state-201 row must hide the fail icon and show progress
            // for the state-199 row.
            assertEquals(View.GONE, row(i).itemView.findViewById(R.id.chat_item_fail).getVisibility());
            assertEquals(View.VISIBLE, row(i).itemView.findViewById(R.id.chat_item_progress).getVisibility());
        }
        assertFalse(((RadioButton) row(6).itemView.findViewById(R.id.eval_yawp_rb)).isChecked());
        assertEquals(View.VISIBLE, row(6).itemView.findViewById(R.id.eval_submit_btn).getVisibility());
        // The link text shown for l1 must be cleared for l2.
        assertEquals("", ((TextView) row(8).itemView.findViewById(R.id.chat_item_content_text)).getText().toString());
    }

    @Test
    public void aRobotAnswerIsRatedAtTheServerAndOffersTheAgent() throws Exception {
        // The HTML tags are stripped from the shown answer. userdata supplies docid and search_id
        // for the rating, and relateQues fills the related-question list.
        ChatMessage answer = store("r1", 358, "<p>请先登录</p>");
        answer.userdata = "{\"docid\":\"doc9\",\"search_id\":\"s9\"}";
        answer.relateQues = "[{\"qt\":\"怎么登录\"}]";
        DBManager.getInstance().insertOrUpdate(answer);
        store("t1", 247, "after");
        open();
        View robot = row(0).itemView;
        assertTrue(row(0) instanceof AcceptMsgRebootHolder);
        assertEquals("请先登录", ((TextView) robot.findViewById(R.id.chat_item_content_text)).getText().toString().trim());
        ViewGroup related = robot.findViewById(R.id.chat_item_relate_question_container);
        // Tapping the first related question, child 1, sends its qt text as a text frame.
        related.getChildAt(1).performClick();
        assertEquals("怎么登录", nextFrameWith("MsgType", "text").getString("Content"));

        // The rating posted for "unresolved" joins kind, docid, code 3 and search_id as
        // "robot/doc9/3/s9". The stored row is then marked as evaluated.
        robot.findViewById(R.id.chat_item_unresolve_btn).performClick();
        await(() -> server.evaluations.size() == 1);
        JSONObject evaluation = server.evaluations.get(0);
        assertEquals("robot/doc9/3/s9", evaluation.getString("kind") + "/" + evaluation.getString("fromUser") + "/"
                + evaluation.getString("evalCode") + "/" + evaluation.getString("comeQuestion"));
        assertTrue(stored("r1").isevaluate);
        // The offer to reach an agent comes right after the rated answer.
        idle();
        // A row labelled "zrg" is inserted at index 1, and the rated answer hides its unresolve
        // button.
        assertEquals("zrg", adapter.messages.get(1).label);
        View transfer = row(1).itemView.findViewById(R.id.chat_item_zrg_btn);
        assertEquals(View.VISIBLE, transfer.getVisibility());
        assertEquals(View.GONE, row(0).itemView.findViewById(R.id.chat_item_unresolve_btn).getVisibility());
        transfer.performClick();
        // The transfer asks for an agent: a text frame without content.
        assertEquals("text", nextFrameWith("Content", "").getString("MsgType"));
    }

    @Test
    public void theHomeKeyStopsVoicePlayAndAnEndedChatsClosedScreenHearsNoMore() throws Exception {
        open();
        // The shadow player needs media info for this path to play it. Here it gets a 5000 ms
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice.amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ChatMessage voice = new ChatMessage();
        voice.Content = "/voice.amr";
        VoicePlayer.getInstance().play(new ImageView(screen), voice);
        idle();
        // Playing sets the message's state to 536. The close-dialogs broadcast with reason
        // "homekey" sets it to 356.
        assertEquals(536, voice.voicePlayState);
        screen.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(356, voice.voicePlayState);

        // The end button in the function panel sends a completechat frame.
        screen.findViewById(R.id.plus_function_iv).performClick();
        screen.findViewById(R.id.send_end_tv).performClick();
        assertNotNull(nextFrameWith("MsgType", "completechat"));
        // After the screen is destroyed, a queue update adds no row, so the closed screen no
        // longer takes events.
        controller.pause().stop().destroy();
        GlobalManager.getInstance().getQueueUpInfoBYReceiver(1, 5000);
        idle();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void adapterInsertsARowWhereItIsAskedAndHidesTimesOfCloseRows() throws Exception {
        open();
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }

            public void onItemRangeChanged(int start, int count) {
                events.add("changed " + start + "+" + count);
            }
        });
        // Worked times: a at T, b at T+6 min, c at T+7 min, d at T+8 min, with T one hour ago.
        List<ChatMessage> page = new ArrayList<>();
        long time = System.currentTimeMillis() - 3600000;
        for (String content : new String[]{"a", "b", "c", "d"}) {
            ChatMessage message = new ChatMessage();
            message.MsgId = content;
            message.Content = content;
            message.type = 347;
            message.CreateTime = time;
            time += content.equals("a") ? 6 * 60000 : 60000;
            page.add(message);
        }
        // Type 999 is unknown, so b is dropped. c is still 7 minutes after a, the kept row before
        // it, so its time shows. d is only 1 minute after c, so its time is hidden.
        page.get(1).type = 999;
        adapter.prependMessages(page);
        // Rows of unknown types stay out; a row shows its time only when more than five minutes
        // follow the one before.
        assertEquals(List.of("a", "c", "d"), contents());
        assertEquals(List.of(true, true, false), List.of(adapter.messages.get(0).isShowTime, adapter.messages.get(1).isShowTime,
                adapter.messages.get(2).isShowTime));
        // A page already shown is not added again.
        adapter.prependMessages(page);
        assertEquals(3, adapter.getItemCount());

        ChatMessage inserted = new ChatMessage();
        inserted.MsgId = "i";
        inserted.Content = "i";
        inserted.type = 347;
        events.clear();
        // Inserting at index 1 sends one range insert at position 1, not a full refresh, and the
        // new holder shows its content.
        adapter.insertMessageAt(inserted, 1);
        assertEquals(List.of("inserted 1+1"), events);
        assertEquals(List.of("a", "i", "c", "d"), contents());
        assertEquals("i", ((TextView) row(1).itemView.findViewById(R.id.chat_item_content_text)).getText().toString());
    }

    @Test
    public void timesShowAsTodayYesterdayOrTheFullDate() {
        // A month-old time shows the full date, one from yesterday shows the prefix plus hour and
        // minute, and a time from today shows only hour and minute.
        Calendar sent = Calendar.getInstance();
        sent.add(Calendar.MONTH, -1);
        assertEquals(ChatTimeFormatter.formatFullDate(sent.getTimeInMillis()), ChatTimeFormatter.formatChatTime(sent.getTimeInMillis()));
        sent = Calendar.getInstance();
        sent.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("昨天 " + ChatTimeFormatter.formatHourMinute(sent.getTimeInMillis()), ChatTimeFormatter.formatChatTime(sent.getTimeInMillis()));
        long now = System.currentTimeMillis();
        assertEquals(ChatTimeFormatter.formatHourMinute(now), ChatTimeFormatter.formatChatTime(now));
    }

    @Test
    public void textPastFiveHundredCharactersIsTakenOutWhereItWasTypedOrPasted() throws Exception {
        open();
        EditText edit = screen.findViewById(R.id.send_edt);
        // Worked numbers: 250 + 248 = 498 characters. Adding 5 gives 503, over 500, so the five
        // are taken out and the cursor stays at 250.
        String head = "a".repeat(250);
        String tail = "b".repeat(248);
        edit.setText(head + tail);
        edit.getText().insert(250, "ccccc");
        assertEquals(head + tail, edit.getText().toString());
        assertEquals(250, edit.getSelectionStart());
        assertTrue(ShadowToast.showedToast("最多输入500字符"));
        // A paste over a selection takes out the paste and keeps the rest.
        edit.getText().replace(0, 10, "d".repeat(20));
        assertEquals(head.substring(10) + tail, edit.getText().toString());
    }

    @Test
    public void aDeniedStoragePermissionOpensTheSettingsAndIsNotAskedAgainOnReturn() throws Exception {
        open();
        // Opening the screen asks for the storage permission with request code 440.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(440, asked.requestCode);
        screen.onRequestPermissionsResult(440, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Going through pause, stop, restart and resume makes no new request, since the last
        // request is still the same object.
        controller.pause().stop().restart().resume();
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void aLazyFragmentIsRemovedFromItsActivity() {
        // Adding and then removing the fragment with commitNow must complete without error and
        // leave it detached.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LazyFragment fragment = new LazyFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "lazy").commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(fragment.isAdded());
    }
}
