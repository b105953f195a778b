/*
 * Runs the LWJGL window on its own thread. init opens the display and loads two fonts; mainLoop
 * then polls input, eases the scroll and draws the visible part of textqueue at 60 frames per
 * second until the window closes, then saves its size and position and leaves the channel.
 * Listener threads call showMessage, which wraps text into ChatEntry lines added to textqueue.
 * Every line takes fontsize + padding pixels, and scrollIndex is the pixel offset of the view's
 * top, so line i is drawn at y = i * (fontsize + padding) - scrollIndex.
 */
package altavel;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;
import org.newdawn.slick.TrueTypeFont;
import org.pircbotx.User;

public class Renderer extends Thread {

    /**
     * The plain font draws message text and the bold one draws names. init creates both, since
     * they need the GL context.
     */
    TrueTypeFont textrenderer = null, textrendererB = null;
    /**
     * Also serves as the lock that AltaVel's handlers and mainLoop hold while changing or drawing
     * lines.
     */
    final Vector<ChatEntry> textqueue;
    /**
     * Current pixel offset of the view, a double so that easing can move it by fractions.
     */
    double scrollIndex;
    int fontsize = 12;
    int screenheight = 300;
    int screenwidth = 800;
    int padding = 2;
    boolean autoscroll = true;
    String typeBuffer = "";
    AltaVel bot;
    /**
     * Target pixel offset; handleEvents moves scrollIndex a tenth of the way toward it each frame.
     */
    int wantscroll;
    /**
     * Maps each nick to its IRCUser; a null user is stored under the key "".
     */
    ConcurrentHashMap<String, IRCUser> userlist;

    public Renderer(AltaVel bot) {
        this.bot = bot;
        userlist = new ConcurrentHashMap<>();
        textqueue = new Vector<>();

    }

    public void run() {
        try {
            init();
            mainLoop();
        } catch (LWJGLException ex) {
            Logger.getLogger(Renderer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Synchronized so that the check and the put run together, and each nick gets exactly one
     * IRCUser, which the identity checks in AltaVel depend on.
     */
    public synchronized IRCUser getUser(User user) {
        IRCUser u = userlist.get(user == null ? "" : user.getNick());
        if (u == null) {
            u = new IRCUser(user, bot, textrendererB);
            userlist.put(user == null ? "" : user.getNick(), u);
        }
        return u;
    }

    /**
     * Lines from ignored users are dropped before wrapping.
     */
    public synchronized void showMessage(User user, String s) {
        IRCUser u = getUser(user);
        if (u.ignore)
            return;
        // Space left after the name, at least 200 pixels. Example: width 800, name 60 and padding
        // 2 give 800 - 60 - 4 = 736.
        int textwidth = Math.max(200, screenwidth - u.namelength - 2 * padding);
        StringBuilder sb = new StringBuilder();
        // Splits on runs of spaces. Every word after the first gets one leading space, so that
        // measuring the line includes the gaps.
        String[] words = s.split(" +");
        for (int i = 1; i < words.length; i++) {
            words[i] = " " + words[i];
        }

        for (int i = 0; i < words.length; i++) {
            sb.append(words[i]);
            // When a word makes the line too wide, it is cut off again and its leading space is
            // trimmed. Then i-- puts it first on the next line. A word that overflows on its own
            // is emitted as a line of its own without being broken.
            if (textrenderer.getWidth(sb.toString()) > textwidth) {
                if (sb.length() > words[i].length()) {
                    sb.delete(sb.length() - words[i].length(), sb.length());
                    if (i < words.length)
                        words[i] = words[i].trim();
                    i--;
                }
                textqueue.add(new ChatEntry(u, sb.toString(), AltaVel.username));
                sb = new StringBuilder();
            }
        }
        // Queues whatever is left after the last overflow.
        if (sb.length() > 0)
            textqueue.add(new ChatEntry(u, sb.toString(),AltaVel.username));
        // Trimming runs only when the size lands on a multiple of 100. Each removed line moves
        // scrollIndex and its target up by one line height, so the visible lines stay in place.
        if (textqueue.size() % 100 == 0)
            while (textqueue.size() > 1000) {
                textqueue.remove(0);
                scrollIndex -= fontsize + padding;
                wantscroll -= fontsize + padding;
            }
    }

    /**
     * Reads w, h, x and y from the settings, with defaults 800, 300, 0 and 0. If the file cannot
     * be read, the error is logged and the defaults are kept.
     */
    public void init() throws LWJGLException {
        Properties props = new Properties();
        File f = new File("settings.properties");
        try (FileReader reader = new FileReader(f)) {
            props.load(reader);
            screenwidth = Integer.parseInt(props.getProperty("w", "800"));
            screenheight = Integer.parseInt(props.getProperty("h", "300"));
            Display.setLocation(Integer.parseInt(props.getProperty("x", "0")), Integer.parseInt(props.getProperty("y", "0")));
        } catch (IOException ex) {
            Logger.getLogger(Renderer.class.getName()).log(Level.SEVERE, null, ex);
        }

        Display.setDisplayMode(new DisplayMode(screenwidth, screenheight));
        Display.setFullscreen(false);
        Display.setResizable(true);
        Display.create();
        Display.setTitle("AltaVel");


        GL11.glClearColor(0.95f, 0.95f, 0.95f, 1);
        // enable textures
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // enable alpha blending
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // With the top at 0 and the bottom at screenheight, y grows downward in pixels, which
        // matches the line layout.
        GL11.glOrtho(0, screenwidth, screenheight, 0, 1, -1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        textrenderer = new TrueTypeFont(new Font("sans-serif", Font.PLAIN, fontsize), true);
        textrendererB = new TrueTypeFont(new Font("sans-serif", Font.BOLD, fontsize), true);
        // Line spacing then follows the bold font's real pixel height, not the requested point
        // size.
        fontsize = textrendererB.getHeight();
    }
    /**
     * Drives the cursor blink: the cursor shows when framecounter % 30 is 16 to 29, which is 14 of
     * every 30 frames.
     */
    int framecounter = 0;

    public void mainLoop() {
        Keyboard.enableRepeatEvents(true);

        while (!Display.isCloseRequested()) {
            framecounter++;
            handleEvents();

            // After a resize, the viewport and projection are reset so that one unit is still one
            // pixel.
            if (Display.wasResized()) {
                screenwidth = Display.getWidth();
                System.out.println(screenwidth);
                screenheight = Display.getHeight();
                GL11.glViewport(0, 0, screenwidth, screenheight);
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GL11.glOrtho(0, screenwidth, screenheight, 0, 1, -1);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
            }
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            // Index of the first visible line. Example: scrollIndex 140 with a line height of 14
            // gives 10. A negative scrollIndex gives 0.
            int start = Math.max(0, (int) scrollIndex / (fontsize + padding));
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // Listener threads add and remove lines meanwhile, so the lines are drawn under the
            // queue's lock.
            synchronized (textqueue) {
                for (int i = start; i < Math.min(textqueue.size(), Math.ceil(start + (scrollIndex + screenheight) / (fontsize + padding))); i++) {
                    ChatEntry entry = textqueue.get(i);
                    textrendererB.drawString(0, i * (fontsize + padding) - (float) scrollIndex, entry.user.name, entry.user.col);
                    // A message is drawn in blue when it mentions the own username, else in black.
                    textrenderer.drawString(entry.user.namelength, i * (fontsize + padding) - (float) scrollIndex, entry.message, entry.mentionsMe?Color.blue:Color.black);
                }
            }
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // The input bar is a strip over the bottom fontsize pixels. Its bottom edge is lighter
            // while autoscroll is on.
            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
            GL11.glColor3f(0.5f, 0.7f, 1.0f);
            GL11.glVertex2d(0, screenheight - fontsize);
            if (autoscroll)
                GL11.glColor3f(0.7f, 0.9f, 1.0f);
            GL11.glVertex2d(0, screenheight);
            GL11.glColor3f(0.5f, 0.7f, 1.0f);
            GL11.glVertex2d(screenwidth, screenheight - (fontsize));
            if (autoscroll)
                GL11.glColor3f(0.7f, 0.9f, 1.0f);
            GL11.glVertex2d(screenwidth, screenheight);
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // Shows the prompt, with a blinking cursor only when the window has focus. The text
            // turns red while an ignore command is being typed.
            textrenderer.drawString(0, screenheight - fontsize, ">> " + typeBuffer + ((Display.isActive() && framecounter % 30 > 15) ? "|" : ""),typeBuffer.startsWith("/ignore ")?Color.red:Color.black);
            Display.update();
            Display.sync(60);
        }
        // Once the window is closed, the settings are reloaded first so that the other keys are
        // kept, and then the window's position and size are written back for the next init.
        Properties props = new Properties();
        File f = new File("settings.properties");
        try (FileReader reader = new FileReader(f)) {
            props.load(reader);
            props.setProperty("x", "" + Display.getX());
            props.setProperty("y", "" + Display.getY());
            props.setProperty("w", "" + Display.getWidth());
            props.setProperty("h", "" + Display.getHeight());
            try (FileOutputStream out = new FileOutputStream(f)) {
                props.store(out, "");
            }
        } catch (IOException ex) {
            Logger.getLogger(Renderer.class.getName()).log(Level.SEVERE, null, ex);
        }
        Display.destroy();
        try {
            // Leaves the channel and disconnects only after the window is destroyed.
            bot.bot.partChannel(bot.bot.getChannel("#" + AltaVel.streamname));
            bot.bot.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * processes keyboard and mouse input and updates scrolling
     */
    private void handleEvents() {
        // The target that puts the last line two line heights above the bottom, just over the
        // input bar. Example: 50 lines, height 14, screen 300 give 49*14 - (300-28) = 414.
        // minscroll lets the first line move down to the same place.
        int maxscroll = (textqueue.size() - 1) * (fontsize + padding) - (screenheight - 2 * (fontsize + padding));
        int minscroll = -(screenheight - 2 * (fontsize + padding));
        while (Keyboard.next()) {
            int key = Keyboard.getEventKey();
            if (key == Keyboard.KEY_BACK) {
                // Acts on key-down and on repeats, removing one character; an empty buffer stays
                // empty.
                if (Keyboard.getEventKeyState())
                    typeBuffer = typeBuffer.substring(0, Math.max(0, typeBuffer.length() - 1));
                continue;
            }
            // Up and Down scroll 3 lines, Page Up and Page Down scroll 30, and Left and Right are
            // used up with no effect. Scrolling to maxscroll or beyond turns autoscroll back on.
            if (key == Keyboard.KEY_LEFT || key == Keyboard.KEY_RIGHT || key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN || key == Keyboard.KEY_PRIOR || key == Keyboard.KEY_NEXT) {
                if (Keyboard.getEventKeyState()) {
                    if (key == Keyboard.KEY_UP)
                        wantscroll -= 3 * (fontsize + padding);
                    else if (key == Keyboard.KEY_DOWN)
                        wantscroll += 3 * (fontsize + padding);
                    else if (key == Keyboard.KEY_PRIOR)
                        wantscroll -= 30 * (fontsize + padding);
                    else if (key == Keyboard.KEY_NEXT)
                        wantscroll += 30 * (fontsize + padding);

                    if (wantscroll < maxscroll)
                        autoscroll = false;
                    else
                        autoscroll = true;
                }

                continue;
            }
            // Repeat events are ignored, so holding Enter sends only once.
            if (key == Keyboard.KEY_RETURN && !Keyboard.isRepeatEvent() && Keyboard.getEventKeyState()) {
                typeBuffer = typeBuffer.trim();
                if (typeBuffer.length() > 0) 
                {
                    if (typeBuffer.startsWith("/ignore ")) 
                    {
                        // Takes the text after "/ignore " and must match a cached nick exactly,
                        // including case.
                        String username = typeBuffer.substring(8);
                        IRCUser u = userlist.get(username);
                        if (u != null) 
                        {
                            u.ignore = true;
                            synchronized (textqueue) 
                            {
                                for (int i = 0; i < textqueue.size(); i++) {
                                    ChatEntry c = textqueue.get(i);
                                    // Drops every line whose IRCUser wraps the same client user;
                                    // i-- keeps the index in place after each removal.
                                    if (c.user.pircbotxuser == u.pircbotxuser) {
                                        textqueue.remove(i--);
                                    }
                                }
                            }
                            showMessage(bot.bot.getUser("[system]"), "Ignoring " + username);
                        } 
                        else
                        {
                            showMessage(bot.bot.getUser("[system]"), username + " not found");
                        }
                    } 
                    else 
                    {
                        // Shows the own line locally as coming from the bot's own user, then sends
                        // it to the channel.
                        showMessage(bot.getBot(), typeBuffer);
                        bot.sendMessage("#" + AltaVel.streamname, typeBuffer);
                    }
                }
                typeBuffer = "";
                continue;
            }
            if (Keyboard.getEventKeyState() && key == Keyboard.KEY_TAB) {
                //TRY AUTOCOMPLETE
                String[] words = typeBuffer.split(" +");
                String lastword = words[words.length - 1];
                if (lastword.length() > 0) {
                    String lastmatch = "";
                    int matches = 0;
                    for (String s : userlist.keySet()) {
                        if (s.startsWith(lastword)) {
                            matches++;
                            lastmatch = s;
                        }
                    }
                    if (matches == 1) {
                        typeBuffer += lastmatch.substring(lastword.length()) + " ";
                    }
                }
                continue;
            }
            // Only key-down events add text, and key code 0 and the modifier keys add nothing.
            if (Keyboard.getEventKeyState())
                //DO NOT ADD CONTROL INPUT
                if (key != 0 && key != Keyboard.KEY_LCONTROL && key != Keyboard.KEY_RCONTROL && key != Keyboard.KEY_LSHIFT && key != Keyboard.KEY_RSHIFT && key != Keyboard.KEY_LMENU && key != Keyboard.KEY_RMENU && key != Keyboard.KEY_LMETA && key != Keyboard.KEY_RMETA && key != Keyboard.KEY_CAPITAL) {
                    typeBuffer += Keyboard.getEventCharacter();
                }
        }
        while (Mouse.next()) {
            int eventDWheel = Mouse.getEventDWheel();
            if (eventDWheel != 0) {
                // Each wheel event moves 3 lines, whatever its size. The sign is flipped so that
                // wheel-up scrolls up.
                wantscroll -= Math.signum(eventDWheel) * 3 * (fontsize + padding);
                if (wantscroll < maxscroll)
                    autoscroll = false;
                else
                    autoscroll = true;
            }
        }
        // follow the newest messages
        if (autoscroll)
            wantscroll = maxscroll;

        //CLAMP
        wantscroll = Math.max(wantscroll, minscroll);

        // ease towards the target scroll position
        double diff = wantscroll - scrollIndex;
        // Eases by a tenth of the gap each frame. Example: a gap of 100 moves 10 and then 9, so
        // the scroll slows as it nears the target.
        scrollIndex += diff * 0.1;
    }
}
