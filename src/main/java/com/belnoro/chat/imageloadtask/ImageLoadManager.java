/*
 * Runs bitmap load tasks and pauses, resumes and clears them in step with an activity's lifecycle.
 * On construction it adds a headless fragment tagged request to a FragmentActivity, handing it the
 * lifecycle callback object so fragment pause, resume and destroy-view events reach this manager.
 * load builds a BitmapLoadTask, records it in pendingTasks and executes it; pause cancels
 * unfinished tasks and queues copies in pausedTasks, and resume moves those copies back into
 * pendingTasks and executes them.
 */
package com.belnoro.chat.imageloadtask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lc.commonlib.AppUtil;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * AsyncTask任务管理器
 */
public class ImageLoadManager {

    /**
     * 是否已暂停
     */
    private boolean paused = false;

    /**
     * 绑定Activity周期
     */
    private Life lifecycle = new Life() {

        // Each callback forwards to the outer manager; the Parcelable methods below write nothing
        // to the parcel.
        @Override
        public void pause() {
            ImageLoadManager.this.pause();
        }

        @Override
        public void resume() {
            ImageLoadManager.this.resume();
        }

        @Override
        public void destroyView() {
            // Leaving the view calls clearTasks rather than pause.
            clearTasks();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };

    /**
     * 保存任务列表
     */
    private ConcurrentLinkedQueue<BitmapLoadTask> pendingTasks = new ConcurrentLinkedQueue();

    /**
     * 保存暂停的任务列表
     */
    private ConcurrentLinkedQueue<BitmapLoadTask> pausedTasks = new ConcurrentLinkedQueue();


    public ImageLoadManager(Context context) {
        attachRequestFragment(context);
    }

    /**
     * 绑定Activity生命周期
     */
    private void attachRequestFragment(Context context) {
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            if (fragmentActivity.isFinishing()) {
                return;
            }
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            // An existing fragment found by tag is reused, so a second manager for the same
            // activity adds no new fragment, and that fragment keeps the callback it was created
            // with.
            RequestFragment requestFragment = (RequestFragment) fragmentManager.findFragmentByTag("request");
            if (AppUtil.checkNull(requestFragment)) {
                //绑定Activity的生命周期
                requestFragment = RequestFragment.newInstance(lifecycle);
                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state.
                fragmentManager.beginTransaction().add(requestFragment, "request").commitAllowingStateLoss();
            }
        }
    }

    public void load(String url, boolean isCompress, LoadCallback<Bitmap> loadCallback) {
        //判断是否已经暂停
        if (paused) {
            return;
        }
        //多线程执行网络任务
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask.Builder().setCompress(isCompress).setUrl(url).build(loadCallback);
        //添加至任务队列
        pendingTasks.add(bitmapLoadTask);
        if (paused) {
            pausedTasks.add(bitmapLoadTask);
        } else {
            bitmapLoadTask.execute();
        }
    }

    /**
     * 取消正在执行的任务
     */
    public void pause() {
        // Repeated pause calls do nothing. Only tasks not yet loaded are cancelled, and a new task
        // for each waits in pausedTasks for resume; finished ones stay in the queue.
        if (paused) {
            return;
        }
        paused = true;
        //暂停所有的异步任务
        Iterator<BitmapLoadTask> iterator = this.pendingTasks.iterator();
        while (iterator.hasNext()) {
            BitmapLoadTask value = iterator.next();
            if (!value.isLoaded() && !value.isCancelled()) {
                value.cancel(true);
                pausedTasks.add(value.copy());
            }
        }
    }

    /**
     * 继续执行任务
     */
    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        //继续执行所有的异步任务
        Iterator<BitmapLoadTask> iterator = this.pausedTasks.iterator();
        while (iterator.hasNext()) {
            BitmapLoadTask value = iterator.next();
            // Each resumed task goes back into pendingTasks before it runs, so a later pause or
            // clearTasks can reach it.
            pendingTasks.add(value);
            value.execute();
            // Removing while iterating is allowed because ConcurrentLinkedQueue iterators are
            // weakly consistent and do not throw ConcurrentModificationException.
            pausedTasks.remove(value);
        }
    }

    /**
     * 清除任务列表
     */
    public void clearTasks() {
        if (!AppUtil.checkNull(pendingTasks)) {
            Iterator<BitmapLoadTask> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                BitmapLoadTask value = iterator.next();
                if (value.isCancelled()) {
                    value.cancel(true);
                }
                // Every task is removed from pendingTasks whatever its state; pausedTasks is left
                // untouched.
                pendingTasks.remove(value);
            }
        }
    }
}
