/*
 * Keeps the messages of the conversation on screen, together with currentUserId and lastMessageId,
 * and reports each change to one optional Listener. Each method changes the list or a message
 * first and notifies afterwards, so a listener that reads getMessages sees the new state. Lookups
 * scan a copy of the list, then change the shared ChatMessage object they found.
 */
package com.ralmevan.geappkit.webchatkit.store;

import android.graphics.Bitmap;

import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageCache {

    private static MessageCache instance;
    private static final Object lock = new Object();

	/**
	 * Wrapped with synchronizedList for thread-safe single calls; loops go through the getMessages
	 * copy.
	 */
	public List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * UserCache.refreshUser compares this id to decide whether an avatar change applies to the
	 * loaded messages. clear sets it to 0.
	 */
	public int currentUserId;
	public int lastMessageId;
	/**
	 * There is at most one listener; while it is null, changes are made without any callbacks.
	 */
	public Listener listener;

    public static MessageCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageCache();
            }
            return instance;
        }
    }

    private MessageCache() {

    }

	/**
	 * Empties the list and sets both ids to 0 before onCleared fires.
	 */
	public final void clear() {
		messages.clear();
		currentUserId = 0;
		lastMessageId = 0;

		if (listener != null) {
			listener.onCleared();
		}
	}

	public final List<ChatMessage> getMessages() {
		List<ChatMessage> newMessages = new ArrayList<>();
		newMessages.addAll(messages);
		return newMessages;
	}

	/**
	 * Status is forced to Sending before the message is appended, whatever it held before.
	 */
	public final void addPendingMessage(ChatMessage message) {
		message.status = MessageStatus.ChatMessageStatusSending;
		messages.add(message);

		if (listener != null) {
			listener.onMessageAdded(message);
		}
	}

	/**
	 * Appends at the end of the list and notifies in the same way as addPendingMessage.
	 */
	public final void appendPendingMessage(ChatMessage message) {
		message.status = MessageStatus.ChatMessageStatusSending;
		messages.add(message);

		if (listener != null) {
			listener.onMessageAdded(message);
		}
	}

	/**
	 * Matches the given id against localMessageId and removes only the first match. Nothing is
	 * reported when no message matches.
	 */
	public final void removeMessage(int localMessageId) {
		ChatMessage foundMessage = null;
		for (ChatMessage message : getMessages()) {
			if (message.localMessageId == localMessageId) {
				foundMessage = message;
				break;
			}
		}

		if (foundMessage != null) {
			messages.remove(foundMessage);

			if (listener != null) {
				listener.onMessageRemoved(foundMessage);
			}
		}
	}

	/**
	 * Changes only the first message whose payload.getMessageId() equals messageId. Does nothing when
	 * none matches.
	 */
	public final void updateMessageStatus(int messageId, MessageStatus status) {
		ChatMessage foundMessage = null;
		for (ChatMessage message : getMessages()) {
			if (message.payload.getMessageId() == messageId) {
				foundMessage = message;
				break;
			}
		}

		if (foundMessage != null) {
			foundMessage.status = status;

			if (listener != null) {
				listener.onMessageStatusChanged(foundMessage);
			}
		}
	}

	/**
	 * Matches on payload.getMessageId() like updateMessageStatus. The bitmap is set only when the
	 * message already has an image holder, but the status becomes SentReceived either way.
	 * Listeners get onMessageStatusChanged for this change.
	 */
	public final void updateMessageImage(int messageId, Bitmap bitmap) {
		ChatMessage foundMessage = null;
		for (ChatMessage message : getMessages()) {
			if (message.payload.getMessageId() == messageId) {
				foundMessage = message;
				break;
			}
		}

		if (foundMessage != null) {
			if (foundMessage.image != null) {
				foundMessage.image.bitmap = bitmap;
			}

			foundMessage.status = MessageStatus.ChatMessageStatusSentReceived;

			if (listener != null) {
				listener.onMessageStatusChanged(foundMessage);
			}
		}
	}

	/**
	 * Callbacks run synchronously on the thread that changed the cache.
	 */
	public interface Listener {
		void onMessageAdded(ChatMessage message);
		void onMessageRemoved(ChatMessage message);
		void onMessageStatusChanged(ChatMessage message);
		void onMessageProgress(ChatMessage message, int percent);
		void onMessageUpdated(ChatMessage message);
		// ChatCache: the server's copy of a message sent here, which replaced the one of that local id
		void onMessageSent(ChatMessage message, int localMessageId);
		void onMessageReceived(ChatMessage message);

		void onCleared();
	}
}
