// Stand-in for ChatKit (not served by the registry): which view holder and layout show a message, chosen by
// its direction (outcoming when its user is the adapter's sender) and by the first registered content type
// whose checker accepts it; the text holders show the rest. Holders are built from their (View) constructor.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.List;

public class MessageHolders {
    /** Tells whether a message has the content of a registered type. */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    public abstract static class BaseMessageViewHolder<MESSAGE> extends RecyclerView.ViewHolder {
        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(MESSAGE message);
    }

    public abstract static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> {
        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage>
            extends BaseMessageViewHolder<MESSAGE> {
        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Index 0 of holders and layouts is incoming, 1 outcoming. */
    private static final class Config {
        final byte type;
        final ContentChecker checker;
        final Class<?>[] holders = new Class<?>[2];
        final int[] layouts = new int[2];

        Config(byte type, ContentChecker checker) {
            this.type = type;
            this.checker = checker;
        }
    }

    /** The text holders first, then the content types in the order registered. */
    private final List<Config> configs = new ArrayList<>();

    public MessageHolders() {
        // The text slots start empty, where ChatKit fills them with its default text holders and
        // layouts; a text message needs both set…TextConfig calls before it can be shown here.
        configs.add(new Config((byte) 0, null));
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        configs.get(0).holders[0] = holder;
        configs.get(0).layouts[0] = layout;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        configs.get(0).holders[1] = holder;
        configs.get(0).layouts[1] = layout;
        return this;
    }

    public <TYPE extends MessageContentType> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, int outcomingLayout,
            ContentChecker<TYPE> contentChecker) {
        // Any byte is taken as the type, including 0, which ChatKit rejects; here the type only
        // reaches the checker.
        Config config = new Config(type, contentChecker);
        config.holders[0] = incomingHolder;
        config.layouts[0] = incomingLayout;
        config.holders[1] = outcomingHolder;
        config.layouts[1] = outcomingLayout;
        configs.add(config);
        return this;
    }

    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int index = 0;
        for (int i = 1; i < configs.size() && index == 0; i++) {
            if (configs.get(i).checker.hasContentFor(message, configs.get(i).type)) {
                index = i;
            }
        }
        // The view type is the config index doubled, plus one when outcoming, where ChatKit uses
        // the content type itself, negated for outcoming.
        return index * 2 + (message.getUser().getId().equals(senderId) ? 1 : 0);
    }

    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType) {
        Config config = configs.get(viewType / 2);
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layouts[viewType % 2], parent, false);
        try {
            // A holder with only ChatKit's (View, Object) payload constructor fails here with
            // IllegalStateException.
            return (BaseMessageViewHolder<?>) config.holders[viewType % 2].getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
