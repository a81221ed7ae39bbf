// Stand-in for ChatKit (not served by the registry): the adapter of a MessagesList. Position 0 holds the
// newest message; messages are found by getId().
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<MESSAGE>> {
    private final String senderId;
    private final MessageHolders holders;
    private final List<MESSAGE> items = new ArrayList<>();
    private RecyclerView list;

    /** senderId: the id of the user whose messages are outcoming. */
    public MessagesListAdapter(String senderId, MessageHolders holders) {
        this.senderId = senderId;
        this.holders = holders;
    }

    /** Adds the newest message. */
    public void addToStart(MESSAGE message, boolean scroll) {
        // No date header is added, unlike ChatKit, which puts one between messages of different
        // days.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && list != null) {
            list.scrollToPosition(0);
        }
    }

    /** Adds older messages, newest first, or oldest first when reverse. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        // The list is copied, where ChatKit reverses the caller's own list in place.
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    /** Replaces the message of id oldId; false when there is none. */
    public boolean update(String oldId, MESSAGE message) {
        int index = indexOf(oldId);
        if (index < 0) {
            return false;
        }
        items.set(index, message);
        notifyItemChanged(index);
        return true;
    }

    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    public void delete(MESSAGE message) {
        int index = indexOf(message.getId());
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MessageHolders.BaseMessageViewHolder<MESSAGE> onCreateViewHolder(ViewGroup parent, int viewType) {
        return (MessageHolders.BaseMessageViewHolder<MESSAGE>) holders.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder<MESSAGE> holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
    }
}
