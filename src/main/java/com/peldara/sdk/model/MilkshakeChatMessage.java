/*
 * Data holder for one chat message: sender and receiver ids, the text and the send time. Neither
 * constructor sets senderUsername, which arrives only through its setter.
 */
package com.peldara.sdk.model;

public class MilkshakeChatMessage {

    private String sender;
    private String receiver;
    private String senderUsername;
    private String message;
    private long timeSent;

    /**
     * Leaves every field null or zero.
     */
    public MilkshakeChatMessage() {
    }

    public MilkshakeChatMessage(String sender, String receiver, String message, long timeSent) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.timeSent = timeSent;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }
}
