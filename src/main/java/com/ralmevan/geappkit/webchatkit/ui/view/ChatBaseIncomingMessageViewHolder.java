/*
 * Binds a ChatMessage into a row through one static routine that the outgoing holder also calls,
 * so both sides show the same fields. onBind is final and forwards to bind, which is the method a
 * subclass overrides; calling super.bind keeps the shared fields filled.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralmevan.myassistant.R;

import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;
import com.ralmevan.geappkit.webchatkit.util.MessageFormatter;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Chat row of a message from the other user. bind fills what every row's layout may hold: the
 * time, the status, the text (a bracketed label for a listing or user message) and the image.
 */
public class ChatBaseIncomingMessageViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<ChatMessage>
{
    public ChatBaseIncomingMessageViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public final void onBind(ChatMessage message)
    {
        bind(message);
    }

    public void bind(ChatMessage message)
    {
        bindViews(itemView, message);
    }

    /**
     * Every layout must hold the time and status views, which are used unchecked; the text and
     * image views are optional and skipped when absent.
     */
    static void bindViews(View itemView, ChatMessage message)
    {
        final TextView timeView = itemView.findViewById(R.id.message_time_text_view);
        // getTimeFormat follows the device's 12- or 24-hour setting.
        timeView.setText(DateFormat.getTimeFormat(itemView.getContext()).format(message.getCreatedAt()));

        final TextView statusView = itemView.findViewById(R.id.message_status_text_view);
        statusView.setText(statusLabel(message.status));

        final TextView textView = itemView.findViewById(R.id.message_text_view);
        if (textView != null)
        {
            // The label depends on the payload type, so message.payload is read here for every row
            // that has a text view.
            textView.setText(MessageFormatter.formatPlaceholder(message.getText(), message.payload.getType()));
        }

        final ImageView imageView = itemView.findViewById(R.id.message_image_view);
        if (imageView != null)
        {
            // The placeholder also covers an image not yet loaded, and it replaces any bitmap a
            // recycled row still shows.
            if (message.image != null && message.image.bitmap != null)
            {
                imageView.setImageBitmap(message.image.bitmap);
            }
            else
            {
                imageView.setImageDrawable(ChatResources.getInstance().getPlaceholderDrawable());
            }
        }
    }

    /**
     * Maps the five in-progress or failed states to labels from the resource provider.
     */
    private static String statusLabel(MessageStatus status)
    {
        final ChatResources.ResourceProvider labels = ChatResources.getInstance().provider;
        if (status == MessageStatus.ChatMessageStatusSending)
        {
            return labels.getSendLabel();
        }
        else if (status == MessageStatus.ChatMessageStatusSendFailed)
        {
            return labels.getSendFailedLabel();
        }
        else if (status == MessageStatus.ChatMessageStatusSendBlocked)
        {
            return labels.getBlockedLabel();
        }
        else if (status == MessageStatus.ChatMessageStatusDownloading)
        {
            return labels.getDownloadingLabel();
        }
        else if (status == MessageStatus.ChatMessageStatusDownloadFailed)
        {
            return labels.getDownloadFailedLabel();
        }
        // Any other status gets an empty label, so the status view shows no text.
        return "";
    }
}
