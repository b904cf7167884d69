/*
 * Reacts to agent WebSocket events. On each handshake it registers the agent and, when a call
 * instance and activity exist, rejoins the conference on the UI thread. Each text frame's payload
 * goes to SDLActivity.runOnUi, and open and closed states reach the call event listener as JSON
 * messages. Error callbacks only log their name, with onError also raising EventWssError. A
 * disconnect only logs, leaving WebSocketThread's polling loop to reconnect.
 */
package com.galberia.xchatkit;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;
import java.util.Map;

class WebSocketEventListener implements WebSocketListener {
	/**
	 * The thread argument is accepted but not kept.
	 */
	WebSocketEventListener(WebSocketThread webSocketThread) {
	}

	@Override
    public void onError(WebSocket webSocket, WebSocketException cause) {
		KitLogger.logError(WebSocketThread.tag, "onError");
		// onError is the only error callback that also notifies SDLActivity; the cause is neither
		// logged nor forwarded.
		SDLActivity.sendEvent("EventWssError");
    }

	@Override
    public void onDisconnected(
			WebSocket websocket,
			WebSocketFrame serverCloseFrame,
			WebSocketFrame clientCloseFrame,
			boolean closedByServer) {
		// No cleanup or reconnect happens here; the change to CLOSED and WebSocketThread's polling
		// cover those.
		KitLogger.logError(WebSocketThread.tag, "onDisconnected");
	}
	
	 // Called on the server handshake.
	 // 握手成功
	public void onConnected(WebSocket websocket, Map<String, List<String>> headers){
		KitLogger.logError(WebSocketThread.tag, "onConnected");
		// Runs on every successful handshake, including each reconnect, before any rejoin.
		SDLActivity.registerAgent();
		// Only a live call instance makes a reconnect rebuild the conference, and that rebuild is
		// posted to the UI thread instead of running on this callback's thread.
		if(SDLActivity.activity != null && SDLActivity.instance != null) {
			SDLActivity.activity.runOnUiThread(new RejoinConferenceTask());
		}
	}


    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
		KitLogger.logError(WebSocketThread.tag, "onUnexpectedError");
    }

    
    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
		KitLogger.logError(WebSocketThread.tag, "onTextMessageError");
    }


	@Override
	public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {
		// Binary data is not processed; only its payload length is logged.
		KitLogger.logError(WebSocketThread.tag, "onBinaryFrame " + frame.getPayload().length);
	}


	@Override
	public void onTextFrame(final WebSocket websocket, WebSocketFrame frame) {
		// Text is handled per frame, not per assembled message; onTextMessage is left empty so
		// each payload is processed once.
		SDLActivity.runOnUi(frame.getPayloadText());
	}

	@Override
	public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
	}
	
	public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
	}
    

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {
    }


    @Override
    public void onTextMessage(WebSocket websocket, String text) {
    }

    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) {
    }


	@Override
	public void onBinaryMessage(WebSocket websocket, byte[] binary) {
	}
	
	

	@Override
	public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
	}

	@Override
	public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
	}

	@Override
	public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {
	}

	@Override
	public void onMessageError(WebSocket websocket, WebSocketException cause,
							   List<WebSocketFrame> frames) {
		KitLogger.logError(WebSocketThread.tag, "onMessageError");
	}

	@Override
	public void onMessageDecompressionError(WebSocket websocket,
											WebSocketException cause, byte[] compressed) {
		KitLogger.logError(WebSocketThread.tag, "onMessageDecompressionError");
	}

	@Override
	public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {
	}

	@Override
	public void onConnectError(WebSocket websocket, WebSocketException cause) {
		KitLogger.logError(WebSocketThread.tag, "onConnectError");
	}

	@Override
	public void onFrame(WebSocket websocket, WebSocketFrame frame) {
	}

	@Override
	public void handleCallbackError(WebSocket websocket, Throwable cause) {
		// Covers exceptions thrown by these listener methods themselves, which are logged by name
		// only.
		KitLogger.logError(WebSocketThread.tag, "handleCallbackError");
	}

	@Override
	public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
		KitLogger.logError(WebSocketThread.tag, "onSendError");
	}

	@Override
	public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {
	}

	@Override
	public void onStateChanged(WebSocket webSocket, WebSocketState state) {
		KitLogger.logError(WebSocketThread.tag, "onStateChanged " + state);
		// Only CLOSED and OPEN produce listener messages; other states such as CONNECTING or
		// CLOSING are only logged.
		if(state == WebSocketState.CLOSED) {
			if(SDLActivity.callEventListener != null) {
				SDLActivity.callEventListener.onMessage("{\"msgtype\":\"EventSocketClosed\"}");
			}
		}
		else if(state == WebSocketState.OPEN) {
			if(SDLActivity.callEventListener != null) {
				SDLActivity.callEventListener.onMessage("{\"msgtype\":\"EventSocketOpened\"}");
			}
		}
	}

	@Override
	public void onThreadCreated(WebSocket webSocket, ThreadType threadType, Thread thread) {
	}

	@Override
	public void onThreadStarted(WebSocket webSocket, ThreadType threadType, Thread thread) {
	}

	@Override
	public void onThreadStopping(WebSocket webSocket, ThreadType threadType, Thread thread) {
	}

	@Override
	public void onFrameError(WebSocket webSocket,
							 WebSocketException cause, WebSocketFrame frame) {
		KitLogger.logError(WebSocketThread.tag, "onFrameError");
	}
}
