/*
 * Holds one displayed line: its sender, its text, and whether it contains one's own username,
 * ignoring case.
 */
package altavel;

public class ChatEntry {

    IRCUser user;
    String message;
    boolean mentionsMe = false;
    public ChatEntry(IRCUser u, String message, String myusername) {
        user = u;
        this.message = message;
        if (message.toLowerCase().contains(myusername.toLowerCase()))
            mentionsMe = true;
    }
}
