package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;
import android.widget.TextView;

import co.ralmevan.myassistant.R;

import chat.ChatMessage;

/**
 * Chat row for an incoming listing viewing. The constructor only looks up its description and date
 * views and does not keep them.
 */
public class ChatIncomingListingViewingMessageViewHolder extends ChatBaseIncomingMessageViewHolder
{
    public ChatIncomingListingViewingMessageViewHolder(View itemView)
    {
        super(itemView);

        final TextView descriptionView = itemView.findViewById(R.id.listing_viewing_description_text_view);
        final TextView dateView = itemView.findViewById(R.id.listing_viewing_date_text_view);
    }

    @Override
    public final void bind(final ChatMessage message)
    {
        super.bind(message);
        throw null;
    }
}
