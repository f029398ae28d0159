/**
 * Plays the cinematic and effect scripts of /scripts.txt. A script is a list of commands run
 * frame by frame: waits, dialog pages, actor moves and animations, sounds, showing and hiding
 * actors. Forced, every command completes at once, which is how a skip runs a script out.
 */
final class Indicator {
    /**
     * Opcodes are the first word of each command in code; ARGS and NAMES are indexed by them.
     */
    static final int WAIT = 0;
    static final int SAY = 1;
    static final int MOVE = 2;
    static final int ANIM = 3;
    static final int SOUND = 4;
    static final int SHOW = 5;
    static final int HIDE = 6;
    // Argument count of each command.
    static final int[] ARGS = {1, 2, 4, 3, 1, 1, 1};
    static final String[] NAMES = {"wait", "say", "move", "anim", "sound", "show", "hide"};

    /**
     * Parallel tables: row i holds the script id, whether it may be skipped, and its commands,
     * each an opcode followed by ARGS[opcode] arguments.
     */
    static int[] ids = new int[0];
    static boolean[] skippable = new boolean[0];
    static int[][] code = new int[0][];

    boolean waitingForKey;              // set while a key-driven dialog of this script waits for its key
    /**
     * While set, every command completes when reached: waits end, dialogs are not opened, sounds
     * are not played and moves snap to their target.
     */
    boolean forced;
    boolean canSkip;
    private int[] commands;
    private int pc;
    /**
     * -1 means the command at pc has not started yet.
     */
    private int timer = -1;
    private boolean running;

    // Index of script id in the table, or -1.
    static int lookup(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    void start(int index, Object owner) {
        // An index outside the table leaves no commands, so begin does not set the script running.
        commands = index >= 0 && index < code.length ? code[index] : null;
        canSkip = commands != null && skippable[index];
        // Loading does not run the script; begin starts it from its first command.
        running = false;
    }

    void begin() {
        pc = 0;
        timer = -1;
        running = commands != null;
    }

    void stop() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    boolean isFinished() {
        return !running;
    }

    // Runs commands until one has to wait for a later frame.
    void update() {
        if (waitingForKey && !forced) {
            return;
        }
        int steps = 0;
        // advance runs at most 65 times a frame, so a long forced script goes on in the next
        // frame.
        while (running && advance() && steps++ < 64) {
        }
    }

    /**
     * Runs or continues the command at pc; true when it completed and the next one may run in the
     * same frame.
     */
    boolean advance() {
        if (!running) {
            return false;
        }
        if (pc >= commands.length) {
            running = false;
            return false;
        }
        int op = commands[pc];
        // Only these commands take an actor id as their first argument.
        Actor actor = op == MOVE || op == ANIM || op == SHOW || op == HIDE ? GameState.findActor(commands[pc + 1]) : null;
        boolean done = true;
        switch (op) {
            case WAIT:
                if (!forced) {
                    // The first frame loads the count and later frames count it down, so a wait of
                    // 3 completes on the fourth frame and a wait of 0 or less completes at once.
                    timer = timer < 0 ? commands[pc + 1] : timer - 1;
                    done = timer <= 0;
                }
                break;
            case SAY:
                // Opens the dialog only once; timer 0 marks it as open, so later frames only check
                // whether it has closed.
                if (timer < 0 && !forced) {
                    GameState.dialog = new DialogBox();
                    GameState.dialog.show(null, GameState.dialogFrames[1], false, commands[pc + 1], commands[pc + 2], 0);
                    timer = 0;
                }
                done = forced || GameState.dialog == null;
                break;
            case MOVE:
                if (actor != null) {
                    // Script coordinates are whole pixels, turned into 8.8 fixed point: 10 becomes
                    // 2560.
                    int x = commands[pc + 2] << 8;
                    int y = commands[pc + 3] << 8;
                    done = forced ? true : actor.moveTowards(x, y, commands[pc + 4] << 8);
                    if (forced) {
                        actor.setPosition(x, y);
                    }
                }
                // A missing actor leaves done true, so the command is skipped rather than waited
                // on.
                break;
            case ANIM:
                if (actor != null) {
                    actor.setAnimation(commands[pc + 2], commands[pc + 3]);
                }
                break;
            case SOUND:
                if (!forced) {
                    GameState.playSound(commands[pc + 1]);
                }
                break;
            case SHOW:
                if (actor != null) {
                    actor.unfreeze();
                    // SHOW and HIDE undo each other: freezing and flag 16 go together.
                    actor.removeFlags(16);
                }
                break;
            case HIDE:
                if (actor != null) {
                    actor.freeze();
                    actor.addFlags(16);
                }
                break;
            default:
                break;
        }
        if (done) {
            // Steps past the opcode and its arguments: a MOVE advances pc by 5.
            pc += 1 + ARGS[op];
            // The next command starts with its own fresh state.
            timer = -1;
        }
        return done;
    }
}
