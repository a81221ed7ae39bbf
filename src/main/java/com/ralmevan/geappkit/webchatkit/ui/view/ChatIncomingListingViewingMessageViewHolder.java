/*
 * Runs the shared incoming-row binding, then reads both shown values from message.listingViewing,
 * so this row only suits messages that carry a viewing. The two text views are looked up once,
 * when the row is built.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;
import android.widget.TextView;

import co.ralmevan.myassistant.R;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.model.ChatMessage;

/**
 * Chat row for an incoming listing viewing: its description and the day.
 */
public class ChatIncomingListingViewingMessageViewHolder extends ChatBaseIncomingMessageViewHolder
{
    public final TextView descriptionView;
    public final TextView dateView;

    public ChatIncomingListingViewingMessageViewHolder(View itemView)
    {
        super(itemView);

        descriptionView = itemView.findViewById(R.id.listing_viewing_description_text_view);
        dateView = itemView.findViewById(R.id.listing_viewing_date_text_view);
    }

    @Override
    public final void bind(final ChatMessage message)
    {
        super.bind(message);
        descriptionView.setText(message.listingViewing.getDescription());
        // DateUtil.formatDate decides how the viewing's date is rendered.
        dateView.setText(DateUtil.formatDate(message.listingViewing.getDate()));
    }
}
