package com.caltavel.message;

import java.util.Map;

/**
* The MessagePartFactory class response for creating message parts for the
* client. It uses internal classes to implement the <code>Header</code>.
* <code>Body</code>, <code>SecurityAttributes</code> and <code>Attachment</code> classes.
*/
public final class MessagePartFactory {

    /**
    * creates a new Header part.
    */
    public static Header createHeader(String messageID,
                                      String contentType,
                                      String sender,
                                      String[] recipient,
                                      String subject ) {
        // Each call builds a new part, and the factory keeps no state between calls.
        return new HeaderImpl( messageID, contentType, sender, recipient, subject);
    }

    /**
    * creates a new Body part.
    */
    public static Body createBody(String body) {
        return new BodyImpl(body);
    }

    /**
    * creates a new Security attributes part.
    */
    public static SecurityAttributes createSecurityAttributes(
                                         Map securityAttributes) {
        return new SecurityAttributesImpl(securityAttributes);
    }


    /**
    * creates a new Security attributes part from an object array
    * that contains the keys and an object array that hold the
    * attributes.
    */
    public static SecurityAttributes createSecurityAttributes(
                                         Object[] keys,
                                         Object[] attributes) {
      // Lengths are checked before building, so keys and values can be paired by index. A null
      // array throws NullPointerException here rather than this exception. Two empty arrays pass.
      // With 3 keys and 2 values the message reads "The number of keys(3) must equal the number of
      // values(2)."
      if(keys.length == attributes.length)
        return new SecurityAttributesImpl(keys, attributes);
      else
        throw new UnequalArraysException("The number of keys(" + keys.length +
                ") must equal the number of " +
                "values(" + attributes.length + ").");
    }

    /**
    * creates a new Attachment part.
    */
    public static Attachment createAttachment(String attachLocation) {
        return new AttachmentImpl(attachLocation);
    }

}
