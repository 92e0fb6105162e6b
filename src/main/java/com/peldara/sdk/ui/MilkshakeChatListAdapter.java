/*
 * Binds a list of chat display entries to rows that show the partner's profile photo, name and
 * new-message marker. Photos load from Firebase Storage through Glide. A row tap clears the
 * entry's new-message flag before handing its user to the callback. The list is held by reference,
 * so changes made by its owner show once the adapter is notified.
 */
package com.peldara.sdk.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.model.MilkshakeUser;

import java.util.List;

public class MilkshakeChatListAdapter extends RecyclerView.Adapter<ChatListViewHolder> {

    private static final String TAG = "MilkshakeChatListAdapter";
    private ChatListCallback mCallback;
    private List<MilkshakeChatDisplay> mChats;
    /**
     * Taken from the MilkShake singleton when the adapter is built; each user's profile string is
     * resolved as a path in this storage.
     */
    private FirebaseStorage mStorage = MilkShake.getInstance().getStorage();

    public MilkshakeChatListAdapter(List<MilkshakeChatDisplay> chats, ChatListCallback callback) {
        mCallback = callback;
        mChats = chats;
    }

    @Override
    public ChatListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_list, parent, false);
        return new ChatListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChatListViewHolder holder, int position) {
        final MilkshakeChatDisplay display = mChats.get(position);
        // Entries without a user get no image, name or click listener; a recycled row's are
        // cleared in the else branch.
        if (display.hasUser()) {
            final MilkshakeUser user = display.getChatUser();
            if (user.getProfile() != null) {
                StorageReference photoRef = mStorage.getReference(user.getProfile());
                Glide.with(holder.mProfileImage.getContext())
                        .using(new FirebaseImageLoader()).load(photoRef)
                        .into(holder.mProfileImage);
            } else {
                // The row's pending load is cancelled and the placeholder set, so a recycled row
                // does not keep or later get another user's photo.
                Glide.clear(holder.mProfileImage);
                holder.mProfileImage.setImageResource(R.mipmap.profile_photo);
            }
            Log.d(TAG, "onBindViewHolder, user: " + user.getUsername() + ", uid: " + user.getUid() + ", profile: " + user.getProfile());
            holder.setHasNewMessage(display.hasNewMessage());
            holder.mUsername.setText(user.getUsername());

            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, since rows may have moved after binding
                    // and the bound position could then point at another entry.
                    int position = holder.getAdapterPosition();
                    MilkshakeChatDisplay chat = mChats.get(position);
                    if (chat.hasNewMessage()) {
                        // Only the model changes here; the row's marker updates the next time it
                        // is bound.
                        chat.setNewMessage(false);
                    }
                    mCallback.onChatUserSelected(chat.getChatUser());
                }
            });
        } else {
            Glide.clear(holder.mProfileImage);
            holder.mProfileImage.setImageDrawable(null);
            holder.setHasNewMessage(display.hasNewMessage());
            holder.mUsername.setText(null);
            holder.parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mChats.size();
    }

    /**
     * Implemented by the screen that owns the list; it receives the tapped row's user and is not
     * called for rows without a user, since those get no listener.
     */
    public interface ChatListCallback {
        void onChatUserSelected(MilkshakeUser user);
    }
}
