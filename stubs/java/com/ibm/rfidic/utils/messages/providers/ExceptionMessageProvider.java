package com.ibm.rfidic.utils.messages.providers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server's exception message provider: the message of an exception and of each
 * of its causes in turn.
 */
public class ExceptionMessageProvider {

    public List<String> getMessageList(Exception e) {
        List<String> messages = new ArrayList<String>();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.add(t.getMessage() != null ? t.getMessage() : t.toString());
        }
        return messages;
    }
}
