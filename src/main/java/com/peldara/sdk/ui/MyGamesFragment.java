/*
 * Shows a static games screen by inflating one layout, with no state or logic.
 */
package com.peldara.sdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jhs.approcketsdk.R;

public class MyGamesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_my_games, container, false);
    }
}
