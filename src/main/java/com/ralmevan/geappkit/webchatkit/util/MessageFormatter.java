package com.ralmevan.geappkit.webchatkit.util;

import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.protocol.ChatMessageType;

/**
 * Stateless helpers that turn message types into display text and keys.
 */
public final class MessageFormatter {
  /**
   * Builds the key of a message being sent from its local id, e.g. 3 gives "3-send".
   */
  public static String sendStatusKey(int localMessageId) {
    return Integer.toString(localMessageId) + "-send";
  }

  /**
   * Image, listing, user, listing offer and listing viewing messages show a bracketed label; any
   * other type returns text unchanged, null included.
   */
  public static String formatPlaceholder(String text, int messageType) {
    if (messageType == ChatMessageType.ChatMessageTypeImage.mValue) {
      return String.format("[%s]", ChatResources.getInstance().getImageLabel());
    }

    if (messageType == ChatMessageType.ChatMessageTypeListing.mValue) {
      return String.format("[%s]", ChatResources.getInstance().getListingLabel());
    }

    if (messageType == ChatMessageType.ChatMessageTypeUser.mValue) {
      return String.format("[%s]", ChatResources.getInstance().getUserLabel());
    }

    if (messageType == ChatMessageType.ChatMessageTypeListingOffer.mValue) {
      return String.format("[%s]", ChatResources.getInstance().provider.getListingOfferLabel());
    }

    if (messageType == ChatMessageType.ChatMessageTypeListingViewing.mValue) {
      return String.format("[%s]", ChatResources.getInstance().provider.getListingViewingLabel());
    }

    return text;
  }
}
