/*
 * Keeps the agent WebSocket connected while SDLActivity.isConnected is true. Once a second it
 * checks the shared socket and, if it is missing or not open, replaces it with a new connection to
 * the current gateway. Connection failures reach the call event listener as EventSocketError and
 * are retried on the next pass.
 */
package com.galberia.xchatkit;

import com.neovisionaries.ws.client.WebSocketFactory;

public class WebSocketThread extends Thread {
    public static String tag = "WebRTC";
    private int connectTimeout = 3000; //milliseconds
    private int pingInterval = 1000; //milliseconds
    
	public WebSocketThread() {

	}


	private void connect() {
		try{
			// The old socket is disconnected before the field is overwritten with a new one.
			if(SDLActivity.webSocket != null) {
				SDLActivity.webSocket.disconnect();
			}

			String wsAddress = SDLActivity.getGateway();
			// With no gateway yet, nothing connects; the loop retries a second later.
			if(wsAddress == null) {
				return;
			}

			KitLogger.logError(tag, "doConnect " + wsAddress);
			
			WebSocketFactory factory = new WebSocketFactory();
            // host names are verified in every build
            factory.setVerifyHostname(true);
			SDLActivity.webSocket = factory.createSocket(wsAddress, connectTimeout);
			SDLActivity.webSocket.setPingInterval(this.pingInterval);
			

			SDLActivity.webSocket.addListener(new WebSocketEventListener(this));
			SDLActivity.webSocket.setAutoFlush(true);
			// connect blocks until the handshake finishes or fails within connectTimeout, throwing
			// on failure into the catch below.
			SDLActivity.webSocket.connect();
		}
		catch(Exception ex) {
			KitLogger.logError(tag, ex.toString());
			if(SDLActivity.callEventListener != null) {
				SDLActivity.callEventListener.onMessage("{\"msgtype\":\"EventSocketError\"}");
			}
		}
    }
    
	@Override
	public void run() {
		KitLogger.logError(tag, "WebSocketThread enter");

		while(SDLActivity.isConnected) {
			try {
				if (SDLActivity.webSocket == null || !SDLActivity.webSocket.isOpen()) {
					connect();
				}

				Thread.sleep(1 * 1000);
			} catch (Exception ex) {
				KitLogger.logError(tag, ex.toString());
			}
		}

		KitLogger.logError(tag, "WebSocketThread exit");
	}
}
