/*
 * Holds one chat bubble row whose layout carries both a sent and a received text view, with only
 * one shown at a time.
 */
package com.peldara.sdk.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jhs.approcketsdk.R;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
    private final TextView mSentMessage;
    private final TextView mReceivedMessage;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);
        mSentMessage = itemView.findViewById(R.id.chat_message_sent);
        mReceivedMessage = itemView.findViewById(R.id.chat_message_received);
    }

    public void setMessage(String message, boolean isSent) {
        // The hidden view is INVISIBLE, not GONE, so it still takes its space; only the shown view
        // gets the new text, and the other keeps its old text.
        mReceivedMessage.setVisibility(isSent ? View.INVISIBLE : View.VISIBLE);
        mSentMessage.setVisibility(isSent ? View.VISIBLE : View.INVISIBLE);

        if (isSent) {
            mSentMessage.setText(message);
        } else {
            mReceivedMessage.setText(message);
        }
    }
}
