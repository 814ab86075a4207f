/*
 * ActiveAndroid model for a chat session, one per booking guid, holding the booking code and the
 * time the session started. It can be looked up by booking guid.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "ChatSession")
public class ChatSession extends Model {
    @Column(name = "initiated_on")
    public Date initiatedOn;

    /**
     * The unique constraint with IGNORE keeps at most one session per booking; a second insert for
     * the same guid is dropped.
     */
    @Column(name = "booking_guid", notNull = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String bookingGuid;
    @Column(name = "booking_code", notNull = true)
    public String bookingCode;

    public ChatSession() {

    }


    public ChatSession(String bookingGuid, Date initiatedOn, String code) {
        this.bookingGuid = bookingGuid;
        this.initiatedOn = initiatedOn;
        this.bookingCode = code;
    }

    public static ChatSession getByUUID(String uuid){
        // Returns null when no session exists for this booking guid.
        return new Select().from(ChatSession.class).where("ChatSession.booking_guid = ?",uuid).executeSingle();
    }
}
