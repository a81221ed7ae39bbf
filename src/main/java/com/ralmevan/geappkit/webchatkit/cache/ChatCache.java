/*
 * Keeps a per-user chat store in step across the SQLite database, the on-disk image folder and the
 * in-memory ConversationCache, MessageCache and UserCache. openForUser must run first for a
 * logged-in user id: it opens that user's database file, prepares the image folder and loads the
 * conversation list, which the other methods then read and change. Sent and received messages
 * enter through handleIncomingMessage. It stores each one, adds it to the open conversation in
 * MessageCache when it belongs there, and updates or creates the conversation row with its preview
 * and unread count. Changes to the conversation list and to users go out as BroadcastRegistry
 * intents, while message changes reach the MessageCache listener.
 */
package com.ralmevan.geappkit.webchatkit.cache;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.db.ChatOpenHelper;
import com.ralmevan.geappkit.webchatkit.image.ImageDownloader;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.manager.ImageCache;
import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.ralmevan.geappkit.webchatkit.model.ChatUser;
import com.ralmevan.geappkit.webchatkit.model.ImageHolder;
import com.ralmevan.geappkit.webchatkit.model.ListingOffer;
import com.ralmevan.geappkit.webchatkit.model.ListingViewing;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.protocol.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geappkit.webchatkit.store.MessageCache;
import com.ralmevan.geappkit.webchatkit.store.UserCache;
import com.ralmevan.geappkit.webchatkit.util.BitmapUtils;
import com.ralmevan.geappkit.webchatkit.util.MessageFormatter;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static entry point that keeps the chat database, the image cache and the in-memory stores in
 * step, announcing changes by broadcast. A Conversation serves as a chat row here: chatId is the chat
 * row id, chatUserId the other user's id, lastMessage the preview text, unreadCount the unread count and lastMessageTime
 * the last message time.
 */
final public class ChatCache {

    // Singleton Support.
    private static ChatCache instance = null;
    private static final Object lock = new Object();

    /**
     * Both the creation and the read happen inside the lock, so concurrent first calls create only
     * one object and every caller gets that same object.
     */
    public static ChatCache getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new ChatCache();
            return instance;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private ChatCache(){

    }

    /**
     * The other methods use ChatDatabase.db and the caches filled here, so this has to run after
     * login and before them. For user 42 the database file is 42.sqlite and images go under
     * files/media/42.
     */
    public static void openForUser(int userId) {
        // Open DB
        ChatDatabase chatDatabase = ChatDatabase.getInstance();
        Application application = AppInfo.getInstance().application;
        // The user id is set on ChatDatabase before the database is opened, together with the file
        // name derived from the same id.
        chatDatabase.userId = userId;
        String name = String.format(Locale.US, "%d.sqlite", userId);
        // The database of an earlier call (another login) is closed before it is replaced.
        if (chatDatabase.db != null) {
            chatDatabase.db.close();
        }
        // getWritableDatabase opens the file, creating it through ChatOpenHelper if it is missing.
        // The loadChats call below reads from this handle, so it must come first.
        chatDatabase.db = new ChatOpenHelper(application, name).getWritableDatabase();

        // Open cache
        ImageCache imageCache = ImageCache.getInstance();
        File mediaDir = new File(AppInfo.getInstance().application.getFilesDir(), "media");
        // The media parent must exist before the per-user subfolder is made, because File.mkdir
        // creates only the last level of a path.
        if (!mediaDir.exists())
            mediaDir.mkdir();
        imageCache.directory = new File(mediaDir, Integer.toString(userId));
        if (!imageCache.directory.exists())
            imageCache.directory.mkdir();

        // Load conversations into cache.
        ConversationCache conversationCache = ConversationCache.getInstance();
        // Cleared first so the conversations of a previously opened user never mix with this
        // user's list.
        conversationCache.items.clear();
        List<Conversation> chats = ChatDatabase.getInstance().loadChats();
        conversationCache.items.addAll(chats);

        // Broadcast
        Intent intent = new Intent("kChatCacheChangedNotification");
        // Sent only after the list is loaded, so receivers that read ConversationCache see the new
        // user's chats.
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    public static void clearAll() {
        // The in-memory state is emptied and announced before ChatDatabase.clearAll runs.
        MessageCache.getInstance().clear();
        ConversationCache.getInstance().items.clear();
        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
        ChatDatabase.getInstance().clearAll();
    }

    /**
     * On success the generated row id is written back into info.chatId and the chat goes to the
     * front of the list. An id of 0 or less counts as failure: nothing is cached or broadcast, and
     * false is returned.
     */
    public static boolean addChat(Conversation info) {
        // insertChat returns the new row id. The generated id is what ties the cached Conversation
        // to its row for later updateChat and delete calls.
        int id = ChatDatabase.getInstance().insertChat(info);
        if (id > 0) {
            info.chatId = id;
            // Index 0 puts the newest chat at the top of the list.
            ConversationCache.getInstance().items.add(0, info);
            Intent intent = new Intent("kChatCacheChangedNotification");
            BroadcastRegistry.getInstance().sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Deleting a chat also removes the stored messages and the outgoing queue for the other user
     * (info.chatUserId). If no chat row was deleted, nothing else is touched.
     */
    public static boolean deleteChat(Conversation info) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance();
        int chatId = info.chatId;
        // Deletes by row id on the chat table. Whether a row was removed decides if any of the
        // cleanup below runs.
        boolean deleted = chatDatabase.db.delete("chat", "id = ?", new String[]{Integer.toString(chatId)}) > 0;
        if (deleted) {
            ConversationCache conversationCache = ConversationCache.getInstance();
            int id = info.chatId;
            // The loop walks a copy, so neither the removal nor another thread disturbs it.
            for (Conversation item : conversationCache.getItems()) {
                if (item.chatId == id) {
                    conversationCache.items.remove(item);
                    // The broadcast is sent only when the chat was found in the cache and removed.
                    Intent intent = new Intent("kChatCacheChangedNotification");
                    BroadcastRegistry.getInstance().sendBroadcast(intent);
                    break;
                }
            }

            // Update chat_message table
            ChatDatabase messageDatabase = ChatDatabase.getInstance();
            int userId = info.chatUserId;
            // Read before the chat_message rows are deleted below, since afterwards there is no
            // last message id left to record. For user 42 whose last stored message has id 900,
            // delete_message ends up holding 42 and 900. The row is inserted the first time and
            // updated on later deletes, so this code keeps one row per user.
            int lastMessageId = messageDatabase.getLastMessageId(userId);
            if (lastMessageId > 0) {
                // Remember the last deleted message of this user
                if (messageDatabase.findDeleteMessage(userId) == null) {
                    ContentValues values = new ContentValues();
                    values.put("chat_user_id", Integer.toString(userId));
                    values.put("message_id", Integer.toString(lastMessageId));
                    messageDatabase.db.insert("delete_message", null, values);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("message_id", Integer.toString(lastMessageId));
                    messageDatabase.db.update("delete_message", values, "chat_user_id = ?", new String[]{Integer.toString(userId)});
                }
            }
            // Removes the messages in both directions of the conversation with this user.
            messageDatabase.db.delete("chat_message", "from_user_id = ? OR to_user_id = ?",
                    new String[]{Integer.toString(userId), Integer.toString(userId)});

            // Update chat_send_message table
            ChatDatabase sendDatabase = ChatDatabase.getInstance();
            int sendUserId = info.chatUserId;
            // Drops this user's rows from chat_send_message as well.
            sendDatabase.db.delete("chat_send_message", "user_id = ?", new String[]{Integer.toString(sendUserId)});

            // The open message list is cleared only when it shows the conversation being deleted.
            if (MessageCache.getInstance().currentUserId == info.chatUserId) {
                MessageCache.getInstance().clear();
            }
        }
        return  deleted;
    }

    /**
     * Writes a copy with unreadCount 0 to both the database and the cache. Nothing happens when there is
     * no conversation for userId.
     */
    public static void resetUnread(int userId) {
        Conversation info = ConversationCache.getInstance().findItem(userId);
        if (info != null) {
            // Reset this chat
            Conversation update = new Conversation();
            update.chatId = info.chatId;
            update.chatUserId = info.chatUserId;
            update.lastMessage = info.lastMessage;
            update.unreadCount = 0;
            update.lastMessageTime = info.lastMessageTime;

            ChatDatabase.getInstance().updateChat(update);
            ConversationCache.getInstance().updateItem(update);
        }
    }

    /**
     * Makes the conversation with userId the open one in MessageCache, with its stored messages
     * (oldest first, built as handleIncomingMessage builds a new one), and resets its unread count.
     * Returns the messages.
     */
    public static List<ChatMessage> openConversation(int userId) {
        MessageCache messageCache = MessageCache.getInstance();
        // Cleared before currentUserId is set, so the list never holds messages of the previous
        // conversation under the new id. handleIncomingMessage compares against this id.
        messageCache.clear();
        messageCache.currentUserId = userId;
        // me and other are built once and shared by every message of the list. other keeps only
        // the bare id when UserCache has no entry for the user.
        ChatUser me = new ChatUser(Integer.toString(ChatConfig.getInstance().getUserId()),
                ChatConfig.getInstance().getUserName(), ChatConfig.getInstance().getUserAvatar());
        ChatUser other = new ChatUser(Integer.toString(userId));
        User u = UserCache.getInstance().getUser(userId);
        if (u != null) {
            other.name = u.username;
            other.avatar = u.avatar;
        }

        for (ChatProto.Message message : ChatDatabase.getInstance().queryMessages(userId)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.payload = message;
            // The sender id decides which side a stored message is shown on.
            chatMessage.user = message.getFromUserId() == userId ? other : me;
            int type = message.getType();
            if (type == ChatMessageType.ChatMessageTypeImage.mValue) {
                chatMessage.image = new ImageHolder();
                // The stored image file is preferred. Otherwise the message text is decoded as a
                // base64 preview and a download is started for this message.
                chatMessage.image.bitmap = ImageCache.getInstance().loadBitmap(message.getMessageId());
                if (chatMessage.image.bitmap == null) {
                    chatMessage.image.bitmap = BitmapUtils.decodeBase64Image(message.getText());
                    ImageDownloader.getInstance().download(chatMessage);
                }
            } else if (type == ChatMessageType.ChatMessageTypeListing.mValue) {
                // Message types other than these five leave every content field unset, and the
                // text stays only in payload.
                chatMessage.listingContent = ChatClient.getInstance().parseListing(message.getText());
            } else if (type == ChatMessageType.ChatMessageTypeUser.mValue) {
                chatMessage.userContent = ChatClient.getInstance().parseUser(message.getText());
            } else if (type == ChatMessageType.ChatMessageTypeListingOffer.mValue) {
                chatMessage.listingOffer = JsonHelper.getInstance().fromJson(message.getText(), ListingOffer.class);
            } else if (type == ChatMessageType.ChatMessageTypeListingViewing.mValue) {
                chatMessage.listingViewing = JsonHelper.getInstance().fromJson(message.getText(), ListingViewing.class);
            }
            messageCache.messages.add(chatMessage);
        }
        // Runs after the list is built. resetUnread finds the chat in ConversationCache and does
        // nothing when the user has no conversation.
        resetUnread(userId);
        return messageCache.getMessages();
    }

    // This does both insert & replace transparently.
    public static void saveUser(User user) {
        // Existence is checked before saving so the two paths can differ. A replaced user is
        // refreshed in UserCache, while a new one is read back, cached and announced.
        if (ChatDatabase.getInstance().getUser(user.userId) != null) {
            // Replace user
            ChatDatabase.getInstance().saveUser(user);
            UserCache.getInstance().refreshUser(user.userId);
        }
        else {
            // Insert user
            ChatDatabase.getInstance().saveUser(user);
            // Insert into UserCache also
            UserCache userCache = UserCache.getInstance();
            int userId = user.userId;
            // The row is read back instead of caching the argument, so UserCache holds the user as
            // stored. If the read fails, nothing is cached.
            User savedUser = ChatDatabase.getInstance().getUser(userId);
            if (savedUser != null) {
                userCache.users.put(userId, savedUser);
            }
            // The broadcast carries user_id and is sent only on the insert path, even when the
            // read-back returned null.
            Intent intent = new Intent("kChatUserCacheChangedNotification");
            intent.putExtra("user_id", userId);
            BroadcastRegistry.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Nothing is written unless a conversation with userId is cached and the user row is stored.
     * The row is rewritten only when the name or the avatar differs from the stored one.
     */
    public static void updateUserProfile(int userId, String username, String avatar) {
        Conversation existingChat = ConversationCache.getInstance().findItem(userId);
        if (existingChat != null) {

            User currentUser = ChatDatabase.getInstance().getUser(userId);
            if (currentUser != null) {
                boolean updated = false;
                // A user without an avatar has null on either side, which TextUtils.equals takes.
                if (!TextUtils.equals(currentUser.avatar, avatar) || !TextUtils.equals(currentUser.username, username))
                    updated = true;

                if (updated) {
                    ChatDatabase chatDatabase = ChatDatabase.getInstance();
                    if (chatDatabase.getUser(userId) != null) {
                        ContentValues values = new ContentValues();
                        values.put("username", username);
                        values.put("avatar", avatar);
                        // The updated column gets the current time as a DateUtil timestamp, stored
                        // as text.
                        values.put("updated", Integer.toString(DateUtil.toTimestamp(new Date())));
                        chatDatabase.db.update("chat_user", values, "id = ?", new String[]{Integer.toString(userId)});
                    }
                    // Refreshed after the row update, so UserCache picks up the new name and
                    // avatar from the database.
                    UserCache.getInstance().refreshUser(userId);
                }
            }
        }
    }

    /**
     * The database is updated first. Then only the first cached message whose localMessageId equals
     * localMessageId gets the new status and a listener call.
     */
    public static void updateMessageStatus(int localMessageId, MessageStatus status) {
        // The database is written even when the message is not in the open list, so the status is
        // kept for when the conversation is opened later.
        ChatDatabase.getInstance().updatePendingStatus(localMessageId, status);

        // Update MessageCache
        MessageCache messageCache = MessageCache.getInstance();
        for (ChatMessage chatMessage : messageCache.getMessages()) {
            if (chatMessage.localMessageId != localMessageId)
                continue;
            chatMessage.status = status;
            if (messageCache.listener != null)
                messageCache.listener.onMessageStatusChanged(chatMessage);
            break;
        }
    }

    /**
     * Removes the message from the pending store first, then asks MessageCache to drop it from the
     * open list by the same local id.
     */
    public static void removePendingMessage(int localMessageId) {
        // Delete from database
        ChatDatabase.getInstance().deletePendingMessage(localMessageId);

        // Delete from MessageCache.
        MessageCache.getInstance().removeMessage(localMessageId);
    }

    /**
     * Returns false and changes nothing else when saveMessage fails. Otherwise the message joins
     * the open list if it belongs to the open conversation. The conversation row is then updated
     * or created whether that list is open or not.
     */
    public static boolean handleIncomingMessage(ChatProto.Message message, int localMessageId) {
        // Save message into database
        if (ChatDatabase.getInstance().saveMessage(message)) {
            // Handle message in MessageCache
            if (MessageCache.getInstance().currentUserId == message.getFromUserId() ||
                    MessageCache.getInstance().currentUserId == message.getToUserId() ) {
                ChatMessage chatMessage = new ChatMessage();
                // The temporary-message search below matches localMessageId against the argument. An
                // argument of 0 would therefore match a message built here instead of the
                // temporary copy.
                chatMessage.localMessageId = 0;
                // The whole proto message is kept as payload, and the type handling below reads
                // its text and type from it.
                chatMessage.payload = message;

                ChatUser user;
                // Own messages carry the logged-in user's name and avatar. Other senders get a name
                // and avatar only if they are already in UserCache.
                if (message.getFromUserId() == ChatConfig.getInstance().getUserId())
                    user = new ChatUser( Integer.toString(ChatConfig.getInstance().getUserId()),
                                            ChatConfig.getInstance().getUserName(),
                                            ChatConfig.getInstance().getUserAvatar() );
                else {
                    user = new ChatUser( Integer.toString(message.getFromUserId()) );
                    User u = UserCache.getInstance().getUser(message.getFromUserId());
                    if (u != null) {
                        user.name = u.username;
                        user.avatar = u.avatar;
                    }
                }

                chatMessage.user = user;

                // Unlike openConversation, the download here is decided by ImageCache.isCached
                // rather than by whether a bitmap was loaded.
                if (message.getType() == ChatMessageType.ChatMessageTypeImage.mValue) {
                    // Check image in cache
                    ImageHolder holder = new ImageHolder();
                    Bitmap bitmap = ImageCache.getInstance().loadBitmap(message.getMessageId());
                    if (bitmap == null)
                        bitmap = BitmapUtils.decodeBase64Image(message.getText());
                    holder.bitmap = bitmap;
                    chatMessage.image = holder;
                    if (!ImageCache.getInstance().isCached(message.getMessageId()))
                        // Update ChatMessage image
                        ImageDownloader.getInstance().download(chatMessage);
                }
                else if (message.getType() == ChatMessageType.ChatMessageTypeListing.mValue) {
                    // Fetch from ChatClient
                    chatMessage.listingContent = ChatClient.getInstance().parseListing(message.getText());
                }
                else if (message.getType() == ChatMessageType.ChatMessageTypeUser.mValue) {
                    // Fetch from ChatClient
                    chatMessage.userContent = ChatClient.getInstance().parseUser(message.getText());
                }
                else if (message.getType() == ChatMessageType.ChatMessageTypeListingOffer.mValue) {
                    chatMessage.listingOffer = JsonHelper.getInstance().fromJson(message.getText(), ListingOffer.class);
                }
                else if (message.getType() == ChatMessageType.ChatMessageTypeListingViewing.mValue) {
                    chatMessage.listingViewing = JsonHelper.getInstance().fromJson(message.getText(), ListingViewing.class);
                }

                MessageCache messageCache = MessageCache.getInstance();
                // Appended at the end, after any older messages already in the open list.
                messageCache.messages.add(chatMessage);

                // For own messages, the entry that carries the given localMessageId is dropped as
                // the temporary copy. The listener then gets both the stored message and that id.
                // Messages from others only trigger onMessageReceived.
                if (chatMessage.payload.getFromUserId() == ChatConfig.getInstance().getUserId()) {
                    // Remove temporary message
                    for (ChatMessage temporaryMessage : messageCache.getMessages()) {
                        if (temporaryMessage.localMessageId == localMessageId) {
                            messageCache.messages.remove(temporaryMessage);
                            break;
                        }
                    }
                    if (messageCache.listener != null)
                        messageCache.listener.onMessageSent(chatMessage, localMessageId);
                }
                else if (messageCache.listener != null)
                    messageCache.listener.onMessageReceived(chatMessage);
            }

            // Update conversation
            if (message.getFromUserId() == ChatConfig.getInstance().getUserId()) {
                // On the sender path the conversation is keyed by the recipient's id.
                Conversation existingChat = ConversationCache.getInstance().findItem(message.getToUserId());
                if (existingChat != null) {
                    // Update conversation in ChatDatabase
                    Conversation update = new Conversation();
                    update.chatId = existingChat.chatId;
                    update.chatUserId = existingChat.chatUserId;
                    // formatPlaceholder turns the text and type into the preview stored in
                    // lastMessage.
                    update.lastMessage = MessageFormatter.formatPlaceholder(message.getText(), message.getType());
                    // The unread count is kept as it was, because sending does not add to it.
                    update.unreadCount = existingChat.unreadCount;
                    // The conversation time is the message's created value, not the local clock.
                    update.lastMessageTime = message.getCreated();

                    ChatDatabase.getInstance().updateChat(update);
                    // Update local phone cache
                    ConversationCache.getInstance().updateItem(update);
                } else {
                    Conversation newChat = new Conversation();
                    // A chatId of 0 is replaced by the generated id inside addChat.
                    newChat.chatId = 0;
                    newChat.chatUserId = message.getToUserId(); // For sender, toUserId is the target id
                    newChat.lastMessage = MessageFormatter.formatPlaceholder(message.getText(), message.getType());
                    newChat.unreadCount = 0;
                    newChat.lastMessageTime = message.getCreated();
                    // addChat inserts the row, writes the id back and puts the chat at the front
                    // of the list with a broadcast.
                    addChat(newChat);
                }
            }
            else {
                Conversation existingChat = ConversationCache.getInstance().findItem(message.getFromUserId());
                if (existingChat != null) {
                    // Update conversation in ChatDatabase
                    Conversation update = new Conversation();
                    update.chatId = existingChat.chatId;
                    update.chatUserId = existingChat.chatUserId;
                    update.lastMessage = MessageFormatter.formatPlaceholder(message.getText(), message.getType());
                    update.lastMessageTime = message.getCreated();

                    // The count stays 0 while this conversation is open and otherwise grows by
                    // one. With 2 unread and another chat open, the row gets 3.
                    if (MessageCache.getInstance().currentUserId == message.getFromUserId() ||
                            MessageCache.getInstance().currentUserId == message.getToUserId())
                        update.unreadCount = 0;
                    else
                        update.unreadCount = existingChat.unreadCount + 1;

                    ChatDatabase.getInstance().updateChat(update);
                    // Update local phone cache
                    ConversationCache.getInstance().updateItem(update);
                } else {
                    Conversation newChat = new Conversation();
                    newChat.chatId = 0;
                    newChat.chatUserId = message.getFromUserId(); // For receiver, fromUserId is the target id
                    newChat.lastMessage = MessageFormatter.formatPlaceholder(message.getText(), message.getType());
                    newChat.lastMessageTime = message.getCreated();

                    // A first message from a new user starts at 1 unread, unless that user's
                    // conversation is already the open one.
                    if (MessageCache.getInstance().currentUserId == message.getFromUserId() ||
                            MessageCache.getInstance().currentUserId == message.getToUserId())
                        newChat.unreadCount = 0;
                    else
                        newChat.unreadCount = 1;

                    addChat(newChat);
                }

                // Fetch the sender if not cached yet
                if (UserCache.getInstance().getUser(message.getFromUserId()) == null) {
                    ChatClient.getInstance().loadUser(message.getFromUserId());
                }
            }

            // Reached on every successful save, whatever happened with the caches and listeners
            // above.
            return true;
        }
        else
            return false;
    }

}
