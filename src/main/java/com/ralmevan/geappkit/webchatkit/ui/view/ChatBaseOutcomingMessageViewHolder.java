/*
 * Shows this user's messages with the same fields as incoming rows: the constructor restyles the
 * shared bubble once, and bind delegates to the incoming holder's static routine.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import co.ralmevan.myassistant.R;

import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Chat row of a message of this user: the incoming row's layout and views, its bubble at the end in
 * the outgoing colour.
 */
public class ChatBaseOutcomingMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ChatMessage>
{
    public ChatBaseOutcomingMessageViewHolder(View itemView)
    {
        super(itemView);

        // The bubble's parent must be a FrameLayout, since its layout params are cast to that type
        // to set the gravity.
        final View bubble = itemView.findViewById(R.id.message_bubble);
        bubble.setBackgroundResource(R.drawable.bubble_outcoming);
        ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = Gravity.END;
    }

    @Override
    public final void onBind(ChatMessage message)
    {
        bind(message);
    }

    public void bind(ChatMessage message)
    {
        // onBind is final, so a subclass overrides bind to add fields.
        ChatBaseIncomingMessageViewHolder.bindViews(itemView, message);
    }
}
