package com.ibm.rfidic.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the server's message catalogue: the texts live in RFIDICMessages.properties,
 * one per message id, with MessageFormat placeholders for the arguments.
 */
public class RFIDICMessages {

    private static final ResourceBundle texts = ResourceBundle.getBundle("com.ibm.rfidic.messages.RFIDICMessages");

    private final String idAndMessage;

    private RFIDICMessages(String idAndMessage) {
        this.idAndMessage = idAndMessage;
    }

    public static RFIDICMessages getMessage(int id, Object... args) {
        String text = MessageFormat.format(texts.getString(String.valueOf(id)), args);
        return new RFIDICMessages(id + ": " + text);
    }

    public String getIdAndMessage() {
        return idAndMessage;
    }
}
