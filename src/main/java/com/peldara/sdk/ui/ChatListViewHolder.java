/*
 * Holds the views of one chat-list row and switches the row between its unread and read looks.
 */
package com.peldara.sdk.ui;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class ChatListViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    TextView mUsername;
    TextView mLastMessage;
    RoundedImageView mProfileImage;
    View mNotify;

    ChatListViewHolder(View view) {
        super(view);
        parent = view;

        mUsername = view.findViewById(R.id.text_chat_list_username);
        mLastMessage = view.findViewById(R.id.text_chat_list_message);
        mProfileImage = view.findViewById(R.id.img_profile);
        mNotify = view.findViewById(R.id.text_chat_list_new_notify);
    }

    /**
     * True bolds the name and last message on top of their current typeface and shows the marker;
     * false resets both to the default typeface, dropping any other style, and hides the marker
     * while it keeps its space.
     */
    void setHasNewMessage(boolean hasNewMessage) {
        if (hasNewMessage) {
            mUsername.setTypeface(mUsername.getTypeface(), Typeface.BOLD);
            mLastMessage.setTypeface(mLastMessage.getTypeface(), Typeface.BOLD);
            mNotify.setVisibility(View.VISIBLE);
        } else {
            mUsername.setTypeface(Typeface.DEFAULT);
            mLastMessage.setTypeface(Typeface.DEFAULT);
            mNotify.setVisibility(View.INVISIBLE);
        }
    }

}
