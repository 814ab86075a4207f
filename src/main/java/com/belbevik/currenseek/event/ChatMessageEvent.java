/*
 * Immutable event carrying the guid of one chat message.
 */
package com.belbevik.currenseek.event;

public class ChatMessageEvent {

    public final String messageGuid;

    public ChatMessageEvent(String guid) {
        this.messageGuid = guid;
    }
}
