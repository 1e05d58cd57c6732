/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * GameUtil.sendMessage calls. A device or emulator with WMA supplies the real interface.
 */
package javax.wireless.messaging;

public interface Message {
}
