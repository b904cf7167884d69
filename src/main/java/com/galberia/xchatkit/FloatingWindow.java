/*
 * Shows the video in a draggable overlay window above other apps, sized viewWidth by viewHeight at
 * touchX, touchY from the top left. start adds an ImageViewEx to the system WindowManager and
 * registers a frame listener that feeds it; stop unregisters it and removes the view. A non-null
 * windowManager marks the window as shown, so repeated start or stop calls do nothing. Drags move
 * the window within the screen size read at start.
 */
package com.galberia.xchatkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.M)
public class FloatingWindow implements View.OnTouchListener {
	public static String logTag = "WebRTC";
	private WindowManager windowManager = null;
	public Bitmap overlayBitmap = null;
	public ImageViewEx videoView = null;
	public WindowManager.LayoutParams layoutParams = null;
	public int viewWidth = 240;
	public int viewHeight = 320;
	/**
	 * Initial overlay position; during touches these hold the last raw pointer position instead,
	 * so they double as drag anchors.
	 */
	public float touchX = 10;
	public float touchY = 80;
	/**
	 * Real display size captured once in start and used only to clamp drags; nothing here
	 * refreshes it on rotation.
	 */
	private int screenWidth=0,screenHeight=0;
	
    public void start(){
	    if(windowManager != null)
	    {
	    	return;
	    }
	    
		KitLogger.logError(logTag, "startRunning");

		// initVideoRenderer
		{
			windowManager = (WindowManager)SDLActivity.activity.getSystemService(Context.WINDOW_SERVICE);
			layoutParams = new WindowManager.LayoutParams();        
			
			// Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
			// releases use the system error window type instead.
			layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
	        				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL //允许其它应用接收此区域外的 TOUCH 事件
	                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			
	        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
	        layoutParams.x = (int)touchX;
	        layoutParams.y = (int)touchY;
			layoutParams.width = viewWidth;
			layoutParams.height = viewHeight;

			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			int screenMin;// 获取屏幕分辨率宽高
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				 display.getRealMetrics( dm );
			else
				 display.getMetrics( dm );

			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			screenMin = Math.min(screenWidth, screenHeight);

			videoView = new ImageViewEx(SDLActivity.activity);
			videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			videoView.setOnTouchListener(this);
			windowManager.addView(videoView, layoutParams);        
			windowManager.updateViewLayout(videoView, layoutParams);

			SDLActivity.addVideoFrameListener(new FloatWindowFrameListener(this));
 		}
	}
	
	public void stop(){
	    if(windowManager == null)
	    {
	    	return;
	    }
		
		KitLogger.logError(logTag, "stopRunning");

		SDLActivity.addVideoFrameListener(null);
		windowManager.removeView(videoView);
		windowManager = null;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		try{
	        final int action = ev.getAction();
	        // ACTION_DOWN only records the anchor; the window moves by the pointer delta on each
	        // ACTION_MOVE, and the anchor is reset after every move.
	        if (action == MotionEvent.ACTION_DOWN) {
	        	touchX = ev.getRawX();
	        	touchY = ev.getRawY();
	        	
	        } else if (action == MotionEvent.ACTION_MOVE) {
	            // Example: anchor (100,200), pointer now at (130,190), window at (50,60) moves to
	            // (80,50).
	            layoutParams.x = (int)(ev.getRawX() - touchX + layoutParams.x);
	            layoutParams.y = (int)(ev.getRawY() - touchY + layoutParams.y);
	            
	    		// Keeps x in 0..screenWidth-viewWidth; y below uses screenHeight-viewHeight.
	    		if(layoutParams.x < 0)
	    			layoutParams.x = 0;
	    		else if(layoutParams.x + viewWidth > screenWidth)
	    			layoutParams.x = screenWidth - viewWidth;
	    		
	    		if(layoutParams.y < 0)
	    			layoutParams.y = 0;
	    		else if(layoutParams.y + viewHeight > screenHeight)
	    			layoutParams.y = screenHeight - viewHeight;
	        	windowManager.updateViewLayout(videoView, layoutParams);
	        	touchX = ev.getRawX();
	        	touchY = ev.getRawY();
	        }
		}
		catch(Exception ex){
			KitLogger.logError(logTag, ex.toString());
		}
        
		// Returns true for every event, consuming all touches on the overlay.
		return true;
	}
	
	/**
	 * Called before start, the four fields are still set before the null layoutParams throws, so
	 * start later uses the new position and size; the exception is caught and logged.
	 */
	public void setBounds(final int x, final int y, final int width, final int height){
		try{
			touchX = x;
			touchY = y;
			viewWidth = width;
			viewHeight = height;
			
            layoutParams.x = x;
            layoutParams.y = y;
			layoutParams.width = viewWidth;
			layoutParams.height = viewHeight;
			windowManager.updateViewLayout(videoView, layoutParams);
		}
		catch(Exception ex){
			KitLogger.logError(logTag, ex.toString());
		}
	}
}
