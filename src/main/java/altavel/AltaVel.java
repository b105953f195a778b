/*
 * Connects one PircBotX client to a single channel named after the stream, and passes chat events
 * to a Renderer thread that displays them. main reads settings.properties, or creates it with
 * placeholder values and exits. It then fills the static connection fields and builds the client;
 * the constructor reads username, so those statics must be set first. start launches the Renderer
 * before connecting, so the listener callbacks on the threaded listener manager can use r.
 * Handlers that edit the display's lines lock r.textqueue, which the render loop also locks.
 */
package altavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.lwjgl.LWJGLException;
import org.pircbotx.PircBotX;
import org.pircbotx.User;
import org.pircbotx.exception.IrcException;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ChannelInfoEvent;
import org.pircbotx.hooks.events.DisconnectEvent;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.KickEvent;
import org.pircbotx.hooks.events.MessageEvent;
import org.pircbotx.hooks.events.ModeEvent;
import org.pircbotx.hooks.events.NoticeEvent;
import org.pircbotx.hooks.events.PrivateMessageEvent;
import org.pircbotx.hooks.events.SetChannelBanEvent;
import org.pircbotx.hooks.events.UnknownEvent;
import org.pircbotx.hooks.events.UserModeEvent;
import org.pircbotx.hooks.managers.ThreadedListenerManager;

/**
 * Main IRC class
 */
public class AltaVel extends ListenerAdapter {

    /**
     * Gives both the host (streamname + server) and the channel name ("#" + streamname).
     */
    public static String streamname;
    public static final String server = ".jtvirc.com";
    public static String password;
    public static String username;
    PircBotX bot = new PircBotX();
    public static boolean showJoinmessages = false;
    Renderer r;

    /**
     * Reads the static username, so main must load the settings before constructing this.
     */
    public AltaVel() {

        bot.setName(username);
        bot.setFinger("Woopwoop");
        bot.setLogin(username);
        bot.setVersion("AltaVel");
    }

    public void quitServer() {
        bot.quitServer();
    }

    public User getBot() {
        return bot.getUserBot();
    }

    public void sendMessage(String channel, String s) {
        bot.sendMessage(channel, s);
    }

    /**
     * The Renderer is started before connecting, so r is set by the time the first event arrives.
     * If the connection fails, the method returns without joining and the window stays open.
     */
    public void start() {
        r = new Renderer(this);
        r.start();
        bot.setListenerManager(new ThreadedListenerManager());
        bot.getListenerManager().addListener(this);
        try {
            bot.connect(streamname + server, 6667, password);
        } catch (IOException | IrcException e) {
            System.out.println("Can’t connect: " + e);
            return;
        }

        bot.joinChannel("#" + streamname);
    }

    @Override
    public void onMessage(MessageEvent event) throws Exception {
        super.onMessage(event);
        // Renderer.showMessage word-wraps the text and queues one ChatEntry per wrapped line.
        r.showMessage(event.getUser(), event.getMessage());
    }

    @Override
    public void onPrivateMessage(PrivateMessageEvent event) throws Exception {
        super.onPrivateMessage(event);
        r.showMessage(event.getUser(), event.getMessage());
    }

    @Override
    public void onChannelInfo(ChannelInfoEvent event) throws Exception {
        super.onChannelInfo(event);
        // Lines from the client itself are sent as the user that the client returns for the nick
        // "[system]".
        r.showMessage(bot.getUser("[system]"), event.toString());
    }

    @Override
    public void onKick(KickEvent event) throws Exception {
        super.onKick(event);
        // A kicked user's lines stay in place, but their text is replaced. Lines are matched by
        // nick, as Renderer caches users, since a user who left and came back is a new User.
        synchronized (r.textqueue) {
            for (ChatEntry c : r.textqueue) {
                if (c.user == r.userlist.get(event.getRecipient().getNick()))
                    c.message = "<deleted>";
            }
        }
    }

    /**
     * Removes every queued line from the joining nick's cached user; removing index i shifts the
     * rest down, so i-- makes the next pass look at the same index again.
     */
    @Override
    public void onJoin(JoinEvent event) throws Exception {
        super.onJoin(event);
        synchronized (r.textqueue) {
            for (int i = 0; i < r.textqueue.size(); i++) {
                ChatEntry c = r.textqueue.get(i);
                // If the nick was never shown, get returns null and no line matches, because every
                // ChatEntry holds a non-null IRCUser from Renderer.getUser.
                if (c.user == r.userlist.get(event.getUser().getNick()))
                    r.textqueue.remove(i--);
            }
        }
    }

    @Override
    public void onNotice(NoticeEvent event) throws Exception {
        super.onNotice(event);
        r.showMessage(bot.getUser("[system]"), event.toString());
    }

    @Override
    public void onMode(ModeEvent event) throws Exception {
        super.onMode(event);
        String mode = event.getMode();
        if (mode.startsWith("+") && mode.contains(" ")) {
            // The mode text looks like "+o somenick". The limit of 2 keeps everything after the
            // first space as the nick. Only added modes with a nick are handled.
            String[] parts = mode.split(" ", 2);
            // Creates a cache entry if the nick has not been seen, so flags can be set before the
            // user's first line. Example: "+o alice" gives parts ["+o", "alice"] and sets "+o" on
            // alice.
            IRCUser u = r.getUser(bot.getUser(parts[1]));

            u.setFlags(parts[0], r.textrendererB);
        }
    }

    @Override
    public void onSetChannelBan(SetChannelBanEvent event) throws Exception {
        super.onSetChannelBan(event);
        r.showMessage(bot.getUser("[system]"), event.getUser().toString() + " banned");
    }

    @Override
    public void onUserMode(UserModeEvent event) throws Exception {
        super.onUserMode(event);
        r.showMessage(bot.getUser("[system]"), "mode changed for " + event.getTarget() + " to " + event.getMode());
    }

    @Override
    public void onDisconnect(DisconnectEvent event) throws Exception {
        super.onDisconnect(event);
        // Shuts the client down when the connection drops.
        bot.shutdown(true);
    }

    @Override
    public void onUnknown(UnknownEvent event) throws Exception {
        super.onUnknown(event);
        r.showMessage(bot.getUser("[system]"), "Unknown event! " + event.getLine());
        System.out.println(event.toString());
    }

    /**
     * The Renderer also reads the window keys x, y, w and h from the same file and writes them
     * back.
     */
    public static void main(String[] args) throws LWJGLException, IOException {
        Properties props = new Properties();
        File f = new File("settings.properties");
        // createNewFile returns true only when the file did not exist, so the first run writes
        // placeholders and never connects.
        if (f.createNewFile()) {
            props.setProperty("streamname", "name_of_stream");
            props.setProperty("username", "twitch_login");
            props.setProperty("password", "twitch_pwd");
            System.out.println("Please update the config file.");
            try (FileOutputStream out = new FileOutputStream(f)) {
                props.store(out, "");
            }
        } else {
            try (FileReader reader = new FileReader(f)) {
                props.load(reader);
            }
            streamname = props.getProperty("streamname");
            password = props.getProperty("password");
            username = props.getProperty("username");
            AltaVel bot = new AltaVel();
            bot.start();
        }
    }
}
