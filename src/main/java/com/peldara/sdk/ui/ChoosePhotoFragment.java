/*
 * Shows a screen with take-photo and choose-photo buttons, or a back-to-chat view, and passes the
 * button taps to the host activity. The host must implement Callback, which onAttach checks; the
 * button listeners are wired in onActivityCreated, after onCreateView has found the views.
 */
package com.peldara.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jhs.approcketsdk.R;

public class ChoosePhotoFragment extends Fragment {

    private View layoutChoose;
    private View layoutDone;

    private Button takePhotoBtn;
    private Button choosePhotoBtn;
    private Button backToChatBtn;

    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_photo, container, false);

        layoutChoose = view.findViewById(R.id.layout_choose_photo);
        layoutDone = view.findViewById(R.id.layout_back_to_chat);

        takePhotoBtn = view.findViewById(R.id.btn_take_photo);
        choosePhotoBtn = view.findViewById(R.id.btn_choose_photo);
        backToChatBtn = view.findViewById(R.id.btn_back_to_chat);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement Callback fails here with a ClassCastException naming
            // the activity class, rather than later on a tap.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent not implementing callback: " + getActivity().getClass()
                    .getSimpleName());

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has run by now, so the buttons found there are set.
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onTakePhoto();
            }
        });

        choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onChoosePhoto();
            }
        });

        backToChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the activity's normal back handling instead of a Callback method.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Both switch methods need onCreateView to have run, or the layout fields are still null; the
     * hidden layout is INVISIBLE, so it keeps its space.
     */
    public void showBackToChatView() {
        layoutChoose.setVisibility(View.INVISIBLE);
        layoutDone.setVisibility(View.VISIBLE);
    }

    public void showChooseView() {
        layoutChoose.setVisibility(View.VISIBLE);
        layoutDone.setVisibility(View.INVISIBLE);
    }

    /**
     * Implemented by the host activity; each method is called on the matching button tap.
     */
    public interface Callback {
        void onTakePhoto();

        void onChoosePhoto();
    }
}
