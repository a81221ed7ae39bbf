/*
 * Shows a received chat message that carries a listing offer. The shared incoming-row binding runs
 * first, then the offer's description and price go into two text views that are looked up once,
 * when the row is built.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;
import android.widget.TextView;

import com.ralmevan.geappkit.text.TextFormat;

import co.ralmevan.myassistant.R;

import java.util.Locale;

import com.ralmevan.geappkit.webchatkit.model.ChatMessage;

public class ChatIncomingListingOfferMessageViewHolder extends ChatBaseIncomingMessageViewHolder
{
    public final TextView descriptionView;
    public final TextView priceView;

    public ChatIncomingListingOfferMessageViewHolder(View itemView)
    {
        super(itemView);

        descriptionView = itemView.findViewById(R.id.listing_offer_description_text_view);
        priceView = itemView.findViewById(R.id.listing_offer_price_text_view);
    }

    @Override
    public final void bind(ChatMessage message)
    {
        super.bind(message);

        // Expects message.listingOffer to be set, because bind reads it without a null check.
        final String description = message.listingOffer.getDescription();
        descriptionView.setText(description);

        final String price = TextFormat.formatPrice(message.listingOffer.getPrice());
        // The currency symbol sits directly before the formatted amount, with no space between
        // them.
        final String priceText =
            String.format(Locale.US, "%s%s", message.listingOffer.getCurrencySymbol(), price);

        priceView.setText(priceText);
    }
}
