/*
 * Drives the chat screen's media flows end to end with the inherited open, row, store,
 * nextFrameWith, await and idle helpers. A function-panel tap is routed through
 * SystemPickerActivity: tap records the chat screen's request and the system intent the picker
 * starts, and answer feeds the system result back through the picker to the chat screen.
 * Assertions then check adapter rows, the frames sent to server and the bytes stored there.
 * Received-message cases seed rows with store before open; several tests set static ChatConstant
 * fields; grant resets storage and FileProvider state before each test.
 */
package com.belnoro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.audio.record.RecordManager;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.imageloadtask.ImageCacheManager;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.imageloadtask.LoadCallback;
import com.belnoro.chat.ui.activity.EvaluateActivity;
import com.belnoro.chat.ui.activity.LinkWebActivity;
import com.belnoro.chat.ui.activity.OfficePreviewActivity;
import com.belnoro.chat.ui.activity.SystemPickerActivity;
import com.belnoro.chat.ui.helper.LinkClickHandler;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.sdk.video.WaitActivity;
import com.bumptech.glide.request.Request;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.PoolThreads;
import com.lc.webrtcsdk.video.VideoFrameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The chat screen's media jobs (pictures, files, camera, video, voice, documents, links, the
 * rating and the video call) against the chat-server stand-in; the system's pickers and camera
 * are played by the test through SystemPickerActivity.
 */
public class ChatMediaTest extends ChatScreenBase {
    /**
     * A 60x40 black picture; its width is what the cache test checks.
     */
    private static final byte[] PNG = png(60);
    /**
     * asked is the chat screen's request to the picker, picker the picker activity and system the
     * intent the picker starts; tap sets all three and answer, shot and camera read them.
     */
    private ShadowActivity.IntentForResult asked;
    private ActivityController<SystemPickerActivity> picker;
    private Intent system;

    @Before
    public void grant() throws Exception {
        // Granting these up front lets the screen's permission checks pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Files that are not pictures decode to nothing, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A device keeps its folders: EGOO_DIR is read once, from the first test's external
        // storage, and FileProvider keeps the roots it first read.
        ShadowEnvironment.setExternalStorageDirectory(new File(ConstConfig.EGOO_DIR).getParentFile().toPath());
        ((Map<?, ?>) field(FileProvider.class, "sCache")).clear();
    }

    /**
     * A Class owner reads a static field (null receiver), anything else an instance field;
     * getDeclaredField looks only at that exact class, so an inherited field is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * Height is fixed at 40, so width alone sets the pixel count: png(40000) is 1,600,000 pixels.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // Parent folders are made, so names such as a/photo.jpg work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A file one byte over the 10 MB limits (sparse, so quick to make). */
    private static File oversize(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // 10 << 20 is 10,485,760, so the file is 10,485,761 bytes; setLength extends it
            // without writing data.
            out.setLength((10 << 20) + 1);
        }
        return file;
    }

    private Uri uri(File file) {
        return LinkClickHandler.uriForFile(app, file);
    }

    /** Stores bytes at the stand-in as an upload does; gives their URL. */
    private String upload(String name, byte[] bytes) throws IOException {
        // The file name goes in the query; the response body, read whole as UTF-8, is the URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + "/chat/file?name=" + name).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(bytes);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Taps a function-panel entry; SystemPickerActivity opens the system's screen, kept in system. */
    private void tap(int entry) {
        screen.findViewById(entry).performClick();
        // The click starts the picker for a result; the picker is then built from that intent and
        // its own start of the system screen is captured.
        asked = shadowOf(screen).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(SystemPickerActivity.class, asked.intent).setup();
        system = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
    }

    /** The system's screen answers; the picker hands its own answer to the chat screen. */
    private void answer(Intent data) {
        shadowOf(picker.get()).receiveResult(system, Activity.RESULT_OK, data);
        // The picker must finish once it has answered; its result code and intent are then
        // delivered to the chat screen as the answer to asked.
        assertTrue(picker.get().isFinishing());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        // Runs the work the screen posted while handling the result before any assertion.
        idle();
    }

    /** The system's picker answers with these two files. */
    private void answerPicked(File first, File second) {
        // Two files come back as ClipData items, with an empty label, as a multiple pick does.
        ClipData clip = ClipData.newRawUri("", uri(first));
        clip.addItem(new ClipData.Item(uri(second)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(picked);
    }

    /** The file the camera writes, behind the EXTRA_OUTPUT URI. */
    private File shot() {
        Uri output = system.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is the URI's last path segment under EGOO_DIR/camera, so the URI must end
        // in the file's own name.
        return new File(ConstConfig.EGOO_DIR + "/camera/", output.getLastPathSegment());
    }

    /** The camera writes through PhotoFileProvider. */
    private void camera(byte[] bytes) throws IOException {
        // Writes through the content resolver to the EXTRA_OUTPUT URI, as a camera app does; call
        // it before answer so the file exists when the screen reads it.
        try (OutputStream out = app.getContentResolver().openOutputStream(system.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(bytes);
        }
    }

    private Bitmap thumbnail(int position) {
        ImageView image = row(position).itemView.findViewById(R.id.chat_item_content_image);
        // Null while the view shows a drawable that is not a BitmapDrawable, such as a resource
        // image.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private void touch(View view, int action, float y) {
        // A single event at x 10 and the given y; a negative y lies above the view, outside the
        // button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        idle();
    }

    private Intent started() {
        // Idles first so a start posted by a click handler has happened.
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pickedPhotosAreUploadedAndShownWithTheirThumbnails() throws Exception {
        open();
        tap(R.id.send_img_tv);
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        assertEquals("image/*", system.getType());
        answerPicked(file("a.png", PNG), file("notes.jpg", "text".getBytes()));
        // The picture that does not decode is skipped.
        assertEquals(1, adapter.getItemCount());
        assertEquals(248, adapter.messages.get(0).type);
        JSONObject frame = nextFrameWith("MsgType", "image");
        assertEquals("u1", frame.getString("FromUserName"));
        // The frame's Content is a URL on the server; the fetched length proves the whole picture
        // was uploaded.
        assertEquals(PNG.length, fetch(frame.getString("Content")).length);
        // Awaited, since loading is asynchronous; the shown thumbnail is scaled to a height of 120
        // dp.
        await(() -> thumbnail(0) != null && thumbnail(0).getHeight() == DisplayUtil.dp2px(app, 120));
        assertEquals(View.GONE, row(0).itemView.findViewById(R.id.chat_item_fail).getVisibility());
    }

    @Test
    public void twoPickedPhotosOfOneNameAreBothSent() throws Exception {
        open();
        tap(R.id.send_img_tv);
        byte[] other = png(600);
        answerPicked(file("a/photo.jpg", PNG), file("b/photo.jpg", other));
        assertEquals(2, adapter.getItemCount());
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            sent.add(fetch(nextFrameWith("MsgType", "image").getString("Content")).length);
        }
        // Sorting makes the check hold in either send order.
        Collections.sort(sent);
        assertEquals(List.of(PNG.length, other.length), sent);
    }

    @Test
    public void aPickedDocumentIsSentWithItsNameAndIcon() throws Exception {
        open();
        tap(R.id.send_file_tv);
        assertEquals("*/*", system.getType());
        // The upper-case .PDF extension is expected to give the PDF icon and the pdf MsgType all
        // the same.
        answer(new Intent().setData(uri(file("报告.PDF", "%PDF".getBytes()))));
        View row = row(0).itemView;
        assertEquals("报告.PDF", ((TextView) row.findViewById(R.id.chat_item_filename)).getText().toString());
        assertEquals(R.mipmap.chat_pdf_icon, shadowOf(((ImageView) row.findViewById(R.id.chat_item_icon)).getDrawable()).getCreatedFromResId());
        JSONObject frame = nextFrameWith("MsgType", "pdf");
        assertEquals("报告.PDF", frame.getString("FileName"));
        assertEquals("%PDF", new String(fetch(frame.getString("Content"))));
    }

    @Test
    public void theCameraShotAndTheRecordedVideoAreSent() throws Exception {
        open();
        tap(R.id.send_takepic_tv);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.getAction());
        camera(PNG);
        // The capture intent returns no data; the screen reads the file it named in EXTRA_OUTPUT.
        answer(null);
        // The message content is the camera file's own path.
        assertEquals(shot().getPath(), adapter.messages.get(0).Content);
        assertEquals(PNG.length, fetch(nextFrameWith("MsgType", "image").getString("Content")).length);

        tap(R.id.send_video_tv);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, system.getAction());
        camera("mp4".getBytes());
        // Gives the retriever a 64x48 first frame for the video's path, since its bytes are not a
        // real video.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(shot().getPath()), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        answer(null);
        assertEquals(250, adapter.messages.get(1).type);
        assertEquals("mp4", new String(fetch(nextFrameWith("MsgType", "video").getString("Content"))));
        // The first frame is the row's picture.
        await(() -> thumbnail(1) != null && thumbnail(1).getWidth() > 64);
    }

    @Test
    public void aVoiceClipHeldPastASecondIsSentAndPlaysFromItsRow() throws Exception {
        open();
        // Switches to voice input: the hold-to-talk button shows and the text field hides.
        screen.findViewById(R.id.voice_text_switch_iv).performClick();
        View talk = screen.findViewById(R.id.send_voice_btn);
        assertEquals(View.VISIBLE, talk.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.send_edt).getVisibility());
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // Pressing shows the recording popup.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // Released at once, before one second has passed, so the clip is refused with a toast.
        touch(talk, MotionEvent.ACTION_UP, 10);
        assertTrue(ShadowToast.showedToast("录音时间太短,录音至少1秒"));
        // Sliding out of the button cancels.
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        touch(talk, MotionEvent.ACTION_MOVE, -500);
        TextView hint = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_recording_text);
        assertEquals("松开手指，取消发送", hint.getText().toString());
        // Waits past one second so the empty list at the end comes from the cancel, not from a
        // too-short clip.
        Thread.sleep(1100);
        touch(talk, MotionEvent.ACTION_UP, -500);
        assertEquals(0, adapter.getItemCount());

        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // The microphone stand-in records nothing: the test gives the clip its sound.
        Files.write(((File) field(field(RecordManager.getInstance(), "current"), "file")).toPath(), "amr".getBytes());
        // Held past one second, so this clip is long enough to send.
        Thread.sleep(1100);
        touch(talk, MotionEvent.ACTION_UP, 10);
        // Releasing closes the popup and the clip becomes the first row.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        ChatMessage clip = adapter.messages.get(0);
        assertEquals(249, clip.type);
        // At least 1000 ms, as the button was held for about 1100.
        assertTrue(clip.voiceTime >= 1000);
        assertEquals("amr", new String(fetch(nextFrameWith("MsgType", "voice").getString("Content"))));

        // A 5000 ms duration keeps the clip playing while the test checks the running animation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.Content), new ShadowMediaPlayer.MediaInfo(5000, 0));
        View bubble = row(0).itemView.findViewById(R.id.chat_item_layout_content);
        AnimationDrawable speaker = (AnimationDrawable) ((ImageView) row(0).itemView.findViewById(R.id.chat_item_voice)).getDrawable();
        bubble.performClick();
        idle();
        assertTrue(speaker.isRunning());
        assertEquals(536, clip.voicePlayState);
        // A second tap on the playing clip stops it.
        bubble.performClick();
        assertFalse(speaker.isRunning());
        assertEquals(356, clip.voicePlayState);
    }

    @Test
    public void receivedRowsAreDrawnAndOpenTheirViewers() throws Exception {
        String image = upload("i.png", PNG);
        File voice = file("v.amr", "amr".getBytes());
        // The local voice file gets a 3000 ms duration, which its row shows as 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        store("ri", 348, image);
        store("rv", 349, voice.getPath());
        ChatMessage doc = store("rf", 355, file("手册.docx", "doc".getBytes()).getPath());
        // MsgType and Source are changed after storing, so the row is written again.
        doc.MsgType = "word";
        doc.Source = "手册.docx";
        DBManager.getInstance().insertOrUpdate(doc);
        ChatMessage video = store("rx", 350, upload("x.mp4", "mp4".getBytes()));
        // Saved with state 201, the video starts as the failed one the reload below retries.
        video.msgState = 201;
        DBManager.getInstance().insertOrUpdate(video);
        open();

        await(() -> thumbnail(0) != null && thumbnail(0).getHeight() == DisplayUtil.dp2px(app, 120));
        row(0).itemView.findViewById(R.id.chat_item_content_image).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(image), view.getData());
        assertEquals("image/*", view.getType());

        assertEquals("00:03", ((TextView) row(1).itemView.findViewById(R.id.chat_item_voice_time)).getText().toString());

        View file = row(2).itemView;
        assertEquals("手册.docx", ((TextView) file.findViewById(R.id.chat_item_filename)).getText().toString());
        // A tap on the document bubble starts the office preview.
        file.findViewById(R.id.chat_item_layout_content).performClick();
        Intent office = started();
        // The extra carries the document's local path.
        assertEquals(doc.Content, office.getStringExtra("office"));
        OfficePreviewActivity preview = Robolectric.buildActivity(OfficePreviewActivity.class, office).setup().get();
        // The first child of the first child of ll_root holds the page text, here the file name.
        TextView page = (TextView) ((ViewGroup) ((ViewGroup) preview.findViewById(R.id.ll_root)).getChildAt(0)).getChildAt(0);
        assertEquals("手册.docx", page.getText().toString());

        // The failed video offers a reload, which downloads it; it then opens from its local file.
        row(3).itemView.findViewById(R.id.chat_item_content_image).performClick();
        // Awaited: the reload downloads in the background, then the row's Content becomes the
        // local file and the database row is updated too.
        await(() -> adapter.messages.get(3).msgState == 200);
        assertEquals("mp4", new String(Files.readAllBytes(new File(adapter.messages.get(3).Content).toPath())));
        assertEquals(200, stored("rx").msgState);
        // After the download a second tap opens the video instead of reloading it.
        row(3).itemView.findViewById(R.id.chat_item_content_image).performClick();
        view = started();
        assertEquals("video/*", view.getType());
        // The view intent's data is read back through the content resolver, showing it serves the
        // downloaded bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("mp4", new String(in.readAllBytes()));
        }
    }

    @Test
    public void aReusedRowTakesNoLatePictureOfItsFormerMessage() throws Exception {
        File clip = file("x.mp4", "mp4".getBytes());
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        store("i1", 348, upload("i.png", PNG));
        // A URL the server does not serve, so this picture fails; v2 is likewise a video that
        // cannot be fetched.
        store("i2", 348, server.httpUrl() + "/files/none.png");
        store("v1", 350, clip.getPath());
        ChatMessage failed = store("v2", 350, server.httpUrl() + "/files/none.mp4");
        failed.msgState = 201;
        DBManager.getInstance().insertOrUpdate(failed);
        open();
        await(() -> thumbnail(0) != null && thumbnail(0).getHeight() == DisplayUtil.dp2px(app, 120));
        // The pictures are scaled after a gate; meanwhile each holder shows the row before, then
        // its own again, as when the list reuses a holder.
        CountDownLatch gate = new CountDownLatch(1);
        // Queues a task on the disk executor that blocks until gate opens, ahead of the picture
        // work.
        PoolThreads.getDiskIOExecutor().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // row(1) is i2 and row(3) is v2, both failing.
        RecyclerView.ViewHolder image = row(1), video = row(3);
        View picture = image.itemView.findViewById(R.id.chat_item_content_image);
        // Each holder first shows the row before its own: video shows v1, image shows i1, whose
        // request completes.
        adapter.onBindViewHolder(video, 2);
        adapter.onBindViewHolder(image, 0);
        // The request is kept in the view's tag; its state shows which load ran.
        await(() -> ((Request) picture.getTag()).isComplete());
        // Then they return to their own rows, whose request fails, while the earlier pictures
        // still wait at the gate.
        adapter.onBindViewHolder(video, 3);
        adapter.onBindViewHolder(image, 1);
        await(() -> ((Request) picture.getTag()).isFailed());
        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        // A marker task on the same executor; once it has run and idle has delivered posted
        // results, the held picture work is expected done.
        PoolThreads.getDiskIOExecutor().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
        for (RecyclerView.ViewHolder holder : new RecyclerView.ViewHolder[]{image, video}) {
            ImageView shown = holder.itemView.findViewById(R.id.chat_item_content_image);
            // Each holder shows the error image of its own row, not the late picture of the row it
            // showed before.
            assertEquals(R.mipmap.chat_img_load_error, shadowOf(shown.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aNumberInATextRowDialsAndALinkRowShowsItsPage() throws Exception {
        store("tx", 347, "请拨打13800001111咨询");
        store("ln", 354, "{\"desc\":\"帮助中心\",\"url\":\"http://127.0.0.1/help\"}");
        open();
        TextView text = row(0).itemView.findViewById(R.id.chat_item_content_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        // Tapping the number span opens the dialer with that number.
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800001111", dial.getDataString());

        // A tap on the link row opens LinkWebActivity, which loads the JSON's url.
        row(1).itemView.findViewById(R.id.chat_item_content_text).performClick();
        LinkWebActivity web = Robolectric.buildActivity(LinkWebActivity.class, started()).setup().get();
        assertEquals("http://127.0.0.1/help", shadowOf((WebView) web.findViewById(R.id.link_web_view)).getLastLoadedUrl());
    }

    @Test
    public void theSatisfactionCardAndTheRatingScreenReachTheServer() throws Exception {
        // Static ids that the sent verdict is expected to carry.
        ChatConstant.AGENT_ID = "agent7";
        ChatConstant.ROOM_ID = "room1";
        store("sf", 352, "评价");
        open();
        View card = row(0).itemView;
        // Picks the card's eval_yawp_rb choice, which the verdict carries as eval code 2.
        card.findViewById(R.id.eval_yawp_rb).performClick();
        card.findViewById(R.id.eval_submit_btn).performClick();
        await(() -> server.evaluations.size() == 1);
        JSONObject verdict = server.evaluations.get(0);
        // Five fields joined with slashes so one assertion checks them all.
        assertEquals("stars/u1/agent7/2/room1", verdict.getString("kind") + "/" + verdict.getString("fromUser") + "/"
                + verdict.getString("toUser") + "/" + verdict.getString("evalCode") + "/" + verdict.getString("satisfiedTag"));
        // The submit button hides once the card is sent.
        assertEquals(View.GONE, card.findViewById(R.id.eval_submit_btn).getVisibility());

        EvaluateActivity rating = Robolectric.buildActivity(EvaluateActivity.class).setup().get();
        ((RatingBar) rating.findViewById(R.id.evaluate_rating)).setRating(4);
        ((RadioButton) rating.findViewById(R.id.eval_gene_rb)).setChecked(true);
        // Submitting sends the rating and finishes the screen.
        rating.findViewById(R.id.eval_submit_btn).performClick();
        await(rating::isFinishing);
        JSONObject stars = server.evaluations.get(1);
        // Rating and eval code from the rating screen's submit, the second verdict the server
        // holds.
        assertEquals(4, stars.getFloatValue("stars"), 0);
        assertEquals(1, stars.getIntValue("evalCode"));
        assertTrue(ShadowToast.showedToast("评价成功"));
    }

    @Test
    public void theVideoCallButtonCallsTheAgentOrWaitsForOne() throws Exception {
        ChatConstant.ROOM_ID = "room1";
        open();
        screen.findViewById(R.id.send_video_call_tv).performClick();
        Intent call = started();
        // The call screen is given the room id.
        assertEquals(VideoFrameActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("room1", call.getStringExtra("room"));
        // With the session status queued, the same button opens WaitActivity instead.
        ChatConstant.SESSION_STATUS = "queued";
        screen.findViewById(R.id.send_video_call_tv).performClick();
        assertEquals(WaitActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aPictureLoadsThroughTheCachesAndStaysOnDisk() throws Exception {
        open();
        String url = upload("c.png", PNG);
        // A separate loader on the same screen, so its caches are exercised directly.
        ImageLoadManager loader = new ImageLoadManager(screen);
        Bitmap[] loaded = new Bitmap[1];
        loader.load(url, true, new LoadCallback<Bitmap>() {
            public void onLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
            }

            public void onFailed(Exception e) {
            }
        });
        await(() -> loaded[0] != null);
        // The full 60 px width: a small picture is not sampled down.
        assertEquals(60, loaded[0].getWidth());
        // A new cache manager has an empty memory: the picture comes from disk.
        Field cache = ImageCacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        assertEquals(60, ImageCacheManager.getInstance().get(url).getWidth());
        // Leaving the view clears the task list.
        loader.clearTasks();
        // pendingTasks is read by reflection to see it empty.
        assertTrue(((Collection<?>) field(loader, "pendingTasks")).isEmpty());
    }

    @Test
    public void aPictureLoadingWhenTheScreenPausesLoadsOnResumeSampledFromTheSource() throws Exception {
        open();
        // 40000x40 pixels take 6.4 MB; a quarter of the width and height fits in 1 MB.
        String url = upload("wide.png", png(40000));
        Bitmap[] loaded = new Bitmap[1];
        ((ImageLoadManager) field(screen, "imageLoadManager")).load(url, true, new LoadCallback<Bitmap>() {
            public void onLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
            }

            public void onFailed(Exception e) {
            }
        });
        // Pausing while the load runs holds its result: after 500 ms and an idle, nothing has
        // arrived.
        controller.pause();
        Thread.sleep(500);
        idle();
        assertNull(loaded[0]);
        controller.resume();
        await(() -> loaded[0] != null);
        // 40000 / 4 = 10000, the width of the sampled picture.
        assertEquals(10000, loaded[0].getWidth());
    }

    @Test
    public void sizeLimitsAndUnsupportedOrMissingFilesGiveTheirHints() throws Exception {
        open();
        tap(R.id.send_file_tv);
        // A file URI to a sparse file one byte over 10 MB.
        answer(new Intent().setData(Uri.fromFile(oversize(new File(app.getCacheDir(), "big.pdf")))));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.chat_un_arrow_file)));
        tap(R.id.send_file_tv);
        // A .zip is refused as an unsupported type.
        answer(new Intent().setData(uri(file("a.zip", "zip".getBytes()))));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.chat_no_support_file_hint)));
        tap(R.id.send_img_tv);
        // A URI to a file never created.
        answer(new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.select_file_is_not_exit)));
        tap(R.id.send_takepic_tv);
        // Replaces the camera's target with an oversize file before the answer.
        oversize(shot());
        answer(null);
        assertTrue(ShadowToast.showedToast("图片不能大于2M"));
        tap(R.id.send_video_tv);
        oversize(shot());
        answer(null);
        assertTrue(ShadowToast.showedToast("视频不能大于10M"));
        // None of the refused files added a row.
        assertEquals(0, adapter.getItemCount());
        // No message frame arrives within 300 ms: nothing was sent for any refused file.
        assertNull(server.fromUsers.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aFailedUploadIsResentFromItsRowAndFailedDownloadsAreReported() throws Exception {
        String missing = server.httpUrl() + "/files/none.mp4";
        ChatMessage video = store("rx", 350, missing);
        video.msgState = 201;
        DBManager.getInstance().insertOrUpdate(video);
        open();
        String serverUrl = ChatConstant.CHAT_SERVER_URL;
        // Uploads to a path the stand-in does not serve fail.
        ChatConstant.CHAT_SERVER_URL = serverUrl + "/gone";
        tap(R.id.send_img_tv);
        answer(new Intent().setData(uri(file("a.png", PNG))));
        // Row 1, since row 0 is the seeded video.
        View fail = row(1).itemView.findViewById(R.id.chat_item_fail);
        // Awaited, since the upload fails in the background.
        await(() -> fail.getVisibility() == View.VISIBLE);
        assertEquals(201, adapter.messages.get(1).msgState);
        ChatConstant.CHAT_SERVER_URL = serverUrl;
        // With the real URL restored, a tap on the failure mark uploads again.
        fail.performClick();
        assertEquals(PNG.length, fetch(nextFrameWith("MsgType", "image").getString("Content")).length);

        // A video that cannot be downloaded: the reload (state 199) ends failed again.
        row(0).itemView.findViewById(R.id.chat_item_content_image).performClick();
        await(() -> adapter.messages.get(0).msgState == 201);
        // Content keeps the remote URL, as nothing was downloaded.
        assertEquals(missing, adapter.messages.get(0).Content);
        // A picture that cannot be fetched reaches the loader's callback as a failure.
        Exception[] failed = new Exception[1];
        new ImageLoadManager(screen).load(missing, false, new LoadCallback<Bitmap>() {
            public void onLoaded(Bitmap bitmap) {
            }

            public void onFailed(Exception e) {
                failed[0] = e;
            }
        });
        await(() -> failed[0] != null);
        // A document that is not there closes its preview, and no folder takes its place.
        File gone = new File(app.getCacheDir(), "gone.docx");
        OfficePreviewActivity preview = Robolectric.buildActivity(OfficePreviewActivity.class,
                new Intent().putExtra("office", gone.getPath())).setup().get();
        // A missing document finishes the preview at once, and no file or folder is made at its
        // path.
        assertTrue(preview.isFinishing());
        assertFalse(gone.exists());
    }
}
