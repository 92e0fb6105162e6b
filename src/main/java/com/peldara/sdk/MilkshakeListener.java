/*
 * Callbacks from MilkShake that update the current user's UI, ask for a gender, and deliver the
 * chat-user list.
 */
package com.peldara.sdk;

import com.google.firebase.database.Query;
import com.peldara.sdk.model.MilkshakeUser;

import java.util.List;

public interface MilkshakeListener {
    void createChatListForUser(List<MilkshakeUser> chats, Query ref);

    void updateCurrentUserUi(MilkshakeUser user);

    void showGenderDialog();
}
