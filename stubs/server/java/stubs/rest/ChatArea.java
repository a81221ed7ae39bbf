// Stand-in for the product's own backend (see RestServer): mounts the chat stand-in, stubs.chat.ChatServer,
// at /chat/ (ws://host:port/chat/), so the one server address serves both.
package stubs.rest;

import stubs.chat.ChatServer;

public final class ChatArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        ChatServer chat = new ChatServer(server);
        server.route("GET", "/chat/", req -> chat.upgrade());
    }
}
