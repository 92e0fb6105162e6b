/*
 * Pairs a chat partner with the last chat summary for one list row, where either may be missing
 * depending on which constructor was used, plus a new-message flag the list toggles. compareTo
 * orders rows by whether and when they last chatted.
 */
package com.peldara.sdk.ui;

import android.support.annotation.NonNull;

import com.peldara.sdk.model.MilkshakeChat;
import com.peldara.sdk.model.MilkshakeUser;

public class MilkshakeChatDisplay implements Comparable<MilkshakeChatDisplay> {

    private MilkshakeUser chatUser;
    private MilkshakeChat lastChat;
    private boolean hasNewMessage = false;


    public MilkshakeChatDisplay(MilkshakeChat lastChat) {
        this.lastChat = lastChat;
    }

    public MilkshakeChatDisplay(MilkshakeUser chatUser) {
        this.chatUser = chatUser;
    }

    public MilkshakeUser getChatUser() {
        return chatUser;
    }

    public void setLastChat(MilkshakeChat lastChat) {
        this.lastChat = lastChat;
    }

    public void setChatUser(MilkshakeUser chatUser) {
        this.chatUser = chatUser;
    }

    private boolean hasChat() {
        return lastChat != null;
    }

    public boolean hasUser() {
        return chatUser != null;
    }

    public void setNewMessage(boolean hasMessage) {
        this.hasNewMessage = hasMessage;
    }

    public boolean hasNewMessage() {
        return this.hasNewMessage;
    }

    /**
     * Dereferences lastChat, so this and the two getters below need a chat to have been set.
     */
    public String getLastMessage() {
        return lastChat.getLastMessage();
    }

    public String getLastUpdated() {
        return String.valueOf(lastChat.getLastUpdated());
    }

    public String getSender() {
        return lastChat.getSender();
    }

    public boolean isUser(String uid) {
        return chatUser != null && chatUser.getUid().equals(uid);
    }

    public MilkshakeChat getLastChat() {
        return lastChat;
    }

    /**
     * Rows without a chat sort first and two chatless rows compare equal; otherwise the older
     * lastUpdated is smaller, for example 100 before 250, so an ascending sort puts the newest
     * chat last.
     */
    @Override
    public int compareTo(@NonNull MilkshakeChatDisplay chatDisplay) {
        int result = 0;
        if (hasChat() && !chatDisplay.hasChat()) {
            result = 1;
        } else if (!hasChat() && chatDisplay.hasChat()) {
            result = -1;
        } else if (hasChat() && chatDisplay.hasChat()) {
            result = Long.compare(getLastChat().getLastUpdated(),
                    chatDisplay.getLastChat().getLastUpdated());
        }
        return result;
    }

}
