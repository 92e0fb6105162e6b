// Stand-in for FirebaseUI's FirebaseRecyclerAdapter, written for this project.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of the options' query, mapped to T, while listening.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<T> items = new ArrayList<>();
    private boolean listening;
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Unlike FirebaseUI, which follows child events and notifies only the changed items,
            // this stub rebuilds the whole list from each value event and then calls
            // notifyDataSetChanged.
            items.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                items.add(child.getValue(options.modelClass));
            }
            notifyDataSetChanged();
            onDataChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            onError(databaseError);
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.query.addValueEventListener(listener);
        }
    }

    public void stopListening() {
        listening = false;
        options.query.removeEventListener(listener);
        items.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    public void onDataChanged() {
    }

    public void onError(DatabaseError error) {
        Log.w("FirebaseRecyclerAdapter", error.toString());
    }
}
