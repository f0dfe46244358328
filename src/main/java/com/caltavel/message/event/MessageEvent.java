package com.caltavel.message.event;

import com.caltavel.message.Attachment;
import com.caltavel.message.Body;
import com.caltavel.message.Header;
import com.caltavel.message.Message;

import java.util.Date;
import java.util.EventObject;

public class MessageEvent extends EventObject {
    
    private Header header;
    private Body body;
    private Message msg;
    private Attachment attachment;
    private boolean hasAttachment;
    
    public MessageEvent(Message msg) {
        // The message serves as its own event source.
        this(msg, msg);
    }
    
    public MessageEvent(Object source, Message msg) {
        super(source);
        this.msg = msg;
        // Header, body, attachment and the flag are read once here, and the getters return these
        // captured values. A null msg throws NullPointerException.
        header = msg.getHeader();
        body = msg.getBody();
        attachment = msg.getAttachment();
        hasAttachment = msg.hasAttachment();
    }
    
    public Message getMessage() {
        return this.msg;
    }
    
    /**
     * Returns the message's header.
     *
     * @return message header.
     */
    public Header getHeader() {
        return header;
    }
    
    /**
     * Returns associated message's body.
     *
     * @return message body.
     */
    public Body getBody() {
        return body;
    }
    
    /**
     * Returns associated message's attachment.
     *
     * @return message attachment.
     */
    public Attachment getAttachment() {
        return this.attachment;
    }
    
    /**
     * Returns the sender of the message.
     *
     * @return sender.
     */
    public String getSender() {
        return header.getSender();
    }
    
    /**
     * Returns the type of message.
     *
     * @return message type.
     */
    public String getType() {
        return header.getMessageType();
    }
    
    /**
     * Returns the ID of the message.
     *
     * @return message ID.
     */
    public String getMsgId() {
        return header.getMessageID();
    }
    
    /**
     * Returns date the message was sent(sender's date/time).
     *
     * @return date sent.
     */
    public Date getSentDate() {
        return header.getSentDate();
    }
    
    /**
     * Returns date the message was received(receiver's date/time).
     *
     * @return date received.
     */
    public Date getReceivedDate() {
        return header.getReceivedDate();
    }
    
    /**
     * Returns the content of the message.
     *
     * @return message content.
     */
    public String getContent() {
        return body.getContent();
    }
    
    /**
     * Returns the subject of the message.
     *
     * @return message subject.
     */
    public String getSubject() {
        return header.getSubject();
    }
    
    /**
     * Returns true/false depending on if the message has an attachment.
     *
     * @return true if message has an attachment; otherwise, return false.
     */
    public boolean hasAttachment() {
        return hasAttachment;
    }
    
    /**
     * Return the path to the message's attachment.
     *
     * @return path of the attachment.
     */
    public String getAttachmentPath() {
        // Throws NullPointerException when the captured attachment is null.
        return attachment.getPath();
    }
}
