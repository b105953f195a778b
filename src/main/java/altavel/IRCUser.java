package altavel;

import org.newdawn.slick.Color;
import org.newdawn.slick.TrueTypeFont;
import org.pircbotx.User;

/**
 * A chat user as the renderer shows it: the name drawn in the bold font before each of the user's
 * lines, its width and its colour.
 */
public class IRCUser {

    User pircbotxuser;
    String name;
    int namelength;
    Color col;
    boolean ignore = false;

    public IRCUser(User user, AltaVel bot, TrueTypeFont bold) {
        pircbotxuser = user;
        // The user kept under the empty key has no name.
        name = user == null ? "" : user.getNick() + ": ";
        namelength = bold.getWidth(name);
        // The hue comes from the nick, so each nick keeps its colour; the low brightness keeps it
        // readable on the light grey background.
        java.awt.Color c = java.awt.Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.9f, 0.6f);
        col = new Color(c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Shows an added channel mode ("+o") before the nick as IRC does: "@" for operators, "+" for
     * voiced users.
     */
    public void setFlags(String mode, TrueTypeFont bold) {
        if (mode.contains("o"))
            name = "@" + pircbotxuser.getNick() + ": ";
        else if (mode.contains("v"))
            name = "+" + pircbotxuser.getNick() + ": ";
        namelength = bold.getWidth(name);
    }
}
