/*
 * ActiveAndroid model for one chat message tied to a booking guid, with its time and a flag saying
 * whether the exchanger sent it. The constructors cover a server message with a date string, a
 * server message with a Date, and a local message with no guid that is stamped with the current
 * date. Queries fetch one message by guid or by booking, count a booking's messages, and list a
 * booking's messages oldest first.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belbevik.currenseek.util.Util;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Table(name = "ChatMessage")
public class ChatMessage extends Model {
    @Column(name = "messaged_on", notNull = true)
    public Date messagedOn;

    @Column(name = "booking_guid")
    public String bookingGuid;

    @Column(name = "is_exchanger", notNull = true)
    public Boolean isExchanger;

    @Column(name = "message")
    public String message;

    /**
     * The column is nullable, and SQLite does not treat NULLs as equal under a unique constraint.
     * So messages without a guid can all be stored, while a repeated non-null guid is ignored.
     */
    @Column(name = "message_guid", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String messageGuid;


    /**
     * ActiveAndroid needs a no-argument constructor to build instances from rows.
     */
    public ChatMessage() {
    }

    public static ChatMessage getByMessageGuid(String messageGuid) {
        return new Select().from(ChatMessage.class).where("message_guid = ?", messageGuid).executeSingle();
    }

    public static ChatMessage getByBookingGuid(String guid) {
        // The query has no ordering, so when a booking has several messages, which one is returned
        // is not defined.
        return new Select().from(ChatMessage.class).where("booking_guid = ?", guid).executeSingle();
    }


    public static int getMessageCount(String bookingGuid){
        // Every matching row is loaded and then counted in memory, so the cost grows with the
        // length of the conversation.
        return new Select().from(ChatMessage.class).where("ChatMessage.booking_guid = ?", bookingGuid).execute().size();
    }

    /**
     * If the date string fails to parse, the error is only printed and messagedOn stays null, even
     * though that column is declared notNull.
     */
    public ChatMessage(String bookingGuid, String message, String messageId,Boolean isExchanger, String messageOn) {
        this.bookingGuid = bookingGuid;
        this.message = message;
        this.messageGuid = messageId;
        try {
            this.messagedOn =  Util.parseDate(messageOn);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.isExchanger = isExchanger;
    }


    public ChatMessage(String bookingGuid, String message, String messageId,Boolean isExchanger, Date messageOn) {
        this.bookingGuid = bookingGuid;
        this.message = message;
        this.messageGuid = messageId;
            this.messagedOn =  messageOn;

        this.isExchanger = isExchanger;
    }


    /**
     * Builds a message composed locally: it has no guid, and its time is taken from
     * Util.getCurrentDate.
     */
    public ChatMessage(String bookingGuid, String message, Boolean isExchanger) {
        this.bookingGuid = bookingGuid;
        this.message = message;
        this.messagedOn =  Util.getCurrentDate();
        this.isExchanger = isExchanger;
    }


    public static List<ChatMessage> messages(String bookingGuid){

       // The rows are fetched newest first, and reversing the list returns the booking's messages
       // oldest first.
       List messages =  new Select().from(ChatMessage.class).where("booking_guid = ?",bookingGuid).orderBy("messaged_on desc").execute();
       Collections.reverse(messages);
       return messages;

    }
}
