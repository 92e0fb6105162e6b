/*
 * Shows a five-column grid whose cells are native ads from AppNextProfileAds. onCreateView
 * inflates the layout and finds the grid, and onViewCreated gives it a grid layout manager and
 * spacing. onActivityCreated then requests the ads, and only when the listener delivers them is a
 * GamesAdapter built and attached. The grid stays empty until then. Each cell is bound by handing
 * its view to the matching ProfileNativeAdBinder.
 */
package com.peldara.sdk.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jhs.approcketsdk.R;
import com.peldara.sdk.ads.AppNextProfileAds;
import com.peldara.sdk.ads.LoadListener;
import com.peldara.sdk.ads.ProfileNativeAdBinder;

import java.util.List;

public class UsersGamesFragment extends Fragment {

    private AppNextProfileAds profileAds;
    private RecyclerView gamesGrid;
    private GamesAdapter gamesAdapter;

    /**
     * Adds the same pixel gap on all four sides of every cell. With a space of 5, neighbouring
     * cells end up 10 pixels apart and the outer edge gets 5.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_users_games, container, false);

        gamesGrid = rootView.findViewById(R.id.games_recyclerView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Five cells per row, filled top to bottom.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(gamesGrid.getContext(), 5, GridLayoutManager.VERTICAL, false);
        gamesGrid.setLayoutManager(gridLayoutManager);
        SpacesItemDecoration decoration = new SpacesItemDecoration(5);
        gamesGrid.addItemDecoration(decoration);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        profileAds = new AppNextProfileAds(getContext());
        // The adapter is created inside the callback, so the grid only gets an adapter once ads
        // arrive. Each load creates a new adapter over the delivered list.
        profileAds.getNativeAds(new LoadListener<ProfileNativeAdBinder>() {
            @Override
            public void onAdsLoaded(List<ProfileNativeAdBinder> adBinders) {
                gamesAdapter = new GamesAdapter(adBinders);
                gamesGrid.setAdapter(gamesAdapter);
            }
        });
    }

    public class GamesViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public GamesViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }

    /**
     * Shows one cell per binder in the list, at the same position. An empty list gives an empty
     * grid.
     */
    private class GamesAdapter extends RecyclerView.Adapter<GamesViewHolder> {

        private List<ProfileNativeAdBinder> binders;

        public GamesAdapter(List<ProfileNativeAdBinder> binders) {
            this.binders = binders;
        }

        @Override
        public GamesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_profile_ad, null);
            return new GamesViewHolder(v);
        }

        @Override
        public void onBindViewHolder(GamesViewHolder holder, int position) {
            ProfileNativeAdBinder adBinder = binders.get(position);
            // The binder fills the inflated ad layout itself, so this adapter never touches the
            // ad's individual views.
            adBinder.bindToView(holder.view);
        }

        @Override
        public int getItemCount() {
            return binders.size();
        }
    }

}
