/*
 * Sends chat messages and delete requests over the socket and applies the server's replies to the
 * local cache and database. sendMessage marks a message as failed at once when the user is logged
 * out or the send fails. It also creates a conversation entry for a new recipient. Replies to sent
 * messages either confirm the message, store its image and ack it, or mark it blocked or failed.
 * Pushed messages are handled and acked, and a successful delete reply removes the stored message.
 */
package com.ralmevan.geappkit.webchatkit.center;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.manager.ImageCache;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.webchatkit.model.MessageEntry;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;
import com.ralmevan.geappkit.webchatkit.protocol.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatDeleteMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.handler.DeleteMessageMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.MessageEventMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.MessageMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.DeleteMessageRequest;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.DeleteMessageResponse;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.MessageAckRequest;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.MessageResponse;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.SendMessageRequest;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geappkit.webchatkit.util.MessageFormatter;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;

public final class MessageCenter {
    private static MessageCenter instance;
    private static final Object lock = new Object();

    public static MessageCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageCenter();
            }
            return instance;
        }
    }

    private MessageCenter() {

    }

    /**
     * The request is built first and dropped silently when the user is logged out; no failure is
     * recorded for the caller.
     */
    public static void sendDeleteMessageRequest(int userId, int lastMessageId) {
        DeleteMessageRequest request = new DeleteMessageRequest();
        ChatProto.DeleteMessage.Builder message = ChatProto.DeleteMessage.newBuilder();
        message.setChatUserId(userId);
        message.setMessageId(lastMessageId);
        request.builder.setDeleteMessage(message.build());

        if (AuthCenter.getInstance().loggedIn) {
            ChatSocketManager.getInstance().send(request);
        }
    }

    /**
     * localId is the id the pending message was cached under. The failure updates below and the
     * later reply both refer to the message by this id.
     */
    public static void sendMessage(int localId, int userId, byte messageType, String messageBody) {
        SendMessageRequest message = new SendMessageRequest();
        // The local id travels with the request so the reply's localMessageId can be matched to
        // this message.
        message.builder.setLocalMessageId(localId);
        message.builder.setToUserId(userId);
        message.builder.setType(messageType);
        message.builder.setContent(messageBody);

        if (AuthCenter.getInstance().loggedIn) {
            // A false return from send is handled like being logged out: the cached message is
            // marked SendFailed.
            if (!ChatSocketManager.getInstance().send(message)) {
                ChatCache.getInstance().updateMessageStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
            }
        } else {
            ChatCache.getInstance().updateMessageStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
        }

        // A conversation entry is made only when none exists for this user. chatUserId holds userId
        // because findItem matches on it. lastMessageTime holds the send time.
        if (ConversationCache.getInstance().findItem(userId) == null) {
            // The entry is added whether or not the send worked, so a new recipient gets a
            // conversation either way.
            Conversation conversation = new Conversation();
            conversation.chatId = 0;
            conversation.chatUserId = userId;
            // lastMessage holds the formatter's placeholder for this body and type, not
            // necessarily the raw body.
            conversation.lastMessage = MessageFormatter.formatPlaceholder(messageBody, messageType);
            conversation.unreadCount = 0;
            conversation.lastMessageTime = DateUtil.currentTimestamp();

            ChatCache.getInstance().addChat(conversation);
        }
    }

    /**
     * Handles the server's reply to a message sent from here, found by the localMessageId it
     * echoes back.
     */
    @Subscribe
    public final void onMessageMessageEvent(MessageMessage.Event messageMessageEvent) {
        MessageResponse messageResponse = messageMessageEvent.response;

        int localMessageId = messageResponse.data.getLocalMessageId();
        if (messageResponse.data.getResult() == ChatMessageErrorCode.ChatMessageErrorCodeSucceed.mValue) {
            ChatProto.Message message = messageResponse.data.getMessage();

            // For an image message, the file named in the local pending entry is saved again under
            // the server's message id. This is skipped when there is no pending entry or no image
            // directory.
            if (message.getType() == ChatMessageType.ChatMessageTypeImage.mValue) {
                MessageEntry messageEntry = ChatDatabase.getInstance().queryPendingMessage(localMessageId);
                if (messageEntry != null) {
                    File imageDir = ImageCache.getImageDirectory();
                    if (imageDir != null) {
                        File file = new File(imageDir, messageEntry.message.getImageFile());
                        ImageCache.getInstance().saveImage(file, message.getMessageId());
                    }
                }
            }

            // Deleted only on success, whether or not an image was saved. Blocked and failed
            // results keep the pending entry.
            ChatDatabase.getInstance().deletePendingMessage(localMessageId);

            // The ack goes out only when ChatCache.handleIncomingMessage returns true.
            if (ChatCache.getInstance().handleIncomingMessage(message, localMessageId)) {
                MessageAckRequest ack = new MessageAckRequest();
                ack.builder.setMessageId(message.getMessageId());
                ChatSocketManager.getInstance().send(ack);
            }
        } else if (messageResponse.data.getResult() == ChatMessageErrorCode.ChatMessageErrorCodeBlocked.mValue) {
            ChatCache.getInstance().updateMessageStatus(localMessageId, MessageStatus.ChatMessageStatusSendBlocked);
        } else {
            ChatCache.getInstance().updateMessageStatus(localMessageId, MessageStatus.ChatMessageStatusSendFailed);
        }
    }

    /**
     * Messages pushed by the server have no local id, so 0 is passed in its place.
     */
    @Subscribe
    public final void onMessageEventMessageEvent(MessageEventMessage.Event messageEventMessageEvent) {
        ChatProto.Message message = messageEventMessageEvent.response.data.getMessage();
        if (ChatCache.getInstance().handleIncomingMessage(message, 0)) {
            MessageAckRequest ack = new MessageAckRequest();
            ack.builder.setMessageId(message.getMessageId());
            ChatSocketManager.getInstance().send(ack);
        }
    }

    /**
     * Failed delete replies are ignored; nothing is reverted or reported.
     */
    @Subscribe
    public final void onDeleteMessageMessageEvent(DeleteMessageMessage.Event deleteMessageMessageEvent) {
        DeleteMessageResponse deleteMessageResponse = deleteMessageMessageEvent.response;

        if (deleteMessageResponse.data.getResult() == ChatDeleteMessageErrorCode.ChatDeleteMessageErrorCodeSucceed.mValue) {
            ChatProto.DeleteMessage data = deleteMessageResponse.data.getDeleteMessage();
            ChatDatabase.getInstance().deleteMessage(data.getChatUserId(), data.getMessageId());
        }
    }
}
