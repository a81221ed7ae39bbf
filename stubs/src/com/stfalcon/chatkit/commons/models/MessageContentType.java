// Stand-in for ChatKit (not served by the registry): marks a message that a custom holder shows.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
}
