package com.peldara.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat summary stored at chats/<chat id>. The users map holds both participants' uids set to
 * true, so a chat can be queried by orderByChild("/users/<uid>").equalTo(true).
 */
public class MilkshakeChat {

    private String sender;
    private String receiver;
    private String lastMessage;
    private long lastUpdated;
    private Map<String, Boolean> users;

    /**
     * Required by Firebase data mapping.
     */
    public MilkshakeChat() {
    }

    public MilkshakeChat(MilkshakeChatMessage message) {
        sender = message.getSender();
        receiver = message.getReceiver();
        lastMessage = message.getMessage();
        lastUpdated = message.getTimeSent();
        users = new HashMap<>();
        users.put(sender, true);
        users.put(receiver, true);
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Map<String, Boolean> getUsers() {
        return users;
    }

    /**
     * The participant that is not myUid.
     */
    public String getChatUserId(String myUid) {
        return myUid.equals(sender) ? receiver : sender;
    }
}
