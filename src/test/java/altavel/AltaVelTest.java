package altavel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of ../shared/JOBS.md against the ngircd stand-in, under Xvfb with openbox. The first
 * run, the start and the close run the program as its users do; the other jobs share one program
 * started in this JVM, as LWJGL has one Display per JVM, and run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AltaVelTest {

    /**
     * The three keys every run needs; tests append window keys (w, h, x, y) after it, and t04
     * swaps the password so the login fails.
     */
    static final String SETTINGS = "streamname=teststream\nusername=testbot\npassword=testpassword\n";
    /**
     * The peers both drive the channel (messages, modes, kicks) and, through alice's queue,
     * observe every line the program sends.
     */
    static Peer alice, bob, alina;
    /**
     * The separate process from t02, closed by t03; startedAt holds its window as [x, y, width,
     * height].
     */
    static Process started;
    static List<Integer> startedAt;
    /**
     * Set in t05 and used by every later test, which all run against that one program.
     */
    static AltaVel app;
    static Renderer r;

    /** Another chat user: a plain socket speaking IRC to the stand-in server. */
    static class Peer {
        /**
         * Every line from the server in arrival order; await removes lines as it reads, so a line
         * matched once cannot be matched again.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final PrintWriter out;

        /**
         * Returns only after the 001 welcome reply, so the peer can send commands at once;
         * otherwise it fails with an AssertionError after about 10 seconds.
         */
        Peer(String nick) throws Exception {
            Socket socket = new Socket("127.0.0.1", 6667);
            out = new PrintWriter(socket.getOutputStream(), true, UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    // readLine returns null once the server closes the socket, which ends the
                    // thread; an IOException ends it quietly as well.
                    for (String line; (line = in.readLine()) != null;) {
                        // PING is answered at once so the server keeps the connection, and the
                        // line is still queued like any other; "PING :srv" gets "PONG :srv".
                        if (line.startsWith("PING"))
                            send("PONG" + line.substring(4));
                        lines.add(line);
                    }
                } catch (IOException e) {
                }
            });
            // A daemon thread, so a reader blocked on the socket never keeps the JVM alive after
            // the tests.
            reader.setDaemon(true);
            reader.start();
            // IRC expects PASS before NICK and USER, since the password is checked at
            // registration.
            send("PASS testpassword");
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            await(" 001 ");
        }

        /** Joins the channel and waits until the server has answered. */
        void join() throws InterruptedException {
            send("JOIN #teststream");
            // 366 ends the NAMES list the server sends after a join, so the join is complete once
            // it arrives.
            await(" 366 ");
        }

        void send(String line) {
            // print does not autoflush, unlike println on this writer, hence the explicit CRLF and
            // flush.
            out.print(line + "\r\n");
            out.flush();
        }

        /** The next received line that contains text; the lines before it are dropped. */
        String await(String text) throws InterruptedException {
            // One deadline covers the whole search: each poll waits only for the time left, and
            // once that is spent poll returns only lines already queued, then null when the queue
            // is empty.
            long end = System.currentTimeMillis() + 10000;
            for (String line; (line = lines.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null;)
                if (line.contains(text))
                    return line;
            throw new AssertionError("no line with " + text);
        }
    }

    @BeforeClass
    public static void channelWithOperator() throws Exception {
        // The first user in the channel is its operator, who kicks, bans and sets modes. The
        // others are there before the program joins, so that no join removes their first lines.
        alice = new Peer("alice");
        alice.join();
        bob = new Peer("bob");
        bob.join();
        alina = new Peer("alina");
        alina.join();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then checks once more, so a condition
     * that comes true during the last sleep still passes.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs an X tool (xdotool, wmctrl) and returns what it printed. */
    static String x(String... command) {
        try {
            // stderr is merged so that one readAllBytes drains everything the tool wrote.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The AltaVel window's inside on the screen: x, y, width and height. */
    static List<Integer> window() {
        // xdotool prints the position and the geometry on separate lines, so DOTALL lets .* cross
        // the newline; --sync waits until a window named AltaVel exists.
        Matcher m = Pattern.compile("Position: (\\d+),(\\d+).*Geometry: (\\d+)x(\\d+)", Pattern.DOTALL)
                .matcher(x("xdotool", "search", "--sync", "--name", "AltaVel", "getwindowgeometry"));
        assertTrue(m.find());
        // Groups 1 to 4 give [x, y, width, height]; "Position: 40,50 … Geometry: 700x320" yields
        // [40, 50, 700, 320].
        return List.of(1, 2, 3, 4).stream().map(i -> Integer.parseInt(m.group(i))).collect(Collectors.toList());
    }

    /** Focuses the AltaVel window and types the text, then the keys by their X names. */
    static void type(String text, String... keys) {
        // Waits until the window has focus, so the keystrokes reach the program.
        x("xdotool", "search", "--sync", "--name", "AltaVel", "windowactivate", "--sync");
        // With empty text only the keys are sent; the characters are typed 30 ms apart.
        if (!text.isEmpty())
            x("xdotool", "type", "--delay", "30", text);
        for (String key : keys)
            x("xdotool", "key", key);
    }

    /** Starts the program as a user does, from a new working folder with these settings. */
    static Process program(String folder, String settings) throws IOException {
        // Each run gets its own working folder, so it reads and writes its own settings.properties
        // and out.txt.
        File dir = new File(folder);
        dir.mkdirs();
        Files.writeString(new File(dir, "settings.properties").toPath(), settings);
        // Uses this JVM's java, class path, native library path and hosts file, so the child finds
        // the same classes and natives and resolves names the same way; its output goes to
        // out.txt, which t04 reads.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "altavel.AltaVel")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    static Properties load(String file) throws IOException {
        Properties props = new Properties();
        props.load(new FileReader(file));
        return props;
    }

    static List<ChatEntry> linesOf(String name) {
        // The returned list is a snapshot taken while textqueue's monitor is held; names include
        // flags and the ": " suffix, for example "@bob: " after t08.
        synchronized (r.textqueue) {
            return r.textqueue.stream().filter(c -> c.user.name.equals(name)).collect(Collectors.toList());
        }
    }

    static boolean shown(String name, String message) {
        // Matches one entry's whole message, so a line wrapped into several entries matches only
        // piece by piece.
        return linesOf(name).stream().anyMatch(c -> c.message.equals(message));
    }

    static BufferedImage screen() {
        try {
            // A fixed 1280×1024 area from 0,0, which is the whole screen when the display has that
            // size.
            return new Robot().createScreenCapture(new Rectangle(0, 0, 1280, 1024));
        } catch (AWTException e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the screen that are the pure red of the /ignore input line. */
    static long redPixels() {
        // Counts pixels whose red is above 200 and whose green and blue are below 60: 0xFFFF2020
        // counts, grey 0xFFC0C0C0 does not.
        return Arrays.stream(screen().getRGB(0, 0, 1280, 1024, null, 0, 1280))
                .filter(p -> (p >> 16 & 0xff) > 200 && (p >> 8 & 0xff) < 60 && (p & 0xff) < 60).count();
    }

    @Test
    public void t01FirstRunWritesTemplateAndEnds() throws Exception {
        // Without a settings file, main writes a template and returns, so it can run inside this
        // JVM without opening a window.
        new File("settings.properties").delete();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AltaVel.main(new String[0]);
        } finally {
            // Restored in finally, so an exception from main does not leave System.out captured.
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Please update the config file."));
        assertEquals(3, load("settings.properties").stringPropertyNames().stream()
                .filter(k -> k.matches("streamname|username|password")).count());
    }

    @Test
    public void t02StartOpensWindowAndJoins() throws Exception {
        started = program("start", SETTINGS + "w=700\nh=320\nx=40\ny=50\n");
        // The first line from the program that alice sees must be its join.
        assertTrue(alice.await(":testbot!").contains(" JOIN :#teststream"));
        startedAt = window();
        assertEquals(List.of(700, 320), startedAt.subList(2, 4));
    }

    @Test
    public void t03CloseSavesWindowPartsAndEnds() throws Exception {
        // wmctrl -e takes gravity,x,y,width,height; this moves and resizes the window to 720×330.
        x("wmctrl", "-r", "AltaVel", "-e", "0,60,70,720,330");
        waitFor("resized", () -> window().subList(2, 4).equals(List.of(720, 330)));
        // Closes the window through the window manager, as a user would, which should make the
        // program leave the channel, save its settings and exit.
        x("wmctrl", "-c", "AltaVel");
        assertTrue(alice.await(":testbot!").contains(" PART #teststream"));
        assertTrue("the program ends", started.waitFor(10, SECONDS));
        Properties saved = load("start/settings.properties");
        assertEquals("720", saved.getProperty("w"));
        assertEquals("330", saved.getProperty("h"));
        assertTrue(saved.containsKey("x") && saved.containsKey("y"));
        assertEquals("teststream", saved.getProperty("streamname"));
        assertEquals("testpassword", saved.getProperty("password"));
    }

    @Test
    public void t04CantConnectKeepsDefaultWindow() throws Exception {
        Process p = program("cantconnect", SETTINGS.replace("password=testpassword", "password=wrong"));
        try {
            waitFor("prints why", () -> {
                try {
                    return Files.readString(new File("cantconnect/out.txt").toPath()).contains("t connect: ");
                } catch (IOException e) {
                    return false;
                }
            });
            // Without x and y it stands at 0,0: 40 left of and 50 above the start at 40,50.
            assertEquals(List.of(startedAt.get(0) - 40, startedAt.get(1) - 50, 800, 300), window());
            // After a failed login the program stays open, so the process is destroyed in finally
            // and awaited before the next test uses the display.
            assertTrue(p.isAlive());
        } finally {
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void t05ShortChatSitsOnInputBar() throws Exception {
        Files.writeString(new File("settings.properties").toPath(), SETTINGS + "w=640\nh=320\n");
        // Set directly because this program does not start through main here.
        AltaVel.streamname = "teststream";
        AltaVel.username = "testbot";
        AltaVel.password = "testpassword";
        app = new AltaVel();
        app.start();
        r = app.r;
        // Waits for the program's join to reach alice; a message sent earlier could arrive before
        // the join.
        alice.await(":testbot!");
        alice.send("PRIVMSG #teststream :first");
        waitFor("alice's line", () -> shown("alice: ", "first"));
        // h is one line's height; with h = 20, three entries and screenheight 320, the newest sits
        // at 40 − scrollIndex, which must equal 280, so scrollIndex is −240.
        int h = r.fontsize + r.padding;
        // The newest line is drawn at its index times h, less scrollIndex: one line above the bar.
        waitFor("newest line above the input bar",
                () -> Math.abs((r.textqueue.size() - 1) * h - r.scrollIndex - (r.screenheight - 2 * h)) < 1);
    }

    @Test
    public void t06ChatLinesWrapAndMarkMentions() throws Exception {
        // Mixed-case "TestBot" to the nick testbot must still set mentionsMe, so the mention check
        // ignores case.
        alina.send("PRIVMSG testbot :hi TestBot");
        // Sixty words, "word0" to "word59", which are wider than the window and must wrap.
        StringBuilder text = new StringBuilder("word0");
        for (int i = 1; i < 60; i++)
            text.append(" word").append(i);
        bob.send("PRIVMSG #teststream :" + text);
        waitFor("bob's wrapped line", () -> linesOf("bob: ").stream().anyMatch(c -> c.message.endsWith("word59")));
        waitFor("alina's line", () -> shown("alina: ", "hi TestBot"));
        List<ChatEntry> lines = linesOf("bob: ");
        assertTrue(lines.size() > 1);
        // The width left for text beside the name, never under 200; with screenwidth 640,
        // namelength 40 and padding 5 it is 590.
        int column = Math.max(200, r.screenwidth - lines.get(0).user.namelength - 2 * r.padding);
        for (ChatEntry c : lines) {
            assertTrue(r.textrenderer.getWidth(c.message) <= column);
            assertFalse(c.mentionsMe);
        }
        // Joining the trimmed pieces with single spaces must rebuild the sent text, so wrapping
        // drops and reorders no word.
        assertEquals(text.toString(), lines.stream().map(c -> c.message.trim()).collect(Collectors.joining(" ")));
        assertTrue(linesOf("alina: ").get(0).mentionsMe);
    }

    @Test
    public void t07SystemLines() throws Exception {
        alice.send("NOTICE testbot :server notice");
        alice.send("MODE #teststream +b bad!*@*");
        waitFor("notice", () -> linesOf("[system]: ").stream().anyMatch(c -> c.message.contains("server notice")));
        waitFor("ban", () -> linesOf("[system]: ").stream().anyMatch(c -> c.message.endsWith(" banned")));
    }

    @Test
    public void t08ModeMarksName() throws Exception {
        alice.send("MODE #teststream +o bob");
        alice.send("MODE #teststream +v alina");
        waitFor("op shown", () -> r.userlist.get("bob").name.equals("@bob: "));
        waitFor("voice shown", () -> r.userlist.get("alina").name.equals("+alina: "));
        assertEquals(r.textrendererB.getWidth("@bob: "), r.userlist.get("bob").namelength);
        // Removing the mode leaves "@" in place, because setFlags only adds a prefix; the pause
        // lets the program handle the -o after alice has seen it.
        alice.send("MODE #teststream -o bob");
        alice.await("-o bob");
        Thread.sleep(300);
        assertEquals("@bob: ", r.userlist.get("bob").name);
    }

    @Test
    public void t09KickDeletesText() throws Exception {
        // A kick replaces the text of each of bob's lines with "<deleted>" but keeps the number of
        // lines.
        int before = linesOf("@bob: ").size();
        alice.send("KICK #teststream bob :out");
        waitFor("deleted", () -> linesOf("@bob: ").stream().allMatch(c -> c.message.equals("<deleted>")));
        assertEquals(before, linesOf("@bob: ").size());
    }

    @Test
    public void t10JoinRemovesEarlierLines() throws Exception {
        // When bob joins again, his earlier lines are removed and only new ones are shown.
        bob.join();
        waitFor("bob's lines removed", () -> linesOf("@bob: ").isEmpty());
        bob.send("PRIVMSG #teststream :back");
        waitFor("bob's new line", () -> shown("@bob: ", "back"));
    }

    @Test
    public void t11SendTypedLine() throws Exception {
        // Types "worldd" and then BackSpace, which must remove exactly one character.
        type("Hello worldd", "BackSpace");
        waitFor("typed", () -> r.typeBuffer.equals("Hello world"));
        type("", "Return");
        assertTrue(alice.await(":testbot!").endsWith("PRIVMSG #teststream :Hello world"));
        assertTrue(shown("testbot: ", "Hello world"));
        // A line of spaces sends nothing, so the next line alice sees from testbot must be "after
        // blank".
        type("   ", "Return");
        type("after blank", "Return");
        assertTrue(alice.await(":testbot!").endsWith("PRIVMSG #teststream :after blank"));
    }

    @Test
    public void t12IgnoreUser() throws Exception {
        // Checks the whole screen, so any pure red before typing would fail the later check.
        assertEquals(0, redPixels());
        type("/ignore nobody");
        waitFor("typed", () -> r.typeBuffer.equals("/ignore nobody"));
        waitFor("input turns red", () -> redPixels() > 0);
        type("", "Return");
        waitFor("unknown nick", () -> shown("[system]: ", "nobody not found"));
        type("/ignore bob", "Return");
        waitFor("ignoring", () -> shown("[system]: ", "Ignoring bob"));
        assertTrue(linesOf("@bob: ").isEmpty());
        bob.send("PRIVMSG #teststream :hidden");
        alice.send("PRIVMSG #teststream :visible");
        waitFor("alice's line", () -> shown("alice: ", "visible"));
        // Alice's later line plus a short pause gives bob's hidden line time to arrive, had it
        // been shown.
        Thread.sleep(300);
        assertTrue(linesOf("@bob: ").isEmpty());
    }

    @Test
    public void t13TabCompletesOneNick() throws Exception {
        // "al" fits both alice and alina, so Tab changes nothing; "alic" fits only alice and
        // completes to "alice ".
        type("al", "Tab");
        Thread.sleep(300);
        assertEquals("al", r.typeBuffer);
        type("ic", "Tab");
        waitFor("completed", () -> r.typeBuffer.equals("alice "));
        type("", "Return");
        // The sent line is shown as "alice", without the space that completion added.
        waitFor("sent", () -> shown("testbot: ", "alice"));
        // Tab while listener threads cache the nicks of new chat users.
        type("u");
        // Keeps creating users u0, u1, … through getUser while Tab completes "u", so completion
        // runs as the user cache grows; the test passes if the renderer thread is still alive.
        Thread newUsers = new Thread(() -> {
            for (int n = 0; r.isAlive() && !Thread.currentThread().isInterrupted(); n++)
                r.getUser(app.bot.getUser("u" + n));
        });
        newUsers.start();
        for (int i = 0; i < 5; i++)
            type("", "Tab");
        newUsers.interrupt();
        newUsers.join();
        assertTrue("the window thread runs on", r.isAlive());
        type("", "BackSpace");
    }

    @Test
    public void t14Scroll() throws Exception {
        // Sixty filler lines make the chat taller than the window; max is the scroll that puts the
        // newest line just above the bar, for example 99 × 20 − 360 = 1620 with h = 20, 100
        // entries and height 400.
        for (int i = 0; i < 60; i++)
            r.showMessage(app.bot.getUser("filler"), "filler " + i);
        int h = r.fontsize + r.padding;
        int max = (r.textqueue.size() - 1) * h - (r.screenheight - 2 * h);
        waitFor("following", () -> r.wantscroll == max);
        // Up scrolls 3 lines and stops following, Next (Page Down) back at the bottom follows
        // again, Prior (Page Up) scrolls 30 lines, and wheel button 5 scrolls down 3 lines.
        type("", "Up");
        waitFor("up 3 lines", () -> r.wantscroll == max - 3 * h && !r.autoscroll);
        type("", "Next");
        waitFor("follows again", () -> r.autoscroll);
        type("", "Prior");
        waitFor("page up 30 lines", () -> r.wantscroll == max - 30 * h && !r.autoscroll);
        x("xdotool", "search", "--name", "AltaVel", "mousemove", "--window", "%1", "100", "100", "click", "5");
        waitFor("wheel 3 lines", () -> r.wantscroll == max - 27 * h);
        type("", "Prior", "Prior", "Prior", "Prior");
        // The top limit is −(screenheight − 2h), the scroll at which the first entry sits just
        // above the bar.
        waitFor("stops at the top", () -> r.wantscroll == -(r.screenheight - 2 * h));
        type("", "Next", "Next", "Next", "Next", "Next");
        waitFor("follows again", () -> r.autoscroll && r.wantscroll == max);
    }

    @Test
    public void t15Resize() throws Exception {
        // The -1 values keep the position and change only the size.
        x("wmctrl", "-r", "AltaVel", "-e", "0,-1,-1,500,400");
        waitFor("new size", () -> r.screenwidth == 500 && r.screenheight == 400);
        // The sampled column is 5 pixels inside the right edge, and the 40 rows above the bottom
        // are searched for the bar.
        int right = window().get(0) + 495, bottom = window().get(1) + 400;
        // The input bar at the new right edge is as tall as a line of text, as before the resize.
        waitFor("input bar of the text's size", () -> {
            BufferedImage shot = screen();
            int bar = 0;
            for (int y = bottom - 40; y < bottom; y++)
                if ((shot.getRGB(right, y) & 0xff) > 240 && (shot.getRGB(right, y) >> 16 & 0xff) < 200)
                    bar++;
            // Counts rows with blue above 240 and red below 200 in that column; the count must
            // equal fontsize.
            return bar == r.fontsize;
        });
    }

    @Test
    public void t16WrapAndTrimRules() throws Exception {
        // A word wider than the column cannot be split, so it gets a line of its own between "a"
        // and "b".
        String wide = "x".repeat(200);
        r.showMessage(app.bot.getUser("wrapper"), "a " + wide + " b");
        assertEquals(List.of("a", wide, "b"), linesOf("wrapper: ").stream().map(c -> c.message.trim()).collect(Collectors.toList()));
        for (int i = 0; i < 1100; i++)
            r.showMessage(app.bot.getUser("filler"), "line " + i);
        assertTrue(r.textqueue.size() < 1100);
        assertEquals("line " + (1100 - r.textqueue.size()), r.textqueue.get(0).message);
    }
}
