/*
 * Holds one row of a user list, with the row's root view, username text and rounded profile image
 * looked up once so adapters can bind without searching the view tree again.
 */
package com.peldara.sdk.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Shared view holder for RecyclerView lists of users.
 */
public class UserListViewHolder extends RecyclerView.ViewHolder {

    public RoundedImageView mProfileImage;
    public TextView mUsername;

    /**
     * The row's root view, kept so callers can attach click handlers to the whole row.
     */
    public View parent;

    public UserListViewHolder(View itemView) {
        super(itemView);

        parent = itemView;

        mUsername = itemView.findViewById(R.id.text_user_list_username);
        mProfileImage = itemView.findViewById(R.id.img_user_list_profile);
    }

}
