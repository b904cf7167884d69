/*
 * Formats log lines with the tag and the calling thread's name and id, then hands them to
 * SDLActivity's error or info writer; also compiles GLES2 shaders.
 */
package com.galberia.xchatkit;

import android.opengl.GLES20;
import android.util.Log;

public class KitLogger {
	public static void logError(String tag, String message) {
		// Example: tag WebRTC on thread main with id 1 gives [WebRTC][main-1] message.
		String msg = String.format("[%s][%s-%d] %s",
				tag, Thread.currentThread().getName(), Thread.currentThread().getId(), message);
		SDLActivity.WriteError(msg);
	}

	public static void logInfo(String tag, String message) {
		String msg = String.format("[%s][%s-%d] %s",
				tag, Thread.currentThread().getName(), Thread.currentThread().getId(), message);
		SDLActivity.WriteInfo(msg);
	}
	
	/**
	 * Needs a current GL context on the calling thread; returns the shader handle, or 0 after
	 * logging and deleting the shader when compilation fails.
	 */
	public static int compileShader(String shaderCode, int type) {
		  int[] compiled = new int[1];
		  int shader = GLES20.glCreateShader(type);
		  GLES20.glShaderSource(shader, shaderCode);
		  // Compile the shader
		  GLES20.glCompileShader(shader);
		  // Get the compilation status
		  GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		  // If compilation fails, return 0.
		  if (compiled[0] == 0) {
			  Log.d("Load Shader Failed","Compilation\n" + GLES20.glGetShaderInfoLog(shader));
			  GLES20.glDeleteShader(shader);
		      return 0;
		  }

		  return shader;
		}
}
