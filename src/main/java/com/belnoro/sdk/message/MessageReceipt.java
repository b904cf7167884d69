package com.belnoro.sdk.message;

/**
 * Tells the server that a frame arrived.
 */
public class MessageReceipt {

    /**
     * The receipt carries the frame's id and goes back to its sender: the frame's fromUser is the
     * receipt's ToUserName, its toUser the receipt's FromUserName.
     */
    public static void send(String msgId, String fromUser, String toUser, String tenantId) {
        // msgId passes through unchanged, so the receipt names the frame it acknowledges.
        MessageSender.sendAutoReply(msgId, fromUser, toUser, tenantId);
    }
}
