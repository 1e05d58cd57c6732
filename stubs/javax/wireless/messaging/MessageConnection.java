/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * GameUtil.sendMessage calls. A device or emulator with WMA supplies the real interface; without
 * one, Connector.open("sms://...") finds no connection and the message is not sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
