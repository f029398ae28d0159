/*
 * Runs the whole game on one full-screen canvas. A thread steps one frame about every 50 ms while
 * holding a lock that paint also takes, so a frame's logic and a paint never run at the same time.
 * Key and pointer events gather bits between frames. Each frame passes the touch controller and
 * the latched presses to step, which dispatches on the current screen, and setState switches
 * screens and resets the shared selection and timers. init reads strings, sprite sheets, units,
 * scripts and stories once from resource files. In play, loadArea builds the actors from an area
 * file and snapshots them for retry, updateWorld runs dialogs, scripts, stories and actors, and
 * drawWorld paints the level; the static helpers below give the actors geometry, trigonometry,
 * random numbers, sound and drawing.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game: a full-screen Canvas running the frame loop. It owns the screens (state), the key
 * state, the resources, the level with its actors, the camera, the stories, dialogs and
 * cinematics, and the services the actors call.
 */
public final class GameState extends Canvas implements Runnable {
    // Screens.
    static final int TITLE = 3;
    static final int AREA = 4;
    static final int MENU = 6;
    static final int ITEMS = 7;
    static final int PAUSE = 8;
    static final int HELP = 10;
    static final int PAGES = 11;
    static final int DIFFICULTY = 12;
    static final int OPTIONS = 13;
    static final int PLAY = 14;
    static final int TEXT = 15;
    static final int SCENE = 17;
    static final int GAME_OVER = 18;
    static final int ABOUT = 19;
    static final int OVERVIEW = 20;
    static final int CONFIRM = 22;

    // Key bits: digit n is bit n, then the game actions, the soft keys, '*' and '#'.
    static final int KEY_UP = 1 << 10;
    static final int KEY_DOWN = 1 << 11;
    static final int KEY_LEFT = 1 << 12;
    static final int KEY_RIGHT = 1 << 13;
    static final int KEY_FIRE = 1 << 14;
    static final int KEY_STAR = 1 << 15;
    static final int KEY_MENU = 1 << 16;
    static final int KEY_BACK = 1 << 17;
    static final int KEY_SECOND = 1 << 19;
    /**
     * 16416 is 1 << 14 plus 1 << 5, so confirm is the fire action or digit 5.
     */
    static final int KEY_CONFIRM = 16416;
    /**
     * Previous is digit 2 or up, and next below is digit 8 or down, so menus answer to both the
     * keypad and the arrows.
     */
    static final int KEY_PREVIOUS = 4 | KEY_UP;
    static final int KEY_NEXT = 256 | KEY_DOWN;

    static final int MENU_FONT = 1;
    /**
     * Fifty milliseconds gives 20 frames a second, and every frame count here is timed against it:
     * 10 frames of holding make half a second, 60 frames of notice make three.
     */
    static final int FRAME_MS = 50;

    // String ids of the screens.
    static final int S_PROMPT = 38;
    static final int S_TITLE = 50;
    static final int S_PRESS_KEY = 51;
    static final int S_SOUND_QUESTION = 52;
    static final int S_YES = 53;
    static final int S_NO = 54;
    static final int S_NEW_GAME = 55;
    static final int S_OPTIONS = 56;
    static final int S_HELP = 57;
    static final int S_ABOUT = 58;
    static final int S_EXIT = 59;
    static final int S_MORE = 60;
    static final int S_MENU = 61;
    static final int S_QUIT_QUESTION = 62;
    static final int S_SOUND_ON = 63;
    static final int S_SOUND_OFF = 64;
    static final int S_RESUME = 65;
    static final int S_QUIT = 66;
    static final int S_EASY = 67;
    static final int S_NORMAL = 68;
    static final int S_HARD = 69;
    static final int S_HELP_TEXT = 70;
    static final int S_ABOUT_TEXT = 71;
    static final int S_INTRO_TEXT = 72;
    static final int S_ENDING_TEXT = 73;
    static final int S_GAME_OVER = 74;
    static final int S_RETRY = 75;
    static final int S_TO_MENU = 76;
    static final int S_ITEMS = 77;
    static final int S_STATUS = 78;
    static final int S_OBJECTIVES = 79;
    static final int S_BACK = 80;
    static final int S_HEALTH = 81;
    static final int S_STAMINA = 82;
    static final int S_DEFEATED = 83;
    static final int S_NONE = 84;
    static final int S_OVERVIEW = 85;
    static final int S_SKIP = 86;
    static final int S_PAUSED = 87;
    static final int S_SELECTED = 88;
    static final int S_DIFFICULTY = 89;
    static final int S_STONES = 90;
    static final int S_DAMAGE = 91;
    static final int S_QUIT_GAME = 92;
    /**
     * String id bases: an action's name is at S_ACTION_NAMES + kind - 200 and item i's name at
     * S_ITEM_NAMES + i, so the 20 item slots use ids 202 to 221.
     */
    static final int S_ACTION_NAMES = 400;
    static final int S_ITEM_NAMES = 202;

    /**
     * The one canvas, set by the constructor.
     */
    static GameState gameplay;
    private static GloftHARR midlet;
    private static Display display;
    private static Thread loop;
    private static volatile boolean running;
    /**
     * The frame loop, paint and pause all synchronise on this lock, so drawing never sees a frame
     * half done.
     */
    private static final Object lock = new Object();

    // ---- screens and menus
    static int state = -1;
    /**
     * Per-screen sub-mode: on PAUSE, 11 picks the menu that offers Skip; on TEXT, 0 is the intro
     * and 1 the ending, and it becomes 4 once the text has run out.
     */
    static int subState;
    static int gameMode;
    static int inputMode;
    static int sceneId;
    static ScreenController screen;
    static int selectedIndex;
    /**
     * step clears it at the end of every frame, so it holds for a single frame.
     */
    static boolean selectionChanged;
    static int firstVisible;
    static int layoutIndex;
    /**
     * Indexed [screen][layoutIndex][field], with field 3 the first row's top, 9 the row height and
     * 10 the gap. init fills only [2] for the main menu and [5] for the status pages.
     */
    static short[][][] menuLayout;
    /**
     * The last entry is the menu's heading, drawn above the rows. menuRows leaves it out, and
     * leaves out S_MORE as well unless the launcher allows the extra item.
     */
    static int[] menuItems = {S_NEW_GAME, S_OPTIONS, S_HELP, S_ABOUT, S_EXIT, S_MORE, S_MENU};
    static int[] optionItems = {S_SOUND_ON};
    static int[] pauseMenuItems = {S_RESUME, S_ITEMS, S_STATUS, S_OPTIONS, S_QUIT};
    static int[] specialMenuItems = {S_RESUME, S_SKIP, S_QUIT};
    static int[] difficultyItems = {S_EASY, S_NORMAL, S_HARD};
    /**
     * One entry per item, filled by openItems: 0x10000000 marks a hidden item, 0x80000000 a locked
     * one, and any other value is the count held.
     */
    static int[] itemFlags = new int[20];
    static int page;
    static int pageMode;
    static int pageSelection;
    static boolean dialogActive;
    static int dialogType;
    static int dialogChoice;
    /**
     * Used only to place the title screen's sound question.
     */
    static int dialogHeight = 40;
    private static int dialogQuestion;
    static boolean hideSoftkey;
    static boolean firstRun = true;
    static boolean introShown;
    static boolean textFinished;
    static int textScrollY;
    static int lineCount;
    /**
     * A single entry: the scroll text's font line height plus its spacing, set in startText.
     */
    static int[] lineHeights = {16};
    private static String scrollText = "";
    /**
     * The screen that OPTIONS goes back to, MENU or PAUSE, depending on where it was opened from.
     */
    private static int returnState = MENU;
    private static int stateTimer;
    private static int holdFrames;
    static boolean soundOn = true;
    boolean holdEnabled = true;
    int focusedIndex;
    int[] focusMap = new int[20];

    // ---- keys
    static int heldKeys;
    /**
     * Presses latched for this frame only; frame copies them in from pendingKeys, and clearKey can
     * drop them early.
     */
    private static int pressedKeys;
    /**
     * Presses gathered by the key handler since the last frame; frame moves them into pressedKeys
     * and then zeroes them.
     */
    private static int pendingKeys;
    static boolean keyHeld;
    /**
     * 1 while '#' is held and -1 otherwise; previousSlot below keeps last frame's value, so a
     * change between frames can be seen.
     */
    static int pressedSlot = -1;
    static int previousSlot = -1;

    // ---- resources
    private static String[] strings = new String[0];
    static Sprite[] sprites = new Sprite[0];
    static Renderer[] fonts;
    static Renderer[] renderers;
    static Renderer[] dialogFrames;
    static int font = 0;
    /**
     * Sprite index tables, each replaced whole by a "table" line in /sprites.txt.
     */
    static int[] spriteByType = new int[0];
    static int[] spriteTableB = new int[0];
    static int[] spriteTableC = new int[0];
    static int[] spriteTableD = new int[0];
    static int[] spriteTableE = new int[0];
    static int[] spriteTableF = new int[0];
    /**
     * A table line overwrites only its first entries, and the rest of the 100 stay 0.
     */
    static int[] defaultSprite = new int[100];
    static Object spriteBank;
    /**
     * The Graphics of the paint in progress; the static drawing helpers below draw through it, so
     * they work only during a paint.
     */
    static Graphics graphics;
    private static Random random = new Random();

    // ---- the level
    static Actor[] actors = new Actor[128];
    /**
     * The live actors are actors[0] to actors[actorCount - 1]; register appends, and sweep closes
     * the gaps that removed actors leave.
     */
    static int actorCount;
    static Player player;
    static int areaIndex;
    static boolean specialArea;
    private static boolean largeArea;
    private static int areaName;
    /**
     * Collision ids, one per 20-pixel cell, one array per row. tileAt checks each row's own
     * length.
     */
    private static int[][] grid = new int[0][];
    private static int gridCols;
    private static int gridRows;
    private static Vector tiles = new Vector();
    private static Vector waypoints = new Vector();
    /**
     * Kept in plain pixels as read, while zone, field and bounds below are turned to 8.8.
     */
    static int[] reachLimits = {0, 0, 0, 0};
    static int[] zoneBounds = {0, 0, 0, 0};
    static int[] fieldBounds = {0, 0, 0, 0};
    static int[] bounds = {0, 0, 0, 0};
    /**
     * Written by the segment version of intersects when it returns 2.
     */
    static int[][] exitPoint = new int[1][2];
    static int cameraX;
    static int cameraY;
    /**
     * Camera limits {left, top, right, bottom} in pixels; -1 leaves a side free.
     */
    static int[] cameraBox = {-1, -1, -1, -1};
    /**
     * The visible rectangle in 8.8 world units, rebuilt by refreshView.
     */
    static int[] viewBounds = new int[4];
    static Actor cameraZone;
    static Actor focusedActor;
    static int[] spareBuffer = new int[4];
    static boolean updateRequested;
    static boolean renderPending;
    static int nextArea;
    static int nextEntry;
    static boolean spawnFlag;
    static int spawnLayer;
    static int spawnDelay;
    static Unit[] extraActions;
    static Object hudData;
    static int displayScale = 1;
    static boolean showTaggedBarsOnly;

    // ---- time and flags the actors read
    static int frameTime = FRAME_MS;
    static int frameCount;
    /**
     * Read by the slow-motion queries near the end; nothing shown here sets it above 1.
     */
    private static int timeScale = 1;
    static boolean frozen;
    static boolean invincible;
    static boolean noBlink;
    static boolean paused;
    static Object overlay;
    static boolean busy;
    static boolean inputBlocked;
    static boolean inputLocked;
    static boolean stopScripts;
    static int cutsceneTimer;
    static int transitionTimer;
    static int fadePhase;
    /**
     * Alpha of the black fade drawn over the world, from 0 to 255.
     */
    static int fadeAlpha;
    /**
     * Setting 3 asks updateWorld to start the fade-in.
     */
    static int nextState;
    static boolean needsRedraw;
    static boolean needsScroll;
    static boolean noiseMade;
    static boolean confirmPressed;
    static int roundCount;
    static int bonusTimer;
    static int pushSpeed = 512;
    static int strafeAngle = 64;
    static int angleRange = 256;
    static int baseAngle = 64;
    static int midAngle = 32;
    static int wideAngle = 96;
    static int shadowScale = 100;
    private static int shakeTimer;
    private static int shakeSize;

    // ---- counters
    static int defeatedCount;
    static int storyStoneCount;
    static int pickedStoneCount;
    static int damageTaken;
    static int turnCount;
    static int burstSaved;
    static int lastItem = -1;
    static int selectedId = -1;
    /**
     * Bit n set means action slot n is held; newGame clears it.
     */
    private static int slotMask;
    private static int slotState;
    static int actionSet;

    // ---- stories, dialogs, cinematics
    static int[] storyCodes = new int[0];
    /**
     * Per story, its blocks of command bytes, as loadStories reads them from /story.bin.
     */
    static byte[][][] storyBlocks = new byte[0][][];
    static Vector stories = new Vector();
    static boolean storyDirty;
    static Object[] storyLines = new Object[1];
    /**
     * One message per type; the message at a story's type owns the objective lines.
     */
    static Message[] messages = new Message[2];
    /**
     * Six objective lines; a null line is neither listed nor drawn.
     */
    static String[] lines = new String[6];
    static int hintTimer;
    static Message escape;
    static int pendingEventId = -1;
    static DialogBox dialog;
    static DialogBox rootDialog;
    static DialogBox[] bubbles = new DialogBox[64];
    static int bubbleCount;
    static boolean forceTalk;
    static Indicator indicator;
    static Indicator currentScript;
    static Indicator cinematic;
    static int pendingScript = -1;
    /**
     * Like bubbles, the count is set to 0 at the start of each world update.
     */
    static Indicator[] effects = new Indicator[64];
    static int effectCount;
    /**
     * Played once by the next updateWorld, then reset to -1.
     */
    static int pendingSound = -1;
    /**
     * String id of the notice, shown while noticeTimer counts down from 60 frames (three seconds).
     */
    private static int notice = -1;
    private static int noticeTimer;

    GameState(GloftHARR midlet, Display display) {
        // Kept in static fields, so the static screen code can reach the MIDlet and the display.
        GameState.midlet = midlet;
        GameState.display = display;
        gameplay = this;
    }

    // ================================================================= start, loop, stop

    /**
     * Loads the resources and builds the touch controller and the root dialog; runs once.
     */
    void init() {
        setFullScreenMode(true);
        // Six renderers, all white; fonts[1] is MENU_FONT, fonts[0] the small HUD font, and
        // fonts[2] the big titles.
        fonts = new Renderer[6];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new Renderer(i, 0xFFFFFF);
        }
        // renderers and dialogFrames are one and the same array; scenes open their boxes with
        // element 1.
        renderers = new Renderer[] {fonts[5], fonts[5]};
        dialogFrames = renderers;
        menuLayout = new short[6][1][11];
        // Main menu: the first row's top at 84, rows 16 high with a gap of 12.
        menuLayout[2][0][3] = 84;
        menuLayout[2][0][9] = 16;
        menuLayout[2][0][10] = 12;
        // Status pages: rows 30 high with a gap of 12, so rows sit 42 pixels apart.
        menuLayout[5][0][9] = 30;
        menuLayout[5][0][10] = 12;
        // The strings come first, since later loaders and every screen look texts up by id.
        loadStrings();
        loadSprites();
        Unit.parse(readBytes("/units.bin"));
        loadScripts();
        loadStories();
        // The touch controller has to exist before setState, since setState sends its redraw
        // request there.
        screen = ScreenController.getInstance(this);
        rootDialog = new DialogBox();
        setState(TITLE);
    }

    /**
     * Goes full screen, puts the canvas on the display and runs the frame loop; on every start.
     */
    void resume() {
        // Full screen is asked for again on each resume, in case the mode was lost while the
        // MIDlet was paused.
        setFullScreenMode(true);
        display.setCurrent(this);
        // A new thread starts only when none is running, so a second resume does not start a
        // second loop.
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        synchronized (lock) {
            // Pausing during play opens the pause menu, so the game waits there on return and does
            // not run on at once.
            if (state == PLAY) {
                openPause();
            }
            // The loop thread stops at its next check; resume starts a new one.
            running = false;
        }
    }

    static void destroy() {
        // The loop ends after the frame it is in; the MIDlet's own shutdown stays with the caller.
        running = false;
    }

    public void run() {
        while (running) {
            // Time is measured from the start of the frame, so logic plus paint together fit the
            // 50 ms budget.
            long start = System.currentTimeMillis();
            synchronized (lock) {
                frame();
            }
            repaint();
            // Waits until the paint has run, so each frame's logic is followed by its paint before
            // the next one starts.
            serviceRepaints();
            // Example: a frame that took 30 ms sleeps 20 ms. One that took 48 ms would leave 2 ms,
            // but it sleeps the 5 ms minimum, so the loop always yields to other threads.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: touch first, then the keys it gave, then the screen's logic.
    static void frame() {
        // The touch controller goes first, so the key bits it adds are part of this frame's
        // presses.
        screen.update();
        // Presses made during the last frame's sleep become this frame's presses, and pendingKeys
        // starts empty for the next frame.
        pressedKeys = pendingKeys;
        pendingKeys = 0;
        step();
        // Copied after step, so during step previousSlot still holds last frame's value.
        previousSlot = pressedSlot;
        frameCount++;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            // The game draws on a fixed 320 by 240 area, cleared to black before each paint.
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            draw(g);
        }
    }

    // ================================================================= keys and touch

    protected void keyPressed(int code) {
        // Added to both held and pending: held lasts until release, and pending makes sure a quick
        // tap between two frames is still seen once.
        int bit = keyBit(code);
        heldKeys |= bit;
        pendingKeys |= bit;
        keyHeld = true;
        // '#' also marks slot 1 as pressed, until it is released.
        if (bit == KEY_SECOND) {
            pressedSlot = 1;
        }
    }

    protected void keyReleased(int code) {
        // Only the held bit is cleared; a press already pending still counts for the next frame.
        heldKeys &= ~keyBit(code);
        if (keyBit(code) == KEY_SECOND) {
            pressedSlot = -1;
        }
    }

    private int keyBit(int code) {
        // Digits map to bits 0 to 9, for example '5' to 1 << 5 = 32.
        if (code >= '0' && code <= '9') {
            return 1 << code - '0';
        }
        switch (code) {
            case '#':
                return KEY_SECOND;
            case '*':
                return KEY_STAR;
            // -6 and -7 are the soft key codes this game uses for menu and back.
            case -6:
                return KEY_MENU;
            case -7:
                return KEY_BACK;
            default:
                break;
        }
        int action = 0;
        // getGameAction can throw for codes that are not game keys; such codes then give no bit.
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        // Unknown codes give 0, which changes no key state.
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    // ScreenController takes portrait coordinates: it turns (x, y) into (y, 240 - x).
    protected void pointerPressed(int x, int y) {
        // The controller gets (240 - y, x) for a pointer at (x, y).
        screen.pressAt(240 - y, x);
    }

    protected void pointerDragged(int x, int y) {
        screen.releaseAt(240 - y, x);
    }

    protected void pointerReleased(int x, int y) {
        screen.dragAt(240 - y, x);
    }

    /**
     * Held means down now, whenever it was pressed.
     */
    static boolean isKeyDown(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Pressed means newly pressed this frame.
     */
    static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * Clears both held and pressed, so the key acts again only after a new press.
     */
    static void clearKey(int mask) {
        pressedKeys &= ~mask;
        heldKeys &= ~mask;
    }

    // ================================================================= resources

    static byte[] readBytes(String name) {
        try {
            InputStream in = GameState.class.getResourceAsStream(name);
            // A missing resource reads as empty data, and the loaders below then find nothing to
            // parse.
            if (in == null) {
                return new byte[0];
            }
            byte[] buffer = new byte[4096];
            int length = 0;
            int n;
            // Reads straight into the free part of the buffer; a read that returns 0 or -1 ends
            // the loop.
            while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
                // The buffer doubles as soon as it is full, so the next read always has room:
                // 4096, then 8192 and so on.
                if (length == buffer.length) {
                    byte[] bigger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
            // Trimmed to the exact length read.
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // The lines of a UTF-8 text resource, without the line ends.
    static String[] readLines(String name) {
        String text;
        try {
            // A failed decoding is treated as an empty file, giving no lines.
            text = new String(readBytes(name), "UTF-8");
        } catch (Exception e) {
            text = "";
        }
        Vector out = new Vector();
        int start = 0;
        // A final newline adds no empty line after it, but empty lines in the middle are kept as
        // "".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Drops the '\r' that Windows line ends leave behind.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    // The words of a data line; a '#' starts a comment.
    static String[] words(String line) {
        // Everything from the first '#' on is dropped, so a line that is all comment gives no
        // words.
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        Vector out = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any character at or below ' ' counts as a space, tabs included. Example: "sprite 3
            // 16 # x" gives "sprite", "3" and "16".
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                out.addElement(line.substring(start, i));
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    static int[] numbers(String[] words, int from) {
        return numbers(words, from, words.length - from);
    }

    /**
     * Parses count words from index from on; a word that is not a number throws
     * NumberFormatException, which these loaders do not catch.
     */
    static int[] numbers(String[] words, int from, int count) {
        int[] values = new int[count];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(words[from + i]);
        }
        return values;
    }

    // /strings.txt: one string per line, its id, a space, then the text.
    static void loadStrings() {
        String[] text = readLines("/strings.txt");
        // The first pass finds the highest id to size the array, and the second fills it.
        int max = 0;
        for (int i = 0; i < text.length; i++) {
            int space = text[i].indexOf(' ');
            if (space > 0) {
                max = Math.max(max, Integer.parseInt(text[i].substring(0, space)));
            }
        }
        // Ids that no line names stay null and read as "" through getString.
        strings = new String[max + 1];
        for (int i = 0; i < text.length; i++) {
            int space = text[i].indexOf(' ');
            if (space > 0) {
                // A line without a space, or starting with one, is skipped; a repeated id keeps
                // its last text.
                strings[Integer.parseInt(text[i].substring(0, space))] = text[i].substring(space + 1);
            }
        }
    }

    static String getString(int id) {
        // An id out of range or without a text gives "", never null.
        return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
    }

    /**
     * /sprites.txt: "sprite index width height animations framesPerAnimation milliseconds" with
     * optional "part x y w h" and "marker id x y" groups, and "table name values..." lines for the
     * sprite index tables.
     */
    static void loadSprites() {
        String[] text = readLines("/sprites.txt");
        Vector sheets = new Vector();
        for (int i = 0; i < text.length; i++) {
            String[] w = words(text[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("sprite")) {
                Vector parts = new Vector();
                Vector markers = new Vector();
                // Words 0 to 6 are "sprite" and its six numbers. A "part" group takes 5 words and
                // any other group 4, so the step depends on the group's first word.
                for (int k = 7; k < w.length; k += w[k].equals("part") ? 5 : 4) {
                    (w[k].equals("part") ? parts : markers).addElement(numbers(w, k + 1, w[k].equals("part") ? 4 : 3));
                }
                int[][] partArray = new int[parts.size()][];
                parts.copyInto(partArray);
                int[][] markerArray = new int[markers.size()][];
                markers.copyInto(markerArray);
                // v is {index, width, height, animations, framesPerAnimation, milliseconds}; the
                // index picks the slot and the rest go to the Sprite.
                int[] v = numbers(w, 1, 6);
                int index = v[0];
                // The list grows with null entries so sheets can come in any order; an index that
                // no line fills stays null in sprites.
                while (sheets.size() <= index) {
                    sheets.addElement(null);
                }
                sheets.setElementAt(new Sprite(v[1], v[2], v[3], v[4], v[5], partArray, markerArray), index);
            } else if (w[0].equals("table")) {
                int[] values = numbers(w, 2);
                if (w[1].equals("spriteByType")) {
                    spriteByType = values;
                } else if (w[1].equals("spriteTableB")) {
                    spriteTableB = values;
                } else if (w[1].equals("spriteTableC")) {
                    spriteTableC = values;
                } else if (w[1].equals("spriteTableD")) {
                    spriteTableD = values;
                } else if (w[1].equals("spriteTableE")) {
                    spriteTableE = values;
                } else if (w[1].equals("spriteTableF")) {
                    spriteTableF = values;
                } else if (w[1].equals("defaultSprite")) {
                    // Copied into the 100-entry array rather than replacing it, so entries past
                    // the line's values keep their old values.
                    System.arraycopy(values, 0, defaultSprite, 0, values.length);
                }
            }
        }
        sprites = new Sprite[sheets.size()];
        sheets.copyInto(sprites);
    }

    /**
     * /scripts.txt: "script id skippable" opens a script, command lines follow ("wait frames",
     * "say first last", "move actor x y speed", "anim actor anim loops", "sound id", "show actor",
     * "hide actor"), and "end" closes it.
     */
    static void loadScripts() {
        String[] text = readLines("/scripts.txt");
        Vector ids = new Vector();
        Vector skippable = new Vector();
        Vector code = new Vector();
        Vector current = null;
        for (int i = 0; i < text.length; i++) {
            String[] w = words(text[i]);
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("script")) {
                // ids and skippable stay strings until the end, when each script's id, flag and
                // code are stored at the same index.
                ids.addElement(w[1]);
                skippable.addElement(w[2]);
                current = new Vector();
            } else if (w[0].equals("end")) {
                // An "end" turns the script's command list into an int array in the order read.
                int[] commands = new int[current.size()];
                for (int k = 0; k < commands.length; k++) {
                    commands[k] = ((Integer) current.elementAt(k)).intValue();
                }
                code.addElement(commands);
            } else {
                // Each command becomes its opcode, the index of its name in Indicator.NAMES,
                // followed by Indicator.ARGS[op] numbers. A word that matches no name adds
                // nothing.
                for (int op = 0; op < Indicator.NAMES.length; op++) {
                    if (w[0].equals(Indicator.NAMES[op])) {
                        current.addElement(new Integer(op));
                        for (int k = 1; k <= Indicator.ARGS[op]; k++) {
                            current.addElement(new Integer(Integer.parseInt(w[k])));
                        }
                    }
                }
            }
        }
        Indicator.ids = new int[ids.size()];
        Indicator.skippable = new boolean[ids.size()];
        Indicator.code = new int[ids.size()][];
        for (int i = 0; i < ids.size(); i++) {
            Indicator.ids[i] = Integer.parseInt((String) ids.elementAt(i));
            // Any flag other than "0" makes the script skippable.
            Indicator.skippable[i] = !"0".equals(skippable.elementAt(i));
            Indicator.code[i] = (int[]) code.elementAt(i);
        }
    }

    /**
     * /story.bin: a story count byte, then per story its code (2 bytes, little-endian), a block
     * count byte and the blocks, each a length byte and that many command bytes. A block's last
     * two bytes are the index of the block that follows it.
     */
    static void loadStories() {
        byte[] data = readBytes("/story.bin");
        // An empty or missing file gives no stories.
        int count = data.length > 0 ? data[0] & 0xFF : 0;
        storyCodes = new int[count];
        storyBlocks = new byte[count][][];
        int pos = 1;
        for (int i = 0; i < count; i++) {
            // Example: code bytes 0x34 0x12 give 0x1234. The block count is the byte after them.
            storyCodes[i] = readShort(data, (short) pos);
            int blocks = data[pos + 2] & 0xFF;
            pos += 3;
            storyBlocks[i] = new byte[blocks][];
            for (int b = 0; b < blocks; b++) {
                // Each block is a length byte and that many bytes; pos moves past both.
                int length = data[pos++] & 0xFF;
                storyBlocks[i][b] = new byte[length];
                System.arraycopy(data, pos, storyBlocks[i][b], 0, length);
                pos += length;
            }
        }
    }

    static short readShort(byte[] data, short pos) {
        // Little-endian and signed: bytes 0xFF 0xFF give -1. The offset is a short, so it must be
        // at most 32767.
        return (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
    }

    // ================================================================= screens

    static void setState(int next) {
        // sceneId follows state, and the selection, scroll, timer and hold counter start again for
        // each screen.
        state = next;
        sceneId = next;
        stateTimer = 0;
        selectedIndex = 0;
        firstVisible = 0;
        holdFrames = 0;
        // Before init builds the controller there is nothing to redraw.
        if (screen != null) {
            screen.requestRedraw();
        }
    }

    static void changeScreen(int next) {
        setState(next);
    }

    static void switchScreen(int next) {
        setState(next);
    }

    static void step() {
        // Counted before the screen runs, so the first frame on a new screen sees stateTimer 1;
        // stepArea and the area drawing rely on that.
        stateTimer++;
        switch (state) {
            case TITLE:
                stepTitle();
                break;
            case MENU:
                stepMenu();
                break;
            case DIFFICULTY:
                stepDifficulty();
                break;
            case OPTIONS:
                stepOptions();
                break;
            case HELP:
            case ABOUT:
                if (isKeyPressed(KEY_BACK)) {
                    setState(MENU);
                }
                break;
            case TEXT:
                stepText();
                break;
            case OVERVIEW:
                // Any of confirm, back or menu leaves the overview for play.
                if (isKeyPressed(KEY_CONFIRM | KEY_BACK | KEY_MENU)) {
                    setState(PLAY);
                }
                break;
            case PLAY:
                stepPlay();
                break;
            case PAUSE:
                stepPause();
                break;
            case ITEMS:
                stepItems();
                break;
            case PAGES:
                stepPages();
                break;
            case CONFIRM:
                stepConfirm();
                break;
            case SCENE:
                stepScene();
                break;
            case GAME_OVER:
                stepGameOver();
                break;
            case AREA:
                stepArea();
                break;
            default:
                break;
        }
        // A selection change lasts one frame only.
        selectionChanged = false;
    }

    // Up and down move the selection over count rows; true when it is confirmed.
    static boolean menuInput(int count) {
        if (isKeyPressed(KEY_PREVIOUS)) {
            // Adding count - 1 steps back with wrap-around: with 3 rows, 0 goes to 2. Previous and
            // next in the same frame cancel out.
            selectedIndex = (selectedIndex + count - 1) % count;
            playSound(27);
        }
        if (isKeyPressed(KEY_NEXT)) {
            selectedIndex = (selectedIndex + 1) % count;
            playSound(27);
        }
        // A confirm counts only while the selection is inside the rows.
        return isKeyPressed(KEY_CONFIRM) && selectedIndex < count;
    }

    static void openDialog(int question) {
        dialogActive = true;
        dialogType = 1;
        // The question opens with yes chosen.
        dialogChoice = 1;
        dialogQuestion = question;
        screen.requestRedraw();
    }

    // The answer of the yes/no dialog: 1 yes, 0 no, -1 while it is still up.
    static int dialogInput() {
        if (isKeyPressed(KEY_PREVIOUS | KEY_NEXT)) {
            // Either direction switches between yes (1) and no (0).
            dialogChoice = 1 - dialogChoice;
        }
        // Confirm answers with the choice, back always answers no, and with neither the dialog
        // stays up with -1.
        int answer = isKeyPressed(KEY_CONFIRM) ? dialogChoice : isKeyPressed(KEY_BACK) ? 0 : -1;
        if (answer >= 0) {
            dialogActive = false;
            screen.requestRedraw();
        }
        return answer;
    }

    static void stepTitle() {
        if (!dialogActive) {
            // The title waits one frame, so a key pressed on the frame the screen appears does not
            // open the sound question.
            if (pressedKeys != 0 && stateTimer > 1) {
                openDialog(S_SOUND_QUESTION);
            }
            return;
        }
        int answer = dialogInput();
        if (answer >= 0) {
            // The answer sets sound and the label of the options row, then goes to the main menu.
            soundOn = answer == 1;
            optionItems[0] = soundOn ? S_SOUND_ON : S_SOUND_OFF;
            setState(MENU);
        }
    }

    static int menuRows() {
        // With 7 entries this gives 6 rows when the launcher has the extra item (More) and 5 when
        // it does not. Menu, the heading, is never a row.
        return menuItems.length - (Launcher.hasExtraMenuItem() ? 1 : 2);
    }

    static void stepMenu() {
        if (dialogActive) {
            // On the main menu the only dialog is the quit question, so yes closes the game.
            if (dialogInput() == 1) {
                destroy();
                midlet.notifyDestroyed();
            }
            return;
        }
        if (menuInput(menuRows())) {
            switch (menuItems[selectedIndex]) {
                case S_NEW_GAME:
                    // setState resets the selection to 0, so the last difficulty is chosen again
                    // only by setting it afterwards.
                    setState(DIFFICULTY);
                    selectedIndex = displayScale;
                    break;
                case S_OPTIONS:
                    returnState = MENU;
                    setState(OPTIONS);
                    break;
                case S_HELP:
                    setState(HELP);
                    break;
                case S_ABOUT:
                    setState(ABOUT);
                    break;
                case S_EXIT:
                    openDialog(S_QUIT_QUESTION);
                    break;
                default:
                    break;
            }
        }
    }

    static void stepDifficulty() {
        if (isKeyPressed(KEY_BACK)) {
            setState(MENU);
        } else if (menuInput(difficultyItems.length)) {
            // Stored as 0, 1 or 2, the index into difficultyItems that the status page shows.
            displayScale = selectedIndex;
            // The intro text runs before the very first game; stepText then starts the game
            // itself.
            if (firstRun && !introShown) {
                startText(S_INTRO_TEXT, 0);
            } else {
                newGame();
            }
        }
    }

    static void stepOptions() {
        if (isKeyPressed(KEY_BACK)) {
            setState(returnState);
        } else if (menuInput(optionItems.length)) {
            // Options has one row, the sound switch; confirm flips it and relabels the row.
            soundOn = !soundOn;
            optionItems[0] = soundOn ? S_SOUND_ON : S_SOUND_OFF;
            // Played after the switch, so the tone is heard only when sound is turned on.
            playSound(27);
            screen.requestRedraw();
        }
    }

    // Scrolling text: the intro before the first game (sub-state 0) or the ending (1).
    static void startText(int text, int sub) {
        scrollText = getString(text);
        // The text is wrapped at 280 pixels; the first element of measure's result is the number
        // of lines.
        lineCount = fonts[MENU_FONT].measure(scrollText, 280, 0)[0];
        lineHeights[0] = fonts[MENU_FONT].getLineHeight() + fonts[MENU_FONT].getSpacing();
        // The text starts just below the 240-pixel screen and scrolls up.
        textScrollY = 240;
        textFinished = false;
        subState = sub;
        setState(TEXT);
    }

    static void stepText() {
        textScrollY -= 2;
        // Two pixels a frame until the whole text plus 60 pixels has passed the top. Example:
        // 16-pixel lines and 10 lines end at -220, 460 pixels or 230 frames (11.5 s) from the
        // start; back ends it at once.
        if (textScrollY <= -(lineHeights[0] * lineCount + 60) || isKeyPressed(KEY_BACK)) {
            textFinished = true;
            int finished = subState;
            // The text that finished is kept in finished before subState is set to 4.
            subState = 4;
            if (finished == 0) {
                introShown = true;
                firstRun = false;
                newGame();
            } else {
                setState(MENU);
            }
        }
    }

    static void stepPlay() {
        // These checks come in order, and the world is not updated on a frame where one of these
        // keys is taken.
        if (isKeyPressed(KEY_MENU)) {
            openPause();
        } else if (isKeyPressed(KEY_BACK) && cinematic != null && cinematic.canSkip) {
            skipCinematic();
        } else if (isKeyPressed(KEY_STAR)) {
            openItems();
        } else if (isKeyPressed(1)) {
            setState(OVERVIEW);
        } else {
            updateWorld();
        }
    }

    static void openPause() {
        // During a cinematic the pause menu offers Skip (subState 11).
        subState = cinematic != null ? 11 : 0;
        paused = true;
        setState(PAUSE);
    }

    static void resumePlay() {
        paused = false;
        setState(PLAY);
    }

    static void stepPause() {
        // Both drawing and input choose the item list from subState the same way, so rows and
        // actions match.
        int[] items = subState == 11 ? specialMenuItems : pauseMenuItems;
        if (isKeyPressed(KEY_BACK)) {
            resumePlay();
        } else if (menuInput(items.length)) {
            switch (items[selectedIndex]) {
                case S_RESUME:
                    resumePlay();
                    break;
                case S_SKIP:
                    skipCinematic();
                    resumePlay();
                    break;
                case S_ITEMS:
                    openItems();
                    break;
                case S_STATUS:
                    page = 0;
                    pageSelection = 0;
                    setState(PAGES);
                    break;
                case S_OPTIONS:
                    returnState = PAUSE;
                    setState(OPTIONS);
                    break;
                case S_QUIT:
                    setState(CONFIRM);
                    break;
                default:
                    break;
            }
        }
    }

    static void stepConfirm() {
        if (isKeyPressed(KEY_BACK)) {
            setState(PAUSE);
        } else if (menuInput(2)) {
            // Row 0 is yes: back to the main menu, leaving the paused level behind.
            if (selectedIndex == 0) {
                paused = false;
                setState(MENU);
            } else {
                setState(PAUSE);
            }
        }
    }

    // The item list: items without a name are hidden, items not held are locked.
    static void openItems() {
        for (int i = 0; i < itemFlags.length; i++) {
            // No name hides the item, a count at or below 0 locks it, and otherwise the flag is
            // the count held.
            itemFlags[i] = getString(S_ITEM_NAMES + i).length() == 0 ? 0x10000000
                    : Player.statusBytes[i] <= 0 ? 0x80000000 : Player.statusBytes[i];
        }
        setState(ITEMS);
        // Set after setState, which resets the selection. Starting from -1 finds the first item
        // that is neither hidden nor locked, or stays -1 when there is none.
        selectedIndex = nextItem(-1, 1);
        // Two rows show at a time, starting at the selected item.
        firstVisible = Math.max(0, selectedIndex);
    }

    static int nextItem(int from, int direction) {
        // Steps over hidden and locked items (mask 0x90000000). With no usable item in that
        // direction the selection stays where it was.
        for (int i = from + direction; i >= 0 && i < itemFlags.length; i += direction) {
            if ((itemFlags[i] & 0x90000000) == 0) {
                return i;
            }
        }
        return from;
    }

    static void stepItems() {
        if (isKeyPressed(KEY_BACK)) {
            paused = false;
            setState(PLAY);
            return;
        }
        // With nothing usable, only back works here.
        if (selectedIndex < 0) {
            return;
        }
        if (isKeyPressed(KEY_PREVIOUS)) {
            selectedIndex = nextItem(selectedIndex, -1);
        }
        if (isKeyPressed(KEY_NEXT)) {
            selectedIndex = nextItem(selectedIndex, 1);
        }
        // Keeps the selection in the two visible rows: going below the second row makes the
        // selected item the top row.
        if (selectedIndex < firstVisible || selectedIndex > firstVisible + 1) {
            firstVisible = selectedIndex;
            screen.requestRedraw();
        }
        // Held on the key or the finger, the item is taken after half a second.
        boolean holding = (isKeyDown(KEY_CONFIRM) || selectionChanged && ScreenController.touchMode >= 0)
                && (itemFlags[selectedIndex] & 0x90000000) == 0;
        // Any frame without holding starts the count again. Ten frames in a row, half a second,
        // take the item.
        holdFrames = holding ? holdFrames + 1 : 0;
        if (holdFrames >= 10) {
            selectedId = selectedIndex;
            lastItem = selectedIndex;
            showNotice(S_SELECTED);
            // The held confirm is dropped, so the play screen does not act on the same key.
            clearKey(KEY_CONFIRM);
            paused = false;
            setState(PLAY);
        }
    }

    // Page 0 chooses the status page (1) or the objectives (3); '4' goes back to page 0.
    static void stepPages() {
        if (page == 0) {
            if (isKeyPressed(KEY_PREVIOUS)) {
                // Adding 2 modulo 3 steps back one of the three rows, with wrap-around.
                pageSelection = (pageSelection + 2) % 3;
            }
            if (isKeyPressed(KEY_NEXT)) {
                pageSelection = (pageSelection + 1) % 3;
            }
            // Row 2 is Back, like the back key.
            if (isKeyPressed(KEY_BACK) || isKeyPressed(KEY_CONFIRM) && pageSelection == 2) {
                setState(PAUSE);
            } else if (isKeyPressed(KEY_CONFIRM)) {
                // Row 0 opens page 1, the status; row 1 opens page 3, the objectives.
                page = pageSelection == 0 ? 1 : 3;
                firstVisible = 0;
                screen.requestRedraw();
            }
            return;
        }
        // Bit 4 is digit 4.
        if (isKeyPressed(KEY_BACK | 16)) {
            page = 0;
            screen.requestRedraw();
        } else if (isKeyPressed(512 | KEY_PREVIOUS) && firstVisible > 0) {
            firstVisible--;
        } else if (isKeyPressed(KEY_STAR | KEY_NEXT) && firstVisible + 4 < pageLines().length) {
            firstVisible++;
        }
    }

    // The rows of the status (1) and objectives (3) pages.
    static String[] pageLines() {
        // The objectives page lists the objective lines that are set, or a single "none" row.
        if (page == 3) {
            Vector out = new Vector();
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    out.addElement(lines[i]);
                }
            }
            if (out.size() == 0) {
                out.addElement(getString(S_NONE));
            }
            String[] result = new String[out.size()];
            out.copyInto(result);
            return result;
        }
        // The status rows; the health row shows player.cooldown against the hero's maximum health.
        return new String[] {
            getString(S_HEALTH) + " " + player.cooldown + "/" + player.getMaxHealth(),
            getString(S_STAMINA) + " " + player.stamina + "/" + player.getMaxStamina(),
            getString(S_DEFEATED) + " " + defeatedCount,
            getString(S_DAMAGE) + " " + damageTaken,
            getString(S_STONES) + " " + storyStoneCount + "/" + pickedStoneCount,
            getString(S_DIFFICULTY) + " " + getString(difficultyItems[displayScale])};
    }

    static void startScene(int first, int last) {
        dialog = new DialogBox();
        // The scene's box shows the texts from first to last with the second dialog frame; SCENE
        // runs only this dialog until it closes.
        dialog.show(null, dialogFrames[1], false, first, last, 0);
        setState(SCENE);
    }

    static void stepScene() {
        updateDialog();
        if (dialog == null) {
            setState(PLAY);
        }
    }

    static void stepGameOver() {
        // Bit 5 is digit 5 (retry) and bit 6 digit 6 (to the menu); the game over rows have no
        // cursor.
        if (isKeyPressed(32)) {
            retry();
        } else if (isKeyPressed(64)) {
            setState(MENU);
        }
    }

    static void stepArea() {
        // The area loads on the screen's first frame, after the name has appeared on black, since
        // the world is drawn only from stateTimer 2 on.
        if (stateTimer == 1) {
            loadArea(nextArea, nextEntry);
        } else if (stateTimer > spawnDelay || isKeyPressed(KEY_CONFIRM)) {
            setState(PLAY);
        }
    }

    static void onPlayerDeath() {
        // Vibrates for half a second; the screen stays as it is.
        vibrate(500);
        screen.requestRedraw();
    }

    static void completeLevel() {
        startText(S_ENDING_TEXT, 1);
    }

    static void showNotice(int id) {
        notice = id;
        // 60 frames, three seconds; updateWorld counts them down, so the notice waits while play
        // is paused.
        noticeTimer = 60;
    }

    // ================================================================= the level

    private static byte[] savedStatus = new byte[300];
    /**
     * The entry waypoint, item state and item in hand as the area was entered; retry returns to
     * them.
     */
    private static int savedEntry = -1;
    private static int savedSelected = -1;
    // The actors as the area was entered, each with its snapshot, and the hero's record.
    private static Actor[] checkpoint;
    private static int checkpointCount;
    /**
     * The hero's actor record from the area file, kept so retry can build him anew.
     */
    private static short[] heroRecord;

    static void newGame() {
        // A fresh 300-byte item state; savedStatus matches this length.
        Player.statusBytes = new byte[300];
        defeatedCount = 0;
        storyStoneCount = 0;
        pickedStoneCount = 0;
        damageTaken = 0;
        lastItem = -1;
        selectedId = -1;
        slotMask = 0;
        clearStories();
        player = null;
        // player is null here, so nothing is carried over, and entry -1 names a waypoint only if
        // the area file has one with that id.
        loadArea(0, -1);
        setState(OVERVIEW);
    }

    /**
     * Back to where the area was entered, with the items held and the item in hand then: the actors
     * of that moment are put back from their snapshots, and the hero is made anew from his record.
     */
    static void retry() {
        Player.statusBytes = new byte[300];
        // Copied into a new array, so play after the retry cannot change the saved state.
        System.arraycopy(savedStatus, 0, Player.statusBytes, 0, savedStatus.length);
        selectedId = savedSelected;
        clearStories();
        clearArea();
        // Actors come back in their checkpoint order; the hero, kind 0, is made anew from his
        // record in his place.
        for (int i = 0; i < checkpointCount; i++) {
            if (checkpoint[i].kind == 0) {
                player = (Player) Actor.create(0, heroRecord);
                Actor.player = player;
            } else {
                register(checkpoint[i]);
            }
        }
        // Every other actor goes back to the state it had when the area was entered.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != player) {
                actors[i].marker = null; // its marker was cleared with the area
                actors[i].restoreSnapshot();
            }
        }
        // null as the previous hero, so the new hero keeps his own health and stamina.
        enterArea(savedEntry, null);
        setState(PLAY);
    }

    static void clearArea() {
        // The slots are cleared so removed actors are no longer referenced.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        player = null;
        Actor.player = null;
        dialog = null;
        indicator = null;
        currentScript = null;
        cinematic = null;
        pendingScript = -1;
        cameraZone = null;
        focusedActor = null;
        // All four camera limits go back to unset (-1).
        resetArray(cameraBox);
        fadePhase = 0;
        fadeAlpha = 0;
        transitionTimer = 0;
        paused = false;
    }

    /**
     * Loads /area<n>.txt: the collision grid, limits and zones, waypoints, tiles and actor records.
     * The hero keeps his health and stamina from the area he leaves and stands at waypoint entry.
     */
    static void loadArea(int area, int entry) {
        // Kept before clearArea drops the hero, so enterArea can carry his health and stamina
        // over.
        Player previous = player;
        clearArea();
        tiles.removeAllElements();
        waypoints.removeAllElements();
        areaIndex = area;
        // The checkpoint for retry is taken here, before anything in the new area changes it.
        savedEntry = entry;
        savedSelected = selectedId;
        System.arraycopy(Player.statusBytes, 0, savedStatus, 0, savedStatus.length);
        String[] text = readLines("/area" + area + ".txt");
        Vector records = new Vector();
        for (int i = 0; i < text.length; i++) {
            String[] w = words(text[i]);
            if (w.length == 0) {
                continue;
            }
            String key = w[0];
            // The numbers after the keyword; each branch reads as many as it needs.
            int[] v = numbers(w, 1);
            if (key.equals("name")) {
                areaName = v[0];
            } else if (key.equals("large")) {
                largeArea = v[0] != 0;
            } else if (key.equals("grid")) {
                gridCols = v[0];
                gridRows = v[1];
                grid = new int[gridRows][];
                for (int r = 0; r < gridRows; r++) {
                    // The grid's rows are the next gridRows lines, consumed here so they are not
                    // read as keywords.
                    grid[r] = numbers(words(text[++i]), 0);
                }
            } else if (key.equals("limits")) {
                reachLimits = v;
            } else if (key.equals("zone")) {
                // Zone, field and bounds are turned to 8.8; for example 40 becomes 10240.
                zoneBounds = toFixed(v);
            } else if (key.equals("field")) {
                fieldBounds = toFixed(v);
            } else if (key.equals("bounds")) {
                bounds = toFixed(v);
            } else if (key.equals("waypoint")) {
                Position p = new Position();
                p.id = v[0];
                // Waypoint positions are also stored in 8.8.
                p.posX = v[1] << 8;
                p.posY = v[2] << 8;
                p.nextId = v[3];
                waypoints.addElement(p);
            } else if (key.equals("tile") || key.equals("actor")) {
                short[] record = new short[v.length];
                for (int k = 0; k < v.length; k++) {
                    // Record values are cut to shorts.
                    record[k] = (short) v[k];
                }
                if (key.equals("tile")) {
                    tiles.addElement(new Tile(record));
                } else {
                    records.addElement(record);
                }
            }
        }
        // The hero, the record of kind 0, is made first, so Actor.player is set before any other
        // actor is created; with several such records the last one stays in heroRecord.
        for (int i = 0; i < records.size(); i++) {
            short[] record = (short[]) records.elementAt(i);
            if (record[0] == 0) {
                heroRecord = record;
                player = (Player) Actor.create(0, record);
                Actor.player = player;
            }
        }
        // The other records are created in file order.
        for (int i = 0; i < records.size(); i++) {
            short[] record = (short[]) records.elementAt(i);
            if (record[0] != 0) {
                Actor.create(record[0], record);
            }
        }
        enterArea(entry, previous);
        // Only actors whose allocSnapshot returns true get a snapshot and take part in a retry.
        checkpoint = new Actor[actorCount];
        checkpointCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].allocSnapshot()) {
                actors[i].saveSnapshot();
                checkpoint[checkpointCount++] = actors[i];
            }
        }
    }

    // The hero stands at waypoint entry, keeping what he brings from the area he leaves.
    static void enterArea(int entry, Player previous) {
        // An unknown entry leaves the hero where his record put him.
        Position start = findWaypoint(entry);
        if (start != null) {
            player.setPosition(start.posX, start.posY);
        }
        // onEvent(1) runs before the old values are copied back.
        if (previous != null) {
            player.onEvent(1);
            player.cooldown = previous.cooldown;
            player.stamina = previous.stamina;
        }
        // The hero's action queue is built, and its first entry becomes his current action.
        player.queueActions();
        extraActions = Player.pendingActions;
        player.currentAction = extraActions[0];
        for (int i = 0; i < actorCount; i++) {
            // All four boxes of every actor are set from the current positions before the first
            // frame tests them.
            for (int box = 0; box < 4; box++) {
                actors[i].updateBox(box);
            }
        }
        followCamera();
    }

    /**
     * Each value shifted left by 8: pixels to 8.8.
     */
    static int[] toFixed(int[] pixels) {
        int[] fixed = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            fixed[i] = pixels[i] << 8;
        }
        return fixed;
    }

    // Actors join the actor list; stories join the list the story runner walks.
    static void register(Object item) {
        if (item instanceof Story) {
            stories.addElement(item);
            return;
        }
        // Full lists double, 128 to 256 and so on, keeping order.
        if (actorCount == actors.length) {
            Actor[] bigger = new Actor[actors.length * 2];
            System.arraycopy(actors, 0, bigger, 0, actorCount);
            actors = bigger;
        }
        actors[actorCount++] = (Actor) item;
        // A shot may meet the new actor in the frame it is made in: its bounds are there from the
        // start.
        ((Actor) item).updateBox(3);
    }

    // The actor whose record id is id, or null.
    static Actor findActor(int id) {
        for (int i = 0; i < actorCount; i++) {
            // The first match that is not removed; removed actors stay in the list until sweep.
            if (actors[i].spriteId == id && (actors[i].flags & 0x8000) == 0) {
                return actors[i];
            }
        }
        return null;
    }

    static Position findWaypoint(int id) {
        for (int i = 0; i < waypoints.size(); i++) {
            Position p = (Position) waypoints.elementAt(i);
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    // The collision id of a 20-pixel cell; outside the map every cell blocks.
    static int tileAt(int x, int y) {
        // Cells left or above the map, below the last row, or past the end of their own row read
        // as 99.
        if (x < 0 || y < 0 || y >= gridRows || x >= grid[y].length) {
            return 99;
        }
        return grid[y][x];
    }

    static boolean isLargeArea() {
        return largeArea;
    }

    // Removed actors (flag 0x8000) are released and the list closes up behind them.
    static void sweep() {
        // Keeps the order of the actors that stay; drawing order of equal layers depends on it.
        int kept = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if ((actor.flags & 0x8000) != 0) {
                // An actor with a snapshot keeps its model for a retry.
                if (actor.snapshot == null) {
                    actor.release();
                }
            } else {
                actors[kept++] = actor;
            }
        }
        // The slots left behind are cleared, so dropped actors are not referenced.
        for (int i = kept; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = kept;
        // A sweep runs only when requested, so this resets the request.
        updateRequested = false;
    }

    // The camera keeps the hero near the centre, inside the edges a camera zone locks and inside
    // the map.
    static void followCamera() {
        // The hero at 160, 140 on screen: centred across the width and 20 pixels below centre.
        int x = (player.posX >> 8) - 160;
        int y = (player.posY >> 8) - 140;
        // Zone limits apply only to sides that are set (not -1).
        if (cameraBox[0] >= 0 && x < cameraBox[0]) {
            x = cameraBox[0];
        }
        if (cameraBox[1] >= 0 && y < cameraBox[1]) {
            y = cameraBox[1];
        }
        if (cameraBox[2] >= 0 && x > cameraBox[2]) {
            x = cameraBox[2];
        }
        if (cameraBox[3] >= 0 && y > cameraBox[3]) {
            y = cameraBox[3];
        }
        // The map's edges win over the zone's. Example: 30 columns make 600 pixels, so x ranges
        // over 0 to 280; a map narrower than the screen keeps x at 0.
        x = Math.max(0, Math.min(x, gridCols * 20 - 320));
        y = Math.max(0, Math.min(y, gridRows * 20 - 240));
        cameraX = x;
        cameraY = y;
        Model.setCamera(0, x, y);
        refreshView();
    }

    static void refreshView() {
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        // + binds before <<, so this is (cameraX + 320) << 8.
        viewBounds[2] = cameraX + 320 << 8;
        viewBounds[3] = cameraY + 240 << 8;
    }

    /**
     * One frame of play: dialogs, cinematics and stories first, then every actor that is not
     * frozen (flag 32) and is on screen or keeps updating off it (flag 4), the removal sweep, the
     * actors' bounds and the camera.
     */
    static void updateWorld() {
        // A pending sound is played on the next frame of play, once.
        if (pendingSound >= 0) {
            playSound(pendingSound);
            pendingSound = -1;
        }
        updateDialog();
        updateScripts();
        runStories();
        // Bubbles and effects are collected again each frame, as actors update.
        bubbleCount = 0;
        effectCount = 0;
        // The count is taken before the loop, so actors registered during it, such as new shots,
        // first update next frame.
        int count = actorCount;
        for (int i = 0; i < count; i++) {
            Actor actor = actors[i];
            // 0x8020 leaves out removed (0x8000) and frozen (32) actors; the hero always updates,
            // others when flag 4 is set or isOnScreen(60, 60) holds.
            if ((actor.flags & 0x8020) == 0 && (actor == player || actor.hasFlag(4) || actor.isOnScreen(60, 60))) {
                actor.updateActor(false);
            }
        }
        // Removal is deferred to after the loop, so the list does not shift while it is being
        // walked.
        if (updateRequested) {
            sweep();
        }
        // Box 3 follows each actor's new position before the next frame's checks.
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateBox(3);
        }
        followCamera();
        // The fade-out adds 51 a frame, reaching 255 in five frames.
        if (fadePhase == 1) {
            fadeAlpha = Math.min(255, fadeAlpha + 51);
        }
        // The fade-in runs from this frame: 5 then 4 on the same frame gives alpha 204, then 153,
        // 102, 51 and 0.
        if (nextState == 3) {
            nextState = 0;
            fadePhase = 2;
            transitionTimer = 5;
        }
        if (transitionTimer > 0) {
            transitionTimer--;
            fadeAlpha = transitionTimer * 51;
        }
        // These timers count only during play frames, so menus and pauses hold them.
        if (hintTimer > 0) {
            hintTimer--;
        }
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    // The capture of a kind-6 zone fades the screen out; the warp then fades it in again.
    static void startFadeOut() {
        fadePhase = 1;
        fadeAlpha = 0;
    }

    /**
     * Clears both fades at once.
     */
    static void resetFade() {
        fadePhase = 0;
        fadeAlpha = 0;
        transitionTimer = 0;
    }

    // ================================================================= stories, dialogs, cinematics

    static void clearStories() {
        stories.removeAllElements();
        clearLines();
    }

    // The objective lines belong to the message that made itself the active one (command 104).
    static void clearLines() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        // A new pair, so no message owns the now empty lines.
        messages = new Message[2];
    }

    // Starts the story whose code is code; its message type picks 3 or 6 objective lines.
    static Story triggerStory(int code, int type) {
        // The story is created with kind 0 and its code and message type as parameters.
        return Story.create(0, new int[] {code, type});
    }

    /**
     * Runs the current block of every story once a frame. Its conditions (102, 110, 116) clear
     * checked; a block whose conditions all hold is done, and the story moves on to the block its
     * last two bytes name. Past the last block the story is marked done and later released.
     */
    static void runStories() {
        for (int s = 0; s < stories.size(); s++) {
            Story story = (Story) stories.elementAt(s);
            Message message = story.story;
            // Stories with no message, a message whose state is not 0, or the removed flag are
            // passed over.
            if (message == null || message.state != 0 || (story.flags & 0x8000) != 0) {
                continue;
            }
            byte[] block = storyBlocks[message.target][message.index];
            // The block starts as done, and conditions that fail clear checked.
            message.checked = true;
            message.count = 0;
            int pos = 0;
            // The last two bytes name the next block and are not commands.
            while (pos < block.length - 2) {
                int code = block[pos] & 0xFF;
                // execute returns the operand bytes used, so pos moves past the code byte and its
                // operands. Example: command 116 uses 7, so it takes 8 bytes.
                pos += 1 + message.execute(code, block, pos + 1, 0, 0);
            }
            // A block that is done moves to the block nextBlock names; one that is not is run
            // again next frame.
            if (message.checked) {
                message.index = message.nextBlock[message.index];
                if (message.index >= storyBlocks[message.target].length) {
                    story.markDone();
                }
            }
        }
        // Released stories are removed only when a story asked for it.
        if (storyDirty) {
            storyDirty = false;
            // Walking backwards keeps removeElementAt from shifting the stories still to be
            // visited.
            for (int s = stories.size() - 1; s >= 0; s--) {
                Story story = (Story) stories.elementAt(s);
                if ((story.flags & 0x8000) != 0) {
                    // A story that owned the objective lines takes them with it.
                    if (story.story == messages[story.story.type]) {
                        clearLines();
                    }
                    story.release();
                    stories.removeElementAt(s);
                }
            }
        }
    }

    // Operand bytes of each story command.
    static int operandLength(int code) {
        // Operand bytes of each command; codes not listed here take none.
        switch (code) {
            case 100:
            case 102:
                return 3;
            case 101:
            case 109:
            case 119:
                return 2;
            case 110:
            case 113:
                return 5;
            case 112:
            case 114:
                return 4;
            case 116:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * A story's message to an actor: {type, 0, story code, value, actor id}. A quest carrier
     * (kind 102) takes the value as its quest state; any other actor is released: unfrozen and
     * shown.
     */
    static void dispatch(int[] message) {
        // A message to an actor that is not in the area does nothing.
        Actor actor = findActor(message[4]);
        if (actor == null) {
            return;
        }
        if (actor.kind == 102) {
            actor.params[1] = message[3];
        } else {
            actor.unfreeze();
            actor.removeFlags(16);
        }
    }

    // The item in hand can be used on an actor of the area.
    static boolean canUse(int item, short actor) {
        // True when the item is held (count above 0) and the actor is in the area.
        return item >= 0 && Player.statusBytes[item] > 0 && findActor(actor) != null;
    }

    // Story command 100: a text (2 bytes) put in objective line n (1 byte).
    static void setObjectiveLine(byte[] data, int pos, boolean unused) {
        // Text id in two bytes at pos and pos + 1, then the line number, three operand bytes in
        // all; a number past the six lines is ignored.
        int line = data[pos + 2] & 0xFF;
        if (line < lines.length) {
            lines[line] = getString(readShort(data, (short) pos));
        }
    }

    // Story command 119: a text (2 bytes) told in a conversation scene.
    static void startTextScene(byte[] data, int pos, boolean unused) {
        // The same text is both the first and the last, so the scene shows that one text.
        int text = readShort(data, (short) pos);
        startScene(text, text);
    }

    static void setItem(short item, int level) {
        // The level is stored as a byte.
        Player.statusBytes[item] = (byte) level;
    }

    static void addItem(int item) {
        // Item ids outside the item state are ignored.
        if (item >= 0 && item < Player.statusBytes.length) {
            Player.statusBytes[item]++;
        }
    }

    // An item picked up from the floor.
    static void pickUpItem(int item) {
        // Counted, remembered as the last item and named in a label over the hero.
        addItem(item);
        lastItem = item;
        showItemMessage();
    }

    static void showItemMessage() {
        if (lastItem >= 0) {
            player.textLabel = Label.create(player, true, getString(S_ITEM_NAMES + lastItem), 16, 3);
        }
    }

    // Story command 114: the actor goes to cell (x, y).
    static void moveActorToCell(Actor actor, int x, int y) {
        // The centre of the 20-pixel cell in 8.8; + binds before <<. Example: cell (3, 2) is pixel
        // (70, 50), so (17920, 12800).
        actor.setPosition(x * 20 + 10 << 8, y * 20 + 10 << 8);
    }

    // The top box is the root of the boxes it opens: its children hand their strings back to it.
    static void updateDialog() {
        if (dialog != null) {
            // The top box becomes the root each frame, and a box that has closed is dropped after
            // its update.
            rootDialog = dialog;
            dialog.update();
            if (!dialog.isShown()) {
                dialog = null;
            }
        }
    }

    static int resolveIndex(int index, int cursor) {
        // The cursor is returned as it is.
        return cursor;
    }

    static void refresh() {
        if (screen != null) {
            screen.requestRedraw();
        }
    }

    /**
     * Runs the scripts: a pending one from an order zone starts, the actors' cutscene and the
     * story's cinematic step. The one running is the cinematic that -7 may skip.
     */
    static void updateScripts() {
        // A requested script replaces any current one and starts at once.
        if (pendingScript >= 0) {
            currentScript = new Indicator();
            currentScript.start(Indicator.lookup(pendingScript), null);
            currentScript.begin();
            pendingScript = -1;
        }
        if (currentScript != null) {
            currentScript.update();
        }
        if (indicator != null) {
            indicator.update();
        }
        // The current script comes before the actors' cutscene when both run.
        Indicator playing = currentScript != null && currentScript.isRunning() ? currentScript
                : indicator != null && indicator.isRunning() ? indicator : null;
        // A change of cinematic triggers a redraw, and when none is left the mode goes back to 0.
        if (playing != cinematic) {
            cinematic = playing;
            if (playing == null) {
                setMode(0);
            }
            screen.requestRedraw();
        }
        // Flags the actors read: input is blocked during a cinematic, and busy also covers an open
        // dialog.
        cutsceneTimer = cinematic != null ? 1 : 0;
        inputBlocked = cinematic != null;
        busy = cinematic != null || dialog != null;
    }

    // A skipped cinematic runs out at once: its waits end, its moves arrive, its dialogs close.
    static void skipCinematic() {
        if (cinematic != null) {
            // forced lets the script finish its waits and moves at once.
            cinematic.forced = true;
            dialog = null;
            // Advances until the script ends, all within this frame.
            while (cinematic.isRunning()) {
                cinematic.advance();
            }
            // Runs the script check again now, so the cinematic and its flags are cleared before
            // the next frame.
            updateScripts();
        }
    }

    static void setMode(int mode) {
        gameMode = mode;
        refresh();
    }

    // ================================================================= drawing

    static void draw(Graphics g) {
        Renderer menu = fonts[MENU_FONT];
        int lh = TextRenderer.getLineHeight();
        int fh = sprites[0].getFrameHeight(0);
        // The world is drawn under every in-game screen; on AREA only from stateTimer 2, after the
        // area has loaded.
        if (player != null && (state == PLAY || state == OVERVIEW || state == SCENE || state == PAUSE
                || state == ITEMS || state == PAGES || state == CONFIRM || state == GAME_OVER || state == AREA && stateTimer > 1)) {
            drawWorld(g);
        }
        switch (state) {
            case TITLE:
                fonts[2].drawString(g, getString(S_TITLE), 160, 60, Graphics.TOP | Graphics.HCENTER);
                if (dialogActive) {
                    drawQuestion(g, 120 + (dialogHeight >> 1) - 15, 30, 260, 30);
                } else if ((frameCount & 8) != 0) {
                    menu.drawString(g, getString(S_PRESS_KEY), 160, 180, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case MENU: {
                short[] layout = menuLayout[2][layoutIndex];
                menu.drawString(g, getString(menuItems[menuItems.length - 1]), 160, 20, Graphics.TOP | Graphics.HCENTER);
                if (dialogActive) {
                    drawQuestion(g, 93 + (lh >> 1), 61, 200, sprites[0].getFrameHeight(6) + 12);
                    break;
                }
                for (int l = 0; l < menuRows(); l++) {
                    // Rows start at layout top 84 minus 8, one row height plus one gap apart: 76,
                    // 104, 132 and so on.
                    drawRow(g, getString(menuItems[l]), 50, layout[3] + l * (layout[10] + layout[9]) - 8, 220,
                            Math.max(layout[9], 25) + 12, l == selectedIndex);
                }
                break;
            }
            case DIFFICULTY:
                menu.drawString(g, getString(S_DIFFICULTY), 160, 40, Graphics.TOP | Graphics.HCENTER);
                drawRows(g, difficultyItems, 61, 85, 200, lh, 41);
                break;
            case OPTIONS:
                menu.drawString(g, getString(S_OPTIONS), 160, 40, Graphics.TOP | Graphics.HCENTER);
                drawRows(g, optionItems, 61, 125 - optionItems.length * 20, 200, lh, 41);
                break;
            case PAUSE: {
                int[] items = subState == 11 ? specialMenuItems : pauseMenuItems;
                // Raises the normal menu by its item count. Example: 5 rows give 125 - 100 - 8 + 5
                // = 22; the 3-row cinematic menu gives 58.
                int top = subState == 11 ? 125 - items.length * 20 - 8 - 16 + 17 : 125 - items.length * 20 - 8 + 5;
                menu.drawString(g, getString(S_PAUSED), 160, 4, Graphics.TOP | Graphics.HCENTER);
                drawRows(g, items, 61, top + (lh >> 1), 200, fh, 41);
                break;
            }
            case CONFIRM:
                menu.drawString(g, getString(S_QUIT_GAME), 160, 70, Graphics.TOP | Graphics.HCENTER);
                drawRows(g, new int[] {S_YES, S_NO}, 30, 110, 260, fh + 10, 41);
                break;
            case ITEMS: {
                menu.drawString(g, getString(S_ITEMS), 160, 60, Graphics.TOP | Graphics.HCENTER);
                if (selectedIndex < 0) {
                    menu.drawString(g, getString(S_NONE), 160, 88, Graphics.TOP | Graphics.HCENTER);
                }
                int rowY = 96;
                // Two item rows at y 137 and 178 less the text and frame heights; a hidden item
                // keeps its slot but is not drawn.
                for (int item = firstVisible; item < firstVisible + 2 && item < itemFlags.length; item++) {
                    rowY += 41;
                    if ((itemFlags[item] & 0x10000000) == 0) {
                        // A held count is shown as " xN"; a locked item shows only its name.
                        String name = getString(S_ITEM_NAMES + item) + ((itemFlags[item] & 0x80000000) != 0 ? "" : " x" + itemFlags[item]);
                        drawRow(g, name, 60, rowY - (lh >> 1) - fh, 200, fh, item == selectedIndex);
                    }
                }
                break;
            }
            case PAGES:
                drawPages(g, lh);
                break;
            case HELP:
            case ABOUT: {
                String text = getString(state == HELP ? S_HELP_TEXT : S_ABOUT_TEXT);
                menu.drawText(g, text, menu.measure(text, 280, 0), 20, 16, 0, 11, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case TEXT:
                // The same wrapping as startText, drawn from the current scroll position.
                menu.drawText(g, scrollText, menu.measure(scrollText, 280, 0), 160, textScrollY, 0, lineCount, Graphics.TOP | Graphics.HCENTER);
                break;
            case OVERVIEW:
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 319, 239);
                menu.drawString(g, getString(S_OVERVIEW) + ": " + getString(areaName), 160, 4, Graphics.TOP | Graphics.HCENTER);
                break;
            case GAME_OVER:
                fonts[2].drawString(g, getString(S_GAME_OVER), 160, 60, Graphics.TOP | Graphics.HCENTER);
                drawRow(g, getString(S_RETRY), 60, 110, 200, 20, false);
                drawRow(g, getString(S_TO_MENU), 60, 160, 200, 20, false);
                break;
            case AREA:
                menu.drawString(g, getString(areaName), 160, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
        drawButtons(g);
    }

    static void drawRow(Graphics g, String text, int x, int y, int w, int h, boolean selected) {
        // A filled background marks the selected row; every row gets an outline and centred text.
        if (selected) {
            g.setColor(0x203060);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x8090C0);
        g.drawRect(x, y, w - 1, h - 1);
        fonts[MENU_FONT].drawString(g, text, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    static void drawRows(Graphics g, int[] items, int x, int y, int w, int h, int step) {
        for (int i = 0; i < items.length; i++) {
            // Row i is highlighted when it is the selected index.
            drawRow(g, getString(items[i]), x, y + i * step, w, h, i == selectedIndex);
        }
    }

    // The yes/no question and its two rows, row 0 answering yes.
    static void drawQuestion(Graphics g, int y, int x, int w, int h) {
        fonts[MENU_FONT].drawString(g, getString(dialogQuestion), 160, y - 30, Graphics.TOP | Graphics.HCENTER);
        // Yes at y, no 51 pixels below, highlighted from dialogChoice.
        drawRow(g, getString(S_YES), x, y, w, h, dialogChoice == 1);
        drawRow(g, getString(S_NO), x, y + 51, w, h, dialogChoice == 0);
    }

    static void drawPages(Graphics g, int lh) {
        if (page == 0) {
            // The page menu's three rows are 34 pixels apart, at 63, 97 and 131.
            int[] rows = {S_STATUS, S_OBJECTIVES, S_BACK};
            for (int r = 0; r < 3; r++) {
                drawRow(g, getString(rows[r]), 90, 63 + r * 34, 160, 30, r == pageSelection);
            }
            return;
        }
        String[] text = pageLines();
        short[] layout = menuLayout[5][layoutIndex];
        // Up to four rows from firstVisible, 42 pixels apart on the pages layout: 37, 79, 121 and
        // 163.
        for (int r = 0; r < 4 && firstVisible + r < text.length; r++) {
            drawRow(g, text[firstVisible + r], 73, 37 + r * (layout[10] + layout[9]), 225, 42, false);
        }
        // The objectives page also shows the item in hand and a Back box.
        if (page == 3) {
            drawRow(g, selectedId >= 0 ? getString(S_ITEM_NAMES + selectedId) : getString(S_NONE), 223, 105, 100, 20, false);
            drawRow(g, getString(S_BACK), 223, 105 + 10 + lh, 100, 20, false);
        }
    }

    // Outlines of the touch buttons that the current screen acts on, with their keys.
    static void drawButtons(Graphics g) {
        int[][] buttons = screen.buttons;
        for (int i = 0; i < buttons.length; i++) {
            int[] b = buttons[i];
            // A button is {x, y, width, height, key, shown}; it is drawn when shown and not empty,
            // and on the main menu only soft-key buttons (negative keys) are drawn.
            if (b[5] != 0 && b[2] > 0 && b[3] > 0 && (state != MENU || b[4] < 0)) {
                g.setColor(screen.isButtonActive(i) ? 0xFFFF80 : 0x606060);
                g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
                // -6 shows as a pause mark, -7 as an arrow; any other key as its own character.
                String label = b[4] == -6 ? "||" : b[4] == -7 ? "<" : String.valueOf((char) b[4]);
                fonts[0].drawString(g, label, b[0] + b[2] / 2, b[1] + b[3] / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // While the hero's cooldown runs, a circle of 176 pixels is drawn down from
        // ScreenController.ANCHOR_Y.
        if (state == PLAY && player != null && player.cooldown > 0) {
            g.setColor(0x606060);
            g.drawArc(-25, ScreenController.ANCHOR_Y - 78 - 10 + 15, 176, 176, 0, 360);
        }
    }

    /**
     * The level: blocking cells and decoration tiles, then the actors in layer order (hidden ones,
     * flag 16, left out), the speech bubbles, the top dialog, the HUD and the fade.
     */
    static void drawWorld(Graphics g) {
        // The shake moves everything sideways by half its size: with size 6, odd frames move by +3
        // and even ones by -3.
        int shake = shakeTimer > 0 ? (shakeTimer & 1) * shakeSize - shakeSize / 2 : 0;
        Model.setCamera(0, cameraX + shake, cameraY);
        g.setColor(0x34503C);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0x202430);
        // The loops cover every cell the view touches, its last partial row and column included.
        // Example: cameraY 30 gives rows 1 to 13.
        for (int y = cameraY / 20; y <= (cameraY + 240) / 20; y++) {
            for (int x = cameraX / 20; x <= (cameraX + 320) / 20; x++) {
                int id = tileAt(x, y);
                // Cells 0, 1, 2, 3 and 68 are drawn as open ground; any other id as a dark block,
                // so the 99 of off-map cells shows as wall.
                if (id != 0 && id != 1 && id != 2 && id != 3 && id != 68) {
                    g.fillRect(x * 20 - cameraX - shake, y * 20 - cameraY, 20, 20);
                }
            }
        }
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = (Tile) tiles.elementAt(i);
            tile.model.setPosition(tile.x - cameraX - shake, tile.y - cameraY);
            tile.model.draw();
        }
        // An insertion sort by layer; equal layers keep list order.
        Actor[] order = new Actor[actorCount];
        int count = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            // 0x8010 leaves out removed (0x8000) and hidden (16) actors.
            if ((actor.flags & 0x8010) == 0) {
                int k = count++;
                while (k > 0 && order[k - 1].getLayer() > actor.getLayer()) {
                    order[k] = order[k - 1];
                    k--;
                }
                order[k] = actor;
            }
        }
        for (int i = 0; i < count; i++) {
            // The hero draws through render, the others through draw.
            if (order[i] == player) {
                player.render(g);
            } else {
                order[i].draw(g);
            }
        }
        // The HUD is drawn before the bubbles and the dialog, so they cover it.
        drawHud(g);
        for (int i = 0; i < bubbleCount; i++) {
            bubbles[i].draw();
        }
        if (dialog != null) {
            dialog.draw();
        }
        // The fade darkens everything drawn before it, with its alpha in the top byte.
        if (fadeAlpha > 0) {
            setColor(fadeAlpha << 24);
            fillRectWith(g, 0, 0, 320, 240);
        }
        // The camera goes back to its unshaken position so the logic uses the true view.
        Model.setCamera(0, cameraX, cameraY);
    }

    /**
     * Health and stamina, the fight target's bar, the actions on the two action keys, the
     * objective lines and the latest notice.
     */
    static void drawHud(Graphics g) {
        Renderer small = fonts[0];
        bar(g, 4, 4, 80, 6, player.cooldown, player.getMaxHealth(), 0xD04040);
        bar(g, 4, 12, 80, 4, player.stamina, player.getMaxStamina(), 0x40A0D0);
        player.drawEnemyHealth();
        for (int slot = 0; slot < 2; slot++) {
            Unit action = player.actionQueue[slot];
            // Slot 0 is on key 5 and slot 1 on '#'; slot 1 shows only while more than one action
            // is queued.
            if (action != null && (slot == 0 || player.queueCount > 1)) {
                small.drawString(g, (slot == 0 ? "5: " : "#: ") + getString(S_ACTION_NAMES + action.kind - 200), 316, 200 + slot * 14,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Objective lines stack down from the top right, one line height each.
        int y = 4;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                small.drawString(g, lines[i], 316, y, Graphics.TOP | Graphics.RIGHT);
                y += small.getLineHeight();
            }
        }
        // While a hint runs, a box frames the objective lines; its height follows y, so it grows
        // with the lines drawn.
        if (hintTimer > 0) {
            g.setColor(0xFFFF80);
            g.drawRect(200, 2, 118, y - 2);
        }
        if (noticeTimer > 0 && notice >= 0) {
            String text = getString(notice) + (notice == S_SELECTED && selectedId >= 0 ? " " + getString(S_ITEM_NAMES + selectedId) : "");
            fonts[MENU_FONT].drawString(g, text, 160, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void bar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        // The fill is value out of max, held to 0 to w; max of at least 1 avoids dividing by 0.
        // Example: value 30 of 120 on 80 pixels fills 20.
        g.fillRect(x, y, Math.max(0, Math.min(w, value * w / Math.max(1, max))), h);
    }

    // The fight target's bar across the top: its health against 1000, and its type when known.
    static void drawHealthBar(int row, int y, int value, int x, boolean typed, int type) {
        // 100 pixels wide, centred on x; each row sits 2 pixels lower.
        bar(graphics, x - 50, y + 20 + row * 2, 100, 5, value, 1000, 0xE0A020);
        if (typed) {
            fonts[0].drawString(graphics, String.valueOf(type), x + 54, y + 16 + row * 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // An actor's bounds, given in world pixels, outlined on the view.
    static void drawBounds(Graphics g, int left, int top, int right, int bottom) {
        g.setColor(0x405060);
        // Width and height are right - left and bottom - top.
        g.drawRect(left - cameraX, top - cameraY, right - left, bottom - top);
    }

    static void drawText(int font, String text, int unused, int x, int y, int anchor) {
        // A null text draws nothing.
        if (text != null) {
            fonts[font].drawString(graphics, text, x, y, anchor);
        }
    }

    /**
     * The last ARGB colour set, alpha kept.
     */
    private static int color;

    // Colours are ARGB; only fillRectWith blends by the alpha.
    static void setColor(int argb) {
        color = argb;
        // Graphics takes only the RGB part.
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        // A colour with alpha 0 draws nothing; any other alpha fills opaque.
        if ((color >>> 24) != 0) {
            graphics.fillRect(x, y, w, h);
        }
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void fillRectWith(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the colour, alpha included, is built and drawn h times, blending by the
        // alpha.
        int[] pixels = new int[w];
        for (int i = 0; i < w; i++) {
            pixels[i] = color;
        }
        // With processAlpha true the image keeps each pixel's alpha.
        Image line = Image.createRGBImage(pixels, w, 1, true);
        for (int row = 0; row < h; row++) {
            g.drawImage(line, x, y + row, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void startShake(int kind, int size, int frames) {
        // Lasts frames frames, counted down in updateWorld.
        shakeSize = size;
        shakeTimer = frames;
    }

    // ================================================================= sound

    // The sounds have no files: each id plays as a short tone while sound is on.
    static void playSound(int id) {
        if (soundOn && id >= 0) {
            try {
                // MIDI note 60 + id % 36, so notes 60 to 95, for 60 ms at volume 60. Example: id
                // 27 plays note 87; a failure is silent.
                Manager.playTone(60 + id % 36, 60, 60);
            } catch (Throwable e) {
            }
        }
    }

    static int lookupSound(int kind, int variant, int set) {
        // Example: kind 205 with set 1 gives 106.
        return 100 + kind % 100 + set;
    }

    static void vibrate(int ms) {
        // Without a display there is nothing to vibrate.
        if (display != null) {
            display.vibrate(ms);
        }
    }

    // ================================================================= maths and geometry

    // sin of a 1/256-turn angle, scaled by 256; y grows downwards, so angle 64 points down.
    private static final int[] SIN = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each entry is sin of i/256 of a turn times 256, rounded; SIN[64] is 256 and SIN[192]
            // is -256.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
    }

    static int sin(int angle) {
        // & 255 wraps any angle, negative ones included: -1 gives 255.
        return SIN[angle & 255];
    }

    static int cos(int angle) {
        // cos is sin a quarter turn (64) later.
        return SIN[angle + 64 & 255];
    }

    // The angle of (dx, dy) in 1/256 turns, 0 along +x.
    static int angleTo(int dx, int dy) {
        // A zero vector has no direction and gives 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int low = 0;
        int high = 64;
        // Binary search over the first quarter for the smallest angle with sin * |dx| at least cos
        // * |dy|. Example: (5, 5) stops at 32, where both sides are equal.
        while (low < high) {
            int mid = (low + high) / 2;
            if (SIN[mid] * ax < SIN[mid + 64 & 255] * ay) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // May step back to the angle below when the comparison weighs it nearer.
        if (low > 0 && SIN[low] * ax - SIN[low + 64 & 255] * ay > SIN[low + 64 & 255] * ay - SIN[low - 1] * ax + (SIN[low + 63 & 255] - SIN[low + 64 & 255]) * ay) {
            low--;
        }
        // The quadrant comes from the signs: (5, 5) gives 32, (5, -5) 224, (-5, 5) 96, (-5, -5)
        // 160; (0, 5) gives 64, pointing down.
        int angle = dx >= 0 ? (dy >= 0 ? low : 256 - low) : (dy >= 0 ? 128 - low : 128 + low);
        return angle & 255;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int sqrt(int value) {
        int root = 0;
        // Builds the root bit by bit from the top, keeping each bit whose square still fits; the
        // result is the floor. Example: 50 gives 7, and a negative value gives 0.
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int next = root | bit;
            if ((long) next * next <= value) {
                root = next;
            }
        }
        return root;
    }

    // Pixel distance between two 8.8 points.
    static int distance(int x1, int y1, int x2, int y2) {
        // The 8.8 differences are cut to whole pixels first. Example: 768 and 1024 give 3 and 4
        // pixels, so a distance of 5.
        return sqrt(distanceSq(abs(x2 - x1) >> 8, abs(y2 - y1) >> 8));
    }

    static int distance(Actor a, Player b) {
        return distanceBetween(a, b);
    }

    static int distanceBetween(Actor a, Actor b) {
        return distance(a.posX, a.posY, b.posX, b.posY);
    }

    static int distanceSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    static int fromFixed(int value) {
        return value >> 8;
    }

    static int toFixed(int value) {
        return value << 8;
    }

    static int worldToScreen(int value) {
        return value >> 8;
    }

    static int toScreenX(int x) {
        // An 8.8 world position to a screen pixel.
        return (x >> 8) - cameraX;
    }

    static int toScreenY(int y) {
        return (y >> 8) - cameraY;
    }

    static String toTileX(int x) {
        // The 20-pixel column of an 8.8 position, as text.
        return String.valueOf((x >> 8) / 20);
    }

    static String toTileY(int y) {
        return String.valueOf((y >> 8) / 20);
    }

    static boolean bitSet(int value, int bit) {
        return (value & 1 << bit) != 0;
    }

    // Boxes are {left, top, right, bottom}.
    static boolean intersects(int[] a, int[] b) {
        // Strict inequalities, so boxes that only touch do not overlap: a right edge at 10 and a
        // left edge at 10 give false.
        return a != null && b != null && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    static boolean rectsOverlap(int[] a, int[] b) {
        return intersects(a, b);
    }

    static boolean rectOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && r1 > l2 && t1 < b2 && b1 > t2;
    }

    static boolean rectInRect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Edges may coincide.
        return l1 >= l2 && t1 >= t2 && r1 <= r2 && b1 <= b2;
    }

    static boolean isInside(int[] box, int[] zone) {
        return box != null && rectInRect(box[0], box[1], box[2], box[3], zone[0], zone[1], zone[2], zone[3]);
    }

    static boolean contains(int x, int y, int[] box) {
        // Left and top edges are inside, right and bottom edges are not.
        return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * The segment from (x0, y0) to (x1, y1) against the rectangle (x, y, w, h): 0 when it ends
     * inside, 2 when it leaves the rectangle, with the point where it leaves in exitPoint[0], and 1
     * when it starts outside.
     */
    static int intersects(int x0, int y0, int x1, int y1, int x, int y, int w, int h) {
        // An end inside gives 0, whether or not the start is inside.
        if (inRect(x1, y1, x, y, x + w, y + h)) {
            return 0;
        }
        // Past that, a start outside gives 1 without more tests.
        if (!inRect(x0, y0, x, y, x + w, y + h)) {
            return 1;
        }
        int low = 0;
        int high = 256;
        // Binary search over 256 steps along the segment for the last step still inside.
        while (high - low > 1) {
            int mid = (low + high) / 2;
            if (inRect(x0 + (x1 - x0) * mid / 256, y0 + (y1 - y0) * mid / 256, x, y, x + w, y + h)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // The exit point is that last inside step, within 1/256 of the segment's length.
        exitPoint[0][0] = x0 + (x1 - x0) * low / 256;
        exitPoint[0][1] = y0 + (y1 - y0) * low / 256;
        return 2;
    }

    // A velocity packed in one int: x in the high half, y in the low half.
    static int directionOf(int vx, int vy) {
        // Both parts must fit 16 bits signed. Example: (-2, 3) packs to 0xFFFE0003.
        return vx << 16 | vy & 0xFFFF;
    }

    /**
     * The share of the packed velocity, in 16.16, after which the moving box first touches the
     * target box; -1 when it does not touch within this move.
     */
    static int sweepHit(int[] target, int[] moving, int velocity) {
        // The arithmetic shift keeps the sign of x: 0xFFFE0003 gives -2.
        int vx = velocity >> 16;
        // The cast back to short gives y its sign: 3 here.
        int vy = (short) velocity;
        if (vx == 0 && vy == 0) {
            return -1;
        }
        long entry = Long.MIN_VALUE;
        long exit = Long.MAX_VALUE;
        for (int axis = 0; axis < 2; axis++) {
            int v = axis == 0 ? vx : vy;
            int low = moving[axis];
            int high = moving[axis + 2];
            // On an axis without motion the boxes must overlap already, or they never meet.
            if (v == 0) {
                if (high <= target[axis] || low >= target[axis + 2]) {
                    return -1;
                }
                continue;
            }
            // The share of the move at which the boxes start and stop overlapping on this axis,
            // with 65536 the whole move. Example: moving x 0 to 10, target 20 to 30, vx 20 gives
            // near 32768 (half way) and far 98304.
            long near = (v > 0 ? target[axis] - high : target[axis + 2] - low) * 65536L / v;
            long far = (v > 0 ? target[axis + 2] - low : target[axis] - high) * 65536L / v;
            entry = Math.max(entry, near);
            exit = Math.min(exit, far);
        }
        // No hit when the overlap times miss each other, start after this move, or end before it.
        if (entry > exit || entry > 65536 || exit < 0) {
            return -1;
        }
        // Boxes already overlapping give 0.
        return (int) Math.max(0, entry);
    }

    // A quadratic Bezier curve, t from 0 to 255; the point goes to bezierX and bezierY.
    static int bezierX;
    static int bezierY;
    static int curveX;
    static int curveY;

    static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // t and u = 255 - t weight the points; t 0 gives the start and 255 the end.
        int u = 255 - t;
        // 65025 is 255 squared. Example: 0, 100 and 200 at t 128 give 100.
        bezierX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) / 65025;
        bezierY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) / 65025;
    }

    static void interpolateCurve(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        bezier(x0, y0, x1, y1, x2, y2, t);
        curveX = bezierX;
        curveY = bezierY;
    }

    // ================================================================= random numbers

    static int randomInt() {
        return random.nextInt();
    }

    // From 0 up to, not including, n.
    static int randomInt(int n) {
        // The sign bit is masked off before the modulo, so the result is never negative; n of 0 or
        // less gives 0.
        return n > 0 ? (random.nextInt() & 0x7FFFFFFF) % n : 0;
    }

    static int random(int n) {
        return randomInt(n);
    }

    // From a up to, not including, b; a when the range is empty.
    static int randomRange(int a, int b) {
        // An empty or reversed range gives a.
        return b > a ? a + randomInt(b - a) : a;
    }

    static int random(int a, int b) {
        return randomRange(a, b);
    }

    // From a to b, both included.
    static int randomInt(int a, int b) {
        // b + 1 makes b itself reachable.
        return randomRange(a, b + 1);
    }

    static int nextRandom() {
        // Any value from 0 to Integer.MAX_VALUE - 1.
        return randomInt(Integer.MAX_VALUE);
    }

    static int jitter(int spread) {
        // From -spread to spread: 3 gives -3 to 3.
        return randomInt(-spread, spread);
    }

    // ================================================================= small services

    static void clearBuffer(int[] buffer) {
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
        }
    }

    // An unset limit is -1.
    static void resetArray(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1;
        }
    }

    static boolean isAlly(Actor actor) {
        // Kinds 0, 1 and 7 count as allies.
        return actor.kind == 0 || actor.kind == 1 || actor.kind == 7;
    }

    static boolean isHostile(Actor actor) {
        // Kinds 4, 23 and 32 count as hostile.
        return actor.kind == 4 || actor.kind == 23 || actor.kind == 32;
    }

    static boolean isSameGroup(int a, int b) {
        return a == b;
    }

    // A camera zone that also holds the hero inside it keeps the camera.
    static boolean isLocked(Actor zone) {
        // A zone with params[0] of 1.
        return zone.params[0] == 1;
    }

    static boolean isPaused() {
        return paused;
    }

    // Slow motion divides the motion and the animation steps by timeScale.
    static boolean isScaled() {
        return timeScale > 1;
    }

    static boolean isSlowMotion() {
        return timeScale > 1;
    }

    static int scaleFactor() {
        return timeScale;
    }

    static int slowFactor() {
        return timeScale;
    }

    static int clockDivisor() {
        return timeScale;
    }

    // The motion clock is the frame loop's; tryMoveBoth's half step needs nothing more.
    static void advanceClock() {
    }

    static boolean isAirborne() {
        return false;
    }

    static int heightScale() {
        return 2;
    }

    // Items 7 to 11 are the element stones.
    static boolean isElementStone(int item) {
        return item >= 7 && item <= 11;
    }

    static void clearSelection() {
        if (player != null) {
            player.target = null;
            player.previousTarget = null;
        }
    }

    // A warp leaves the camera zones behind.
    static void leaveCameraZone() {
        cameraZone = null;
        resetArray(cameraBox);
    }

    static void closeDialogs() {
        dialog = null;
        bubbleCount = 0;
    }

    static void clearHud() {
        noticeTimer = 0;
    }

    static boolean hasExtraActions() {
        return extraActions != null && extraActions[0] != null;
    }

    static int slotOf(Unit unit) {
        // The same offset the HUD uses for action names, so kind 200 is slot 0.
        return unit.kind - 200;
    }

    static boolean hasSlot(int slot) {
        // slot must be under 32 to fit the mask.
        return (slotMask & 1 << slot) != 0;
    }

    static void addSlot(int slot) {
        slotMask |= 1 << slot;
    }

    static void setSlotState(int value) {
        slotState = value;
    }

    // Keys still held from before a screen switch are dropped.
    static void dropHeldKeys(boolean on) {
        // All held keys are cleared, so a key still down from the last screen acts again only
        // after a new press.
        heldKeys = 0;
    }
}
