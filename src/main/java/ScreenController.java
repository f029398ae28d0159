// Touch input controller: virtual buttons, touch rows, and scene-specific hit tests.
public final class ScreenController
{
    /**
     * Set only by pressAt, which also sets touchMode to 2. dragAt and releaseAt clear it, but
     * resetTouch leaves it alone, so after a touch is consumed it can still be true while
     * touchMode is -1.
     */
    public static boolean inModeTwo;
    /**
     * Set only by releaseAt, the event that sets touchMode to 0. Like the other two mode flags,
     * resetTouch does not clear it.
     */
    public static boolean inModeZero;
    /**
     * Set only by dragAt, the event that sets touchMode to 1. Like the other two mode flags,
     * resetTouch does not clear it.
     */
    public static boolean inModeOne;

    /**
     * The value of GameState.state seen by the previous update. It starts at -1, so the first
     * update always counts as a scene change and runs the full reset and layout build.
     */
    private int lastScene;
    /**
     * When this or pendingSceneIndex is not -1, update treats the next call as a scene change even
     * if GameState.state is unchanged. update then sets both back to -1.
     */
    private int pendingScene;
    private int pendingSceneIndex;
    /**
     * True only for the update call that detected the switch. Each scene case rebuilds its touch
     * areas when this or redrawNeeded is set.
     */
    private boolean sceneChanged;

    /**
     * Indexed like buttons. queueRelease marks an entry, and the next update that has no active
     * timer releases that button's key and clears the mark.
     */
    private boolean[] releaseFlags;
    /**
     * Lets update skip the scan of releaseFlags when nothing is queued.
     */
    private boolean releaseRequested;

    /**
     * While true, update only counts timerCount down and returns. No release, layout, hit test or
     * region pass runs until the timer fires.
     */
    boolean timerActive;
    /**
     * Decremented once per update; the timer fires when it drops below zero.
     */
    int timerCount;
    /**
     * Kind 1 fires the key of buttons[activeButton] and applies pendingFlags. Kind 2 presses
     * pendingKey and queues its release.
     */
    int timerKind;

    private boolean updating;
    /**
     * Scene hit tests in update run only while this is below 0. resetTouch sets it to -1, and a
     * value of 0 or more drops by one on each update that is not a scene change.
     */
    private int transitionTimer;
    /**
     * Set by requestRedraw; the current scene case rebuilds its areas once and clears it.
     */
    private boolean redrawNeeded;

    // Each row: x, y, width, height, key code, state, type, delay
    public int[][] buttons = { 
        {-1, -1, -1, -1, '0', 0, 0, 0}, {-1, -1, -1, -1, '1', 0, 0, 0}, 
        {-1, -1, -1, -1, '2', 0, 0, 0}, {-1, -1, -1, -1, '3', 0, 0, 0}, 
        {-1, -1, -1, -1, '4', 0, 0, 0}, {-1, -1, -1, -1, '5', 0, 0, 0}, 
        {-1, -1, -1, -1, '6', 0, 0, 0}, {-1, -1, -1, -1, '7', 0, 0, 0}, 
        {-1, -1, -1, -1, '8', 0, 0, 0}, {-1, -1, -1, -1, '9', 0, 0, 0}, 
        {-1, -1, -1, -1, '#', 0, 0, 0}, {-1, -1, -1, -1, '*', 0, 0, 0}, 
        {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0} }
    /**
     * Column 5 is the state: 0 means disabled and skipped by updateButtons, 1 means enabled and
     * idle, 2 means pressed. Column 6 is the type: type 0 holds its key while touched, type 1
     * fires when touchMode is 1, and type 2 fires when touchMode is 2. Column 7 is a countdown;
     * when it is positive, firing is deferred through the kind 1 timer.
     */
    ;
    /**
     * Index of the button whose key the kind 1 timer fires.
     */
    private int activeButton;
    /**
     * State written back to buttons[activeButton] when bit 2 of pendingFlags is set. Every place
     * that sets it uses 1.
     */
    private int savedButtonState;
    /**
     * When the kind 1 timer fires, bit 1 calls resetTouch, bit 2 restores savedButtonState and bit
     * 4 queues the key release. updateButtons always sets 7, which turns on all three.
     */
    private int pendingFlags;

    /**
     * Button remembered by setFocus. isButtonActive still reports it as active while it is idle,
     * as long as focusTimer is positive.
     */
    private int focusedButton;
    /**
     * setFocus sets this to 1, and each updateButtons call decrements it and clears focusedButton
     * at 0. Focus therefore lasts only until the next updateButtons call.
     */
    private int focusTimer;

    /**
     * Number of used entries in rows, at most 20.
     */
    private int rowCount;
    // Five ints per entry: x, y, width, height, key code
    private int[] rows;
    /**
     * The row hit by the last touch in mode 0 or 2, or -1. A touch in mode 1 commits only when it
     * lands on this same row.
     */
    int touchIndex;

    /**
     * When 0, a committed row presses its key at once. A positive value, which setCommitDelay sets
     * to 3, defers the press through the kind 2 timer. clearRows zeroes it, so a layout that wants
     * the delay must call setCommitDelay after building its rows.
     */
    int commitDelay;
    /**
     * Row key held for the kind 2 timer, or stored alone in ITEMS when hold is disabled.
     */
    private int pendingKey;

    // Six ints per entry: id, x, y, width, height, flags
    private int[] hitRegions;
    /**
     * Number of used 6-int slots in hitRegions, at most 20 because the array has 120 ints. A scene
     * change sets it to 0 without erasing the data.
     */
    private int regionCount;
    /**
     * touchMode at the previous region pass. It lets the idle pass clear the hover bits once
     * instead of on every call.
     */
    private int lastHitMode;
    /**
     * Cursor copied at each region pass. directionKey measures from these copies, not from cursorX
     * and cursorY.
     */
    private int lastCursorX;
    private int lastCursorY;
    /**
     * Slot index (not id) of the region the region pass marked hovered, or -1.
     */
    private int hitRegion;
    /**
     * The hitRegion value seen on the previous call. When hitRegion moves away from a valid slot,
     * the scene case calls releasePadHover.
     */
    private int savedHitRegion;
    /**
     * Id of the region hit by a touch in mode 1, or -1. The scene case answers it with
     * releasePadHover and then resets it.
     */
    private int pendingRegion;

    private int scrollOffset;

    private Widget[] widgets;
    private int activeWidget;
    private Widget selectedWidget;
    private int prevX;
    private int prevY;
    private int dragIndex;
    private int startX;
    private int startY;
    private boolean hoverLocked;
    private int[] bounds;
    private int[] margins;

    /**
     * setHints records these two flags, and placeHints turns them into buttons 12 and 13.
     */
    private boolean showTopHint;
    private boolean showBottomHint;
    /**
     * Selects the alternate hint placement in placeHints; the shown code only ever sets it to
     * false.
     */
    private boolean layoutDirty;

    /**
     * Both padCenterY and the top of the PLAY pad region derive from this value, which keeps the
     * region's centre and the direction centre in step.
     */
    public static final int ANCHOR_Y = 162;
    /**
     * Twelve key codes, three for each of the bases 0, 3, 6 and 9 that directionKey chooses by
     * quadrant.
     */
    private static int[] directionKeys;
    private static int padCenterY;
    /**
     * Set when the PLAY layout builds the pad and cleared on each scene change. Both pad hover
     * methods do nothing while it is false.
     */
    private static boolean padActive;
    /**
     * Key code from the last directionKey call on the pad path. -1 or -9999 mean no direction.
     */
    public static int hoverIndex;
    /**
     * The pad key currently pressed and not yet released. updatePadHover releases it before
     * pressing another, so at most one pad key is held at a time.
     */
    private static int heldPadKey;
    /**
     * A value of 0 routes the pad through updatePadHover, which holds the key while hovering. Any
     * other value routes it through releasePadHover, which presses the key and queues its release
     * when the hovered region changes.
     */
    private static int pressSlot;
    private static boolean inputLocked;
    private static GameState game;
    /**
     * Set to 2 by pressAt, 1 by dragAt and 0 by releaseAt. It is -1 when there is no touch or the
     * touch has been consumed by resetTouch.
     */
    public static int touchMode;
    /**
     * True only for the duration of an injected keyPressed or keyReleased call on game.
     */
    public static boolean keyInjected;
    private static ScreenController instance;
    /**
     * Last touch point in landscape coordinates. After resetTouch it is -9999, which lies outside
     * every area.
     */
    public int cursorX;
    public int cursorY;

    final void pressAt(final int x, final int y)
    {
        final int[] landscape = rotateToLandscape(x, y);
        cursorX = landscape[0]; cursorY = landscape[1];
        // Mode 2 lets the next update press type 0 buttons, mark type 1 buttons as pressed, fire
        // type 2 buttons and select the row under the cursor.
        touchMode = 2;
        inModeTwo = true;
        inModeZero = false;
        inModeOne = false;
        Launcher.onPress(cursorX, cursorY);
    }

    final void dragAt(final int x, final int y)
    {
        final int[] landscape = rotateToLandscape(x, y);
        cursorX = landscape[0]; cursorY = landscape[1];
        // Mode 1 is the commit mode. The next update fires type 1 buttons, releases type 0
        // buttons, commits the row selected earlier and reports the region hit through
        // pendingRegion.
        touchMode = 1;
        inModeTwo = false;
        inModeZero = false;
        inModeOne = true;
        Launcher.onDrag(cursorX, cursorY);
    }

    final void releaseAt(final int x, final int y)
    {
        final int[] landscape = rotateToLandscape(x, y);
        inModeTwo = false;
        inModeZero = true;
        inModeOne = false;
        cursorX = landscape[0]; cursorY = landscape[1];
        // Mode 0 is handled like mode 2 in the button, row and region tests, except that type 2
        // buttons do not fire on it.
        touchMode = 0;
        Launcher.onRelease(cursorX, cursorY);
    }

    public static boolean isDragMode()
    {
        if (touchMode == 1)
        {
            return true;
        }
        return false;
    }

    public static boolean isReleaseMode()
    {
        if (touchMode == 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isPressMode()
    {
        if (touchMode == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * With touchMode at -1, every later update skips the button and row tests until a new touch
     * event arrives. The -9999 cursor lies outside every area, and a transitionTimer of -1 lets
     * scene hit tests run again.
     */
    public final void resetTouch()
    {
        cursorX = -9999;
        cursorY = -9999;
        touchMode = -1;
        transitionTimer = -1;
    }

    /**
     * Each call first services a pending timer and stops there, or else sends queued releases. It
     * then detects a scene switch and, on a change or redraw request, rebuilds the current scene's
     * buttons, rows and regions. Finally it tests the cursor against buttons, rows and hit
     * regions, in that order.
     */
    public final void update()
    {
        if (timerActive)
        {
            // A count of 3 becomes 2, 1, 0 and then -1, so the timer fires on the fourth call.
            timerCount--;
            if (timerCount < 0)
            {
                timerActive = false;
                if (timerKind == 1)
                {
                    // The button index is copied because the flag steps below can reset touch
                    // state.
                    final int button = activeButton;
                    pressKey(buttons[button][4]);
                    if ((pendingFlags & 0x1) != 0x0)
                    {
                        resetTouch();
                    }
                    if ((pendingFlags & 0x2) != 0x0)
                    {
                        buttons[button][5] = savedButtonState;
                    }
                    if ((pendingFlags & 0x4) != 0x0)
                    {
                        queueRelease(buttons[button][4]);
                    }
                    // The release queued above is sent by a later call, so press and release of
                    // the key fall in different updates.
                    return;
                }
                if (timerKind == 2)
                {
                    // The release is queued only if some button carries the same key code, because
                    // queueRelease searches buttons.
                    pressKey(pendingKey);
                    queueRelease(pendingKey);
                }
            }
            // Every call made while a timer runs ends here, whether or not the timer fired.
            return;
        }
        if (releaseRequested)
        {
            releaseRequested = false;
            // The bound 14 matches the length of buttons and releaseFlags.
            for (int i = 0; i < 14; ++i)
            {
                if (releaseFlags[i])
                {
                    releaseKey(buttons[i][4]);
                    // Dropping the touch after a release keeps the same touch from pressing the
                    // key again.
                    touchMode = -1;
                    releaseFlags[i] = false;
                }
            }
        }
        final int scene = GameState.state;
        // Only when the state is unchanged and neither pending value is set does the call count as
        // no change.
        if (scene == lastScene && -1 == pendingSceneIndex && -1 == pendingScene)
        {
            sceneChanged = false;
        }
        else
        {
            lastScene = scene;
            pendingScene = -1;
            pendingSceneIndex = -1;
            sceneChanged = true;
        }
        // On a scene change, the controller drops touch, rows, the pad's held direction,
        // buttons, regions and pad hover, so nothing from the old screen stays clickable or
        // pressed.
        if (sceneChanged)
        {
            GameState.keyHeld = false;
            resetTouch();
            clearRows();
            // The held pad key is released before it is forgotten; otherwise the game would keep
            // it pressed after the pad is gone.
            if (heldPadKey >= 0)
            {
                releaseKey(heldPadKey);
            }
            heldPadKey = -1;
            clearButtons();
            regionCount = 0;
            scrollOffset = 0;
            selectedWidget = null;
            setHints(false, false);
            for (int j = 0; j < buttons.length; ++j)
            {
                resetButtonState(j);
            }
            hoverLocked = false;
            prevX = -1;
            prevY = -1;
            dragIndex = -1;
            startX = -1;
            startY = -1;
            padActive = false;
        }
        else if (transitionTimer >= 0)
        {
            // The countdown advances only on calls that are not scene changes, because a scene
            // change has just reset it to -1 through resetTouch.
            --transitionTimer;
        }
        // Each case rebuilds its areas only when the scene changed or a redraw was requested. When
        // transitionTimer is negative, it then runs its hover and hit tests and does the
        // region-change bookkeeping.
        switch (lastScene)
        {
        case GameState.TITLE:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                if (GameState.dialogActive)
                {
                    // With a dialog height of 60, the strip starts at y 120 + 30 - 15 = 135, so
                    // the two 30-pixel rows sit at 135 and 186.
                    addRowStrip(2, 30, 120 + (GameState.dialogHeight >> 1) - 10 - 5, 260, 30, 0, 51, 53);
                    setCommitDelay();
                }
                else
                {
                    clearRows();
                    addRow(0, 0, 320, 240, 53);
                }
                // Hints are placed after the scene's own areas, so buttons 12 and 13 reflect the
                // flags set for this layout.
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                hitTestNow();
                // When the hovered slot changes and the old one was valid, releasePadHover may
                // press and release a pad direction. It acts only while padActive is set and
                // pressSlot is not 0.
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                // A region hit in mode 1 gets the same releasePadHover call once, and then the
                // marker is cleared.
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.AREA:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                clearRows();
                // AREA uses one row covering the whole 320x240 screen.
                addRow(0, 0, 320, 240, 53);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.MENU:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                clearRows();
                // Used only for the height of the dialog strip below.
                final int frameHeight = GameState.sprites[0].getFrameHeight(6);
                if (!GameState.dialogActive)
                {
                    final short top = GameState.menuLayout[2][GameState.layoutIndex][3];
                    final short spacing = GameState.menuLayout[2][GameState.layoutIndex][10];
                    final short rowHeight = GameState.menuLayout[2][GameState.layoutIndex][9];
                    // With 6 menu items and no extra item, k is 4, so four rows are built.
                    int k = GameState.menuItems.length - 1;
                    if (!Launcher.hasExtraMenuItem())
                    {
                        --k;
                    }
                    for (int l = 0; l < k; ++l)
                    {
                        // With top 60, spacing 10 and rowHeight 20, rows start at 52, 82, 112 and
                        // so on (8 above each item's y). Each row is 25 + 12 = 37 tall, because
                        // the height is at least 25.
                        final int rowY = top + l * (spacing + rowHeight);
                        addConfirmRow(50, rowY - 8, 220, ((rowHeight > 25) ? rowHeight : 25) + 12);
                    }
                    // With a frame width of 20, size is 50, so button 1, centred on (25, 142),
                    // sits at (0, 117).
                    final int size = GameState.sprites[0].getFrameWidth(6) + 30;
                    addButton(1, 25 - size / 2, 142 - size / 2, size, size);
                    addButton(3, 25 - size / 2, 210 - size / 2, size, size);
                    addButton(7, 295 - size / 2, 210 - size / 2, size, size);
                    addButton(10, 295 - size / 2, 140 - size / 2, size, size);
                    // These three top buttons are anchored at the top edge instead of centred, and
                    // are 20 pixels larger in each direction. Button 11 at x 270 reaches past the
                    // right edge to x 340.
                    addButton(9, 0, 0, size + 20, size + 20);
                    addButton(4, 160 - size / 2, 0, size + 20, size + 20);
                    addButton(11, 320 - size, 0, size + 20, size + 20);
                }
                else if (GameState.dialogType == 0)
                {
                    // A type 0 dialog turns the whole screen into button 5, a type 1 button that
                    // fires on commit.
                    addButton(5, 0, 0, 320, 240);
                }
                else
                {
                    setHints(false, false);
                    addRowStrip(2, 61, 93 + (TextRenderer.getLineHeight() >> 1), 200, frameHeight + 12, 0, 51, 53);
                }
                // Called after the rows are added because clearRows zeroes commitDelay.
                setCommitDelay();
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                hitTestNow();
                onCursorMove(cursorX, cursorY);
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.ITEMS:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                // ITEMS shows only the bottom hint.
                setHints(false, true);
                clearRows();
                int rowY = 96;
                final int lineHeight = TextRenderer.getLineHeight();
                final int frameHeight = GameState.sprites[0].getFrameHeight(0);
                // The ITEMS scene shows exactly two item rows starting at firstVisible. Rows
                // that are locked (the sign bit) or that carry flag 0x10000000 get no touch area.
                for (int item = GameState.firstVisible; item < GameState.firstVisible + 2; ++item)
                {
                    // rowY is advanced before use, so the two rows are centred on y 137 and y 178.
                    rowY += 41;
                    final boolean locked = (GameState.itemFlags[item] & 0x80000000) == Integer.MIN_VALUE;
                    if ((GameState.itemFlags[item] & 0x10000000) != 0x10000000 && !locked)
                    {
                        // With lineHeight 16 and frameHeight 30, the first row's top is 137 - 8 -
                        // 30 = 99. Because skipped items add no row, a row index counts only the
                        // open items; hitTestAt and selectIndex map it back.
                        addConfirmRow(60, rowY - (lineHeight >> 1) - frameHeight, 200, frameHeight);
                    }
                }
                setCommitDelay();
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.PAUSE:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, true);
                final int lineHeight = TextRenderer.getLineHeight();
                final int frameHeight = GameState.sprites[0].getFrameHeight(0);
                if (!GameState.dialogActive)
                {
                    if (GameState.subState == 11)
                    {
                        // This simplifies to 118 - n * 20, so three special items start at 58 plus
                        // half a line height.
                        final int top = 125 - GameState.specialMenuItems.length * 20 - 8 - 16 + 17;
                        addRowStrip(GameState.specialMenuItems.length, 61, top + (lineHeight >> 1), 200, frameHeight, 0, 41, 53);
                    }
                    else
                    {
                        // This simplifies to 122 - n * 20, so four pause items start at 42 plus
                        // half a line height.
                        final int top = 125 - GameState.pauseMenuItems.length * 20 - 8 + 5;
                        addRowStrip(GameState.pauseMenuItems.length, 61, top + (lineHeight >> 1), 200, frameHeight, 0, 41, 53);
                    }
                }
                else if (GameState.dialogType == 0)
                {
                    // A type 0 dialog makes the whole screen one row.
                    addRow(0, 0, 320, 240, 53);
                }
                else
                {
                    // The two dialog rows are 51 pixels apart.
                    addRowStrip(2, 61, 115 + (lineHeight >> 1), 200, frameHeight, 0, 51, 53);
                }
                setCommitDelay();
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.HELP:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, true);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.PAGES:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, false);
                final int lineHeight = TextRenderer.getLineHeight();
                final short spacing = GameState.menuLayout[5][GameState.layoutIndex][10];
                final short rowHeight = GameState.menuLayout[5][GameState.layoutIndex][9];
                if (!GameState.dialogActive)
                {
                    // Pages 0, 7 and 8 get neither the four-row strip nor the three buttons.
                    if (GameState.page != 0 && GameState.page != 7 && GameState.page != 8)
                    {
                        // With spacing 8 and rowHeight 40, the step is 48, so the 42-pixel rows
                        // sit at 37, 85, 133 and 181 with 6-pixel gaps between them.
                        addRowStrip(4, 73, 37, 225, 42, 0, spacing + rowHeight, 53);
                        setCommitDelay();
                        final int size = GameState.sprites[0].getFrameWidth(6) + 30;
                        // Button 9 is two thirds of size tall: with size 50 it is 33 tall and
                        // starts at y 207.
                        addButton(9, 0, 240 - (size << 1) / 3, size, (size << 1) / 3);
                        addButton(4, 160 - size / 2, 240 - size, size, size);
                        addButton(11, 320 - size, 240 - size, size, size);
                    }
                    // Page 3 also gets the strip, so these two rows are appended after it as row
                    // indices 4 and 5.
                    if (GameState.page == 3)
                    {
                        for (int row = 0; row < 2; ++row)
                        {
                            // With lineHeight 16, the two rows start at y 105 and y 131.
                            addConfirmRow(223, 105 + row * (10 + lineHeight), 100, 20);
                        }
                        setCommitDelay();
                    }
                    else if (GameState.page == 0 || GameState.page == 8)
                    {
                        // Three rows of 30 pixels at y 63, 97 and 131.
                        for (int row = 0; row < 3; ++row)
                        {
                            addConfirmRow(90, 63 + row * 34, 160, 30);
                        }
                        GameState.sprites[2].getFrameHeight(48);
                        // pageMode 1 adds buttons 9 and 10 as 30x30 squares at the top centre.
                        if (GameState.pageMode == 1)
                        {
                            addButton(9, 115, 15, 30, 30);
                            addButton(10, 175, 15, 30, 30);
                        }
                        // Overrides the earlier setHints call, so pages 0 and 8 show the bottom
                        // hint.
                        setHints(false, true);
                    }
                }
                else
                {
                    // In a dialog the strip gives two 42-pixel rows at y 105 and y 166.
                    addRowStrip(2, 61, 105, 200, 42, 0, 61, 53);
                    setCommitDelay();
                }
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.DIFFICULTY:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, true);
                // Three rows, one line high, at y 85, 126 and 167.
                addRowStrip(3, 61, 85, 200, TextRenderer.getLineHeight(), 0, 41, 53);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.OPTIONS:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, true);
                // With three options the strip starts at y 65, and its rows fall at 65, 106 and
                // 147.
                final int y = 125 - GameState.optionItems.length * 20;
                final int lineHeight = TextRenderer.getLineHeight();
                addRowStrip(GameState.optionItems.length, 61, y, 200, lineHeight, 0, 41, 53);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.PLAY:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                // PLAY clears buttons and rows itself, so a redraw without a scene change does not
                // keep the previous layout's areas.
                clearButtons();
                clearRows();
                // While a cinematic runs, the top hint always shows and the bottom hint shows only
                // if the cinematic can be skipped.
                if (GameState.cinematic != null && GameState.cinematic.isRunning())
                {
                    System.out.println(" init cinematic ");
                    if (GameState.cinematic.canSkip)
                    {
                        setHints(true, true);
                    }
                    else
                    {
                        setHints(true, false);
                    }
                    padActive = false;
                }
                else
                {
                    setHints(true, false);
                }
                // With no cooldown left, the whole screen becomes button 5. Otherwise the pad and
                // the corner buttons are built.
                if (GameState.player != null && GameState.player.cooldown <= 0)
                {
                    addButton(5, 0, 0, 320, 240);
                }
                else
                {
                    // The pad state is reset here, and pressSlot 0 selects the hold-style
                    // updatePadHover path.
                    hoverIndex = -1;
                    heldPadKey = -1;
                    pressSlot = 0;
                    inputLocked = false;
                    // Region 10000 is the virtual pad. updatePadHover and directionKey read
                    // it by id, and the sort keeps it last.
                    addHitRegion(10000, -25, ANCHOR_Y - 78 - 10 + 15, 176, 176);
                    // The region added above spans x -25 to 151 and y 89 to 265, since ANCHOR_Y -
                    // 78 - 10 + 15 = 89. Its centre (63, 177) is the point directionKey measures
                    // from.
                    padActive = true;
                    // In game mode 4 only the pad is built.
                    if (GameState.gameMode != 4)
                    {
                        // The two buttons sit in the bottom-right corner, one frame size plus 10
                        // pixels apart. In the first button's x and the second button's y, the
                        // shift applies to the sum: in (10 + h << 1), + binds tighter than <<.
                        configureButton(5, 320 - (10 + GameState.sprites[2].getFrameHeight(21) << 1) + 10, 240 - (10 + GameState.sprites[2].getFrameHeight(21)) + 3,
                                10 + GameState.sprites[2].getFrameHeight(21), 10 + GameState.sprites[2].getFrameHeight(21), 0);
                        // With a frame height of 30, the size is 40. Button 5 then sits at (250,
                        // 203) and button 10 at (280, 170), both 40x40 and of type 0, so they hold
                        // their keys while touched.
                        configureButton(10, 320 - (10 + GameState.sprites[2].getFrameHeight(21)), 240 - (10 + GameState.sprites[2].getFrameHeight(21) << 1) + 10,
                                10 + GameState.sprites[2].getFrameHeight(21), 10 + GameState.sprites[2].getFrameHeight(21), 0);
                        // Starting at y -31, this 100x100 button covers the strip from the top
                        // edge down to y 69.
                        addButton(11, 60, -31, 100, 100);
                        // Button 0 is a square in the top-left corner, as large as the two action
                        // buttons.
                        addButton(0, 0, 0, 10 + GameState.sprites[2].getFrameHeight(21), 10 + GameState.sprites[2].getFrameHeight(21));
                    }
                }
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                hitTestNow();
                // The pad is updated here and again after the switch. Both calls read hover bits
                // left by the previous call's region pass.
                updatePadHover();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
                // In the PLAY scene the hit region is cleared every frame, so savedHitRegion sees
                // a change again on the next touch.
                if (hitRegion >= 0)
                {
                    hitRegion = -1;
                }
            }
            break;
        }
        case GameState.TEXT:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                // Region 0 covers the whole screen while any of these conditions holds. With
                // lineHeights[0] 16 and lineCount 10, the last condition holds while textScrollY
                // is above -220. Otherwise TEXT gets no region and no bottom hint.
                if ((!GameState.introShown && !Launcher.hasExtraMenuItem() && GameState.firstRun) || GameState.subState != 4 || !GameState.textFinished
                        || GameState.textScrollY > -(GameState.lineHeights[0] * GameState.lineCount + 60))
                {
                    addHitRegion(0, 0, 0, 320, 240);
                    setHints(false, true);
                }
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.SCENE:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                if (!GameState.dialogActive)
                {
                    setHints(false, true);
                    // The hidden variant stays enabled but has zero size. Because button bounds
                    // are inclusive, only the point (0, 0) lies inside it.
                    if (!GameState.hideSoftkey)
                    {
                        // A 50x50 button in the bottom-right corner.
                        addButton(5, 270, 190, 50, 50);
                    }
                    else
                    {
                        addButton(5, 0, 0, 0, 0);
                    }
                }
                else
                {
                    addRowStrip(2, 61, 105, 200, 42, 0, 61, 53);
                    setCommitDelay();
                }
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.GAME_OVER:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, false);
                // Two type 1 buttons that fire on commit.
                addButton(5, 60, 110, 200, 20);
                addButton(6, 60, 160, 200, 20);
                // With a countdown of 9, the key fires on the tenth update after the commit touch.
                setButtonDelay(5, 9);
                setButtonDelay(6, 9);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                processHover();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.ABOUT:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                setHints(false, true);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.OVERVIEW:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                // OVERVIEW makes the whole screen one row and shows both hints.
                addRow(0, 0, 320, 240, 53);
                setHints(true, true);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        case GameState.CONFIRM:
        {
            if (sceneChanged || redrawNeeded)
            {
                redrawNeeded = false;
                // Two rows 41 pixels apart, each 10 pixels taller than the sprite frame.
                addRowStrip(2, 30, 110, 260, GameState.sprites[0].getFrameHeight(0) + 10, 0, 41, 53);
                setCommitDelay();
                setHints(false, true);
                placeHints();
            }
            if (transitionTimer < 0)
            {
                hitTestNow();
                if (savedHitRegion != hitRegion)
                {
                    if (savedHitRegion >= 0)
                    {
                        releasePadHover();
                    }
                    savedHitRegion = hitRegion;
                }
                if (pendingRegion >= 0)
                {
                    releasePadHover();
                    pendingRegion = -1;
                }
            }
            break;
        }
        default:
            break;
        }
        // This runs before the region pass below, so the pad follows the hover bit of the previous
        // call and lags the touch by one update.
        if (padActive)
        {
            updatePadHover();
        }
        // updateButtons, hitTestAt and onCursorMove do work only while updating is true, which
        // holds from here to the end of update.
        updating = true;
        if (touchMode != -1)
        {
            // Buttons are tested before rows. When a button consumes the touch through resetTouch,
            // touchMode becomes -1 and hitTestAt returns at once, so that touch does not also
            // select or commit a row.
            updateButtons(cursorX, cursorY);
            hitTestAt(cursorX, cursorY);
        }
        // The region pass runs even with no touch, so the idle case can clear the hover bits.
        if (regionCount > 0)
        {
            final int x = cursorX;
            final int y = cursorY;
            if (updating && regionCount != 0)
            {
                int offset = 0;
                lastCursorX = x;
                lastCursorY = y;
                hitRegion = -1;
                pendingRegion = -1;
                switch (touchMode)
                {
                case -1:
                {
                    // lastHitMode makes this clearing happen once per idle stretch rather than on
                    // every call.
                    if (lastHitMode != -1)
                    {
                        lastHitMode = -1;
                        for (int i = 0; i < regionCount; ++i)
                        {
                            hitRegions[offset + 5] &= ~4;
                            offset += 6;
                        }
                    }
                    break;
                }
                case 0:
                case 2:
                {
                    lastHitMode = touchMode;
                    boolean found = false;
                    for (int i = 0; i < regionCount; ++i)
                    {
                        // A region is tested only when bit 1 (slot in use) and bit 2 (testable)
                        // are both set.
                        if ((hitRegions[offset + 5] & 0x1) != 0x0 && (hitRegions[offset + 5] & 0x2) != 0x0)
                        {
                            final int regionX = hitRegions[offset + 1];
                            final int regionY = hitRegions[offset + 2];
                            final int width = hitRegions[offset + 3];
                            final int height = hitRegions[offset + 4];
                            // Only the first containing region is marked hovered, and later ones
                            // lose the bit. Because slots are sorted by id, the lower id wins
                            // where regions overlap.
                            if (!found && isInside(x, y, regionX, regionY, width, height))
                            {
                                hitRegions[offset + 5] |= 0x4;
                                found = true;
                                // hitRegion stores the slot position, whereas pendingRegion in
                                // mode 1 stores the id.
                                hitRegion = i;
                            }
                            else
                            {
                                hitRegions[offset + 5] &= ~4;
                            }
                        }
                        offset += 6;
                    }
                    break;
                }
                case 1:
                {
                    lastHitMode = touchMode;
                    for (int i = 0; i < regionCount; ++i)
                    {
                        if (pendingRegion < 0 && (hitRegions[offset + 5] & 0x1) != 0x0 && (hitRegions[offset + 5] & 0x2) != 0x0
                                && isInside(x, y, hitRegions[offset + 1], hitRegions[offset + 2], hitRegions[offset + 3], hitRegions[offset + 4]))
                        {
                            // Stores the id of the first testable region containing the cursor.
                            pendingRegion = hitRegions[offset];
                        }
                        hitRegions[offset + 5] &= ~4;
                        offset += 6;
                    }
                    if (pendingRegion >= 0)
                    {
                        // The committing touch is consumed, so a region reacts to it only once.
                        resetTouch();
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
        onCursorMove(cursorX, cursorY);
        updating = false;
    }

    /**
     * Rebuilds the current scene's areas on the next update without the full scene-change reset.
     */
    public final void requestRedraw()
    {
        redrawNeeded = true;
    }

    /**
     * Marks the first button whose key code matches. If no button carries the key, nothing is
     * queued and no release is sent.
     */
    private void queueRelease(final int key)
    {
        for (int i = 0; i < 14; ++i)
        {
            if (this.buttons[i][4] == key)
            {
                this.releaseRequested = true;
                this.releaseFlags[i] = true;
                return;
            }
        }
    }

    /**
     * True while a kind 1 timer is counting down for this button.
     */
    public final boolean isButtonTimerFor(final int button)
    {
        if (this.timerActive && this.timerKind == 1 && this.activeButton == button)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns false in ITEMS when hold is disabled, or whenever the selected item has the sign bit
     * set; the item check reads itemFlags in every scene. Otherwise it is true while a kind 2
     * timer runs.
     */
    public final boolean isHoldActive()
    {
        if ((GameState.state == GameState.ITEMS && !game.holdEnabled) || (GameState.itemFlags[GameState.selectedIndex] & 0x80000000) == Integer.MIN_VALUE)
        {
            return false;
        }
        if (this.timerActive && this.timerKind == 2)
        {
            return true;
        }
        return false;
    }

    private void resetButtonState(final int button)
    {
        this.buttons[button][5] = 0;
    }

    /**
     * State 1 enables the button. The key code and the delay column are left as they are.
     */
    private void configureButton(final int button, final int x, final int y, final int width, final int height, final int type)
    {
        this.buttons[button][0] = x;
        this.buttons[button][1] = y;
        this.buttons[button][2] = width;
        this.buttons[button][3] = height;
        this.buttons[button][5] = 1;
        this.buttons[button][6] = type;
    }

    /**
     * Buttons added this way are type 1, so they fire on a touch in mode 1.
     */
    private void addButton(final int button, final int x, final int y, final int width, final int height)
    {
        this.configureButton(button, x, y, width, height, 1);
    }

    private void processHover()
    {
        this.updateButtons(this.cursorX, this.cursorY);
    }

    /**
     * Scans from the highest index down, and the first enabled button containing the point takes
     * the hit, so higher indices win overlaps. Every other enabled button returns to state 1, and
     * disabled buttons are skipped.
     */
    private void updateButtons(final int x, final int y)
    {
        if (focusTimer > 0 && --focusTimer == 0)
        {
            focusedButton = -1;
        }
        if (!updating)
        {
            return;
        }
        if (touchMode == -1)
        {
            return;
        }
        // hit turns 1 after the first containing button, so later buttons take the not-hit branch.
        for (int i = buttons.length - 1, hit = 0; i >= 0; --i)
        {
            final int type = buttons[i][6];
            final boolean enabled = buttons[i][5] > 0;
            if (enabled)
            {
                switch (type)
                {
                case 0:
                {
                    // Button bounds are inclusive on every edge, unlike the row and region
                    // tests.
                    if (hit == 0 && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3])
                    {
                        hit = 1;
                        // A mode 1 touch on a type 0 button releases its key and consumes the
                        // touch.
                        if (touchMode == 1)
                        {
                            releaseKey(buttons[i][4]);
                            touchMode = -1;
                            buttons[i][5] = 1;
                            resetTouch();
                            continue;
                        }
                        if (touchMode == 2 || touchMode == 0)
                        {
                            // The state 2 check presses the key once per hold instead of on every
                            // update.
                            if (buttons[i][5] != 2)
                            {
                                pressKey(buttons[i][4]);
                            }
                            setFocus(i);
                            buttons[i][5] = 2;
                            continue;
                        }
                        continue;
                    }
                    else
                    {
                        // Moving off a held type 0 button releases its key.
                        if (buttons[i][5] == 2)
                        {
                            releaseKey(buttons[i][4]);
                        }
                        buttons[i][5] = 1;
                        continue;
                    }
                }
                case 1:
                {
                    if (hit == 0 && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3])
                    {
                        hit = 1;
                        if (touchMode == 1)
                        {
                            // With a delay, the button stays in state 2 and the touch is kept.
                            // update returns early until the timer fires and then applies all
                            // three pendingFlags steps.
                            if (buttons[i][7] > 0)
                            {
                                timerActive = true;
                                timerKind = 1;
                                timerCount = buttons[i][7];
                                activeButton = i;
                                savedButtonState = 1;
                                pendingFlags = 7;
                                continue;
                            }
                            // Without a delay, the key is pressed now, the touch is consumed and
                            // the release is queued for the next update.
                            pressKey(buttons[i][4]);
                            resetTouch();
                            buttons[i][5] = 1;
                            queueRelease(buttons[i][4]);
                            setFocus(i);
                            continue;
                        }
                        else
                        {
                            if (touchMode == 2 || touchMode == 0)
                            {
                                setFocus(i);
                                buttons[i][5] = 2;
                                continue;
                            }
                            continue;
                        }
                    }
                    else
                    {
                        buttons[i][5] = 1;
                        continue;
                    }
                }
                case 2:
                {
                    if (hit == 0 && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3])
                    {
                        hit = 1;
                        // Type 2 buttons fire on a touch in mode 2 rather than on commit.
                        if (touchMode == 2)
                        {
                            if (buttons[i][7] > 0)
                            {
                                timerActive = true;
                                timerKind = 1;
                                timerCount = buttons[i][7];
                                activeButton = i;
                                savedButtonState = 1;
                                pendingFlags = 7;
                            }
                            else
                            {
                                pressKey(buttons[i][4]);
                                resetTouch();
                                queueRelease(buttons[i][4]);
                                buttons[i][5] = 1;
                            }
                        }
                        // After an immediate fire, resetTouch has set touchMode to -1, so this is
                        // skipped and the button stays in state 1. With a delay, touchMode is
                        // still 2, so the button shows as pressed and focused.
                        if (touchMode == 2 || touchMode == 0)
                        {
                            setFocus(i);
                            buttons[i][5] = 2;
                            continue;
                        }
                        continue;
                    }
                    else
                    {
                        buttons[i][5] = 1;
                        continue;
                    }
                }
                default:
                {
                    continue;
                }
                }
            }
        }
    }

    /**
     * True when the button is pressed (state 2), or when it is the focused button in state 1 while
     * focusTimer is positive.
     */
    public final boolean isButtonActive(final int button)
    {
        if (this.buttons[button][5] != 2 && (button != this.focusedButton || this.buttons[button][5] != 1 || this.focusTimer <= 0))
        {
            return false;
        }
        return true;
    }

    /**
     * Column 7 is the countdown that type 1 and type 2 buttons load into the kind 1 timer.
     */
    private void setButtonDelay(final int button, final int delay)
    {
        this.buttons[button][7] = 9;
    }

    /**
     * Zeroes every column except the key code, leaving each button disabled (state 0), zero-sized,
     * type 0 and with no delay.
     */
    public final void clearButtons()
    {
        for (int i = 0; i < this.buttons.length; ++i)
        {
            for (int j = 0; j < this.buttons[i].length; ++j)
            {
                if (j != 4)
                {
                    this.buttons[i][j] = 0;
                }
            }
        }
        this.focusTimer = 0;
    }

    /**
     * The focus lasts one updateButtons call, because that call decrements the timer from 1 to 0.
     */
    private void setFocus(final int focusedButton)
    {
        this.focusedButton = focusedButton;
        this.focusTimer = 1;
    }

    /**
     * Only the count is reset; old row data stays in the array and is overwritten as rows are
     * added.
     */
    public final void clearRows()
    {
        this.rowCount = 0;
        this.touchIndex = -1;
        this.commitDelay = 0;
    }

    /**
     * With count 2, y 105, height 42 and step 61, the rows sit at 105 and 166, leaving a 19-pixel
     * gap between them.
     */
    private void addRowStrip(final int count, final int x, final int y, final int width, final int height, final int unused, final int step, final int key)
    {
        // A strip replaces all rows. Each row moves down by step instead of by height, so
        // rows can overlap or leave gaps. Every row gets key 53 no matter what key is passed in.
        this.clearRows();
        int rowY = y;
        for (int k = 0; k < count; ++k)
        {
            this.addRow(x, rowY, width, height, 53);
            rowY += step;
        }
        this.touchIndex = -1;
    }

    private void addRow(final int x, final int y, final int width, final int height, final int key)
    {
        // The row table holds at most 20 entries, since rows is 100 ints at 5 per entry. Any
        // further entries are silently dropped.
        if (this.rowCount < 20)
        {
            final int offset = this.rowCount * 5;
            this.rows[offset] = x;
            this.rows[offset + 1] = y;
            this.rows[offset + 2] = width;
            this.rows[offset + 3] = height;
            this.rows[offset + 4] = key;
            ++this.rowCount;
        }
    }

    /**
     * Rows added this way always carry key 53.
     */
    private void addConfirmRow(final int x, final int y, final int width, final int height)
    {
        this.addRow(x, y, width, height, 53);
    }

    private int hitTestNow()
    {
        return this.hitTestAt(this.cursorX, this.cursorY);
    }

    /**
     * Returns the index of the row under the point, or -1. In modes 0 and 2 it selects that row.
     * In mode 1 it commits the row only if the touch began on that same row.
     */
    private int hitTestAt(final int x, final int y)
    {
        if (!this.updating)
        {
            return -1;
        }
        if (touchMode == -1)
        {
            return -1;
        }
        int row = -1;
        for (int i = 0, offset = 0; i < this.rowCount; ++i)
        {
            final int rowX = this.rows[offset];
            final int rowY = this.rows[offset + 1];
            final int rowWidth = this.rows[offset + 2];
            final int rowHeight = this.rows[offset + 3];
            offset += 5;
            // The row test is inclusive on the left and top edges and exclusive on the
            // right and bottom. The first matching entry wins, so earlier entries take priority
            // where rows overlap.
            if (x >= rowX && y >= rowY && x < rowX + rowWidth && y < rowY + rowHeight)
            {
                row = i;
                break;
            }
        }
        if (row >= 0)
        {
            switch (touchMode)
            {
            case 0:
            case 2:
            {
                // Outside dialogs, a sound plays when the touched row differs from the current
                // selection, except for row 0. The comparison always uses firstVisible + row.
                if (!GameState.dialogActive && GameState.selectedIndex != GameState.firstVisible + row && row != 0)
                {
                    GameState.playSound(27);
                }
                this.touchIndex = row;
                if (GameState.dialogActive)
                {
                    // Row 0 gives choice 1 and row 1 gives choice 0.
                    GameState.dialogChoice = (row + 1) % 2;
                }
                else if (GameState.state == GameState.ITEMS)
                {
                    // The ITEMS scene counts only items that are neither locked nor flagged
                    // 0x10000000 among the two visible ones, the rows that get a touch area. That
                    // way, a row index maps to the item actually drawn in that row.
                    int visible = -1;
                    for (int item = GameState.firstVisible; item < GameState.firstVisible + 2; ++item)
                    {
                        // The mask combines the sign bit and 0x10000000, matching the layout's two
                        // tests. With firstVisible 4, item 4 locked and item 5 open, row 0 maps to
                        // item 5.
                        if ((GameState.itemFlags[item] & 0x90000000) == 0)
                        {
                            ++visible;
                        }
                        if (visible == row)
                        {
                            GameState.selectedIndex = item;
                            break;
                        }
                    }
                }
                else if (GameState.state == GameState.PLAY)
                {
                    System.out.println("TRACE................................. Touch Focus state Gameplay");
                    System.out.println("TRACE................................. Touch Focus index " + row);
                    // focusMap turns the row index into the gameplay focus index.
                    GameState.gameplay.focusedIndex = GameState.gameplay.focusMap[row];
                }
                else if (GameState.state == GameState.PAGES)
                {
                    // Pages 0, 7 and 8 store the raw row in pageSelection. Other pages offset the
                    // row by firstVisible.
                    if (GameState.page != 7 && GameState.page != 0 && GameState.page != 8)
                    {
                        GameState.selectedIndex = GameState.firstVisible + row;
                    }
                    else
                    {
                        GameState.pageSelection = row;
                    }
                }
                else
                {
                    GameState.selectedIndex = row;
                }
                GameState.selectionChanged = true;
                break;
            }
            case 1:
            {
                // A commit on a row other than the one touched before only consumes the touch.
                if (this.touchIndex == row)
                {
                    final int rowX = this.rows[row * 5];
                    final int rowY = this.rows[row * 5 + 1];
                    final int rowWidth = this.rows[row * 5 + 2];
                    final int rowHeight = this.rows[row * 5 + 3];
                    // This second test is strict on every edge. A touch at x 61 on a row starting
                    // at x 61 passes the first test, so it selects the row, but it is not
                    // committed.
                    if (this.cursorX > rowX && this.cursorY > rowY && this.cursorX < rowX + rowWidth && this.cursorY < rowY + rowHeight)
                    {
                        // selectIndex repeats the selection mapping, so the committed row is the
                        // one that becomes selected.
                        selectIndex(row);
                        // When commitDelay is set, the key press is deferred through a timer of
                        // kind 2 that fires in update(), which isHoldActive reports. In ITEMS
                        // without holdEnabled only pendingKey is stored.
                        if (this.commitDelay > 0)
                        {
                            // In ITEMS without hold, only the key is stored: no timer starts and
                            // no key is pressed here.
                            if (GameState.state == GameState.ITEMS && !game.holdEnabled)
                            {
                                this.pendingKey = this.rows[row * 5 + 4];
                                break;
                            }
                            // With commitDelay 3, update presses pendingKey on the fourth call and
                            // queues its release.
                            this.timerActive = true;
                            this.timerKind = 2;
                            this.timerCount = this.commitDelay;
                            this.pendingKey = this.rows[row * 5 + 4];
                            break;
                        }
                        // The release is queued only if some button carries the same key.
                        pressKey(this.rows[row * 5 + 4]);
                        this.queueRelease(this.rows[row * 5 + 4]);
                    }
                    break;
                }
                this.resetTouch();
                break;
            }
            default:
                break;
            }
        }
        else if (this.touchIndex >= 0)
        {
            // A touch that misses every row clears touchIndex, so a later commit needs a fresh
            // selection.
            this.touchIndex = row;
        }
        return row;
    }

    /**
     * Three update calls of countdown, so the key fires on the fourth.
     */
    private void setCommitDelay()
    {
        this.commitDelay = 3;
    }

    /**
     * A region with the same id is updated in place, so ids never repeat. Otherwise the first slot
     * with bit 1 clear is reused, or a new slot is appended while fewer than 20 are used. When all
     * 20 are full and none is free, the region is dropped. New entries get flags 3, meaning in use
     * and testable, and not hovered.
     */
    private void addHitRegion(final int id, final int x, final int y, final int width, final int height)
    {
        int slot = -1;
        for (int i = 0, offset = 0; i < this.regionCount; ++i, offset += 6)
        {
            if (this.hitRegions[offset] == id)
            {
                slot = i;
                break;
            }
        }
        if (slot == -1)
        {
            for (int j = 0, offset = 0; j < this.regionCount; ++j, offset += 6)
            {
                if ((this.hitRegions[offset + 5] & 0x1) == 0x0)
                {
                    slot = j;
                    break;
                }
            }
        }
        if (slot == -1 && this.regionCount < 20)
        {
            slot = this.regionCount;
            ++this.regionCount;
        }
        if (slot >= 0)
        {
            final int offset = slot * 6;
            this.hitRegions[offset] = id;
            this.hitRegions[offset + 1] = x;
            this.hitRegions[offset + 2] = y;
            this.hitRegions[offset + 3] = width;
            this.hitRegions[offset + 4] = height;
            this.hitRegions[offset + 5] = 3;
        }
        // Keep regions sorted by id for the binary search
        int first = 0;
        final int[] record = new int[6];
        // The exchange sort runs after every add and can move entries to other slots, so a slot
        // index saved before an add may point at another region afterwards.
        for (int i = 0; i < this.regionCount - 1; ++i)
        {
            for (int j = i + 1, second = first + 6; j < this.regionCount; ++j, second += 6)
            {
                if (this.hitRegions[first] > this.hitRegions[second])
                {
                    System.arraycopy(this.hitRegions, first, record, 0, 6);
                    System.arraycopy(this.hitRegions, second, this.hitRegions, first, 6);
                    System.arraycopy(record, 0, this.hitRegions, second, 6);
                }
            }
            first += 6;
        }
    }

    /**
     * Clears bit 2 of the region with id 0, so the region pass skips it while its slot stays
     * allocated.
     */
    public final void clearHitFlag(final int n)
    {
        final int regionIndex;
        if ((regionIndex = this.findRegionIndex(0)) >= 0)
        {
            this.hitRegions[regionIndex * 6 + 5] &= ~2;
        }
    }

    /**
     * Binary search over slots sorted by id; it returns the slot index or -1. The expression high
     * - low >> 1 parses as (high - low) >> 1. With ids 0 and 10000, a search for 10000 checks mid
     * 1 first and finds it.
     */
    private int findRegionIndex(final int id)
    {
        int low = 0;
        int high = this.regionCount;
        while (high > low)
        {
            final int mid = low + (high - low >> 1);
            final int midId = this.hitRegions[mid * 6];
            if (id > midId)
            {
                low = mid + 1;
                continue;
            }
            if (id >= midId)
            {
                return mid;
            }
            high = mid;
        }
        return -1;
    }

    private void onCursorMove(final int x, final int y)
    {
        if (!this.updating)
        {
            return;
        }
    }

    /**
     * In hold mode (pressSlot 0), the pad key follows the hovered direction: the old key is
     * released and the new one pressed whenever the direction changes, and both are released when
     * the pad is not hovered.
     */
    private void updatePadHover()
    {
        if (!padActive)
        {
            return;
        }
        if (padActive && pressSlot == 0)
        {
            final int regionIndex;
            if ((regionIndex = this.findRegionIndex(10000)) >= 0 && (this.hitRegions[regionIndex * 6 + 5] & 0x4) != 0x0)
            {
                // In the dead zone this gives -9999, which is stored in heldPadKey and treated as
                // no key by the non-negative checks.
                hoverIndex = directionKey();
                if (heldPadKey != hoverIndex)
                {
                    if (heldPadKey >= 0)
                    {
                        releaseKey(heldPadKey);
                    }
                    heldPadKey = hoverIndex;
                    if (hoverIndex >= 0)
                    {
                        pressKey(hoverIndex);
                        return;
                    }
                }
            }
            else
            {
                // Runs when the pad region is missing or not hovered; it also releases a direction
                // still held from a previous hover.
                if (hoverIndex >= 0)
                {
                    releaseKey(hoverIndex);
                }
                if (heldPadKey >= 0)
                {
                    releaseKey(heldPadKey);
                }
                hoverIndex = -1;
                heldPadKey = -1;
            }
        }
    }

    /**
     * When pressSlot is not 0, it presses the direction under the last region-pass cursor and
     * queues its release. hoverIndex is then cleared.
     */
    private void releasePadHover()
    {
        if (!padActive)
        {
            return;
        }
        // hoverIndex takes the directionKey result inside this condition.
        if (padActive && pressSlot != 0 && (hoverIndex = directionKey()) >= 0)
        {
            pressKey(hoverIndex);
            queueRelease(hoverIndex);
        }
        hoverIndex = -1;
    }

    // Maps the last touch position relative to the virtual pad centre to a key code
    private int directionKey()
    {
        // The pad centre is x = 63 and y = padCenterY, which is ANCHOR_Y + 15 = 177. A touch at
        // (90, 200) gives dx = 27 and dy = 23.
        int dy = this.lastCursorY - padCenterY;
        int dx = this.lastCursorX - 63;
        int base = 0;
        // Each branch folds the offset into the first quadrant so that dx and dy are both
        // non-negative. The fold picks a base of 0, 3, 6 or 9 into directionKeys, and each base
        // selects a group of three codes.
        if (dx < 0 && dy < 0)
        {
            base = 6;
            dx = -dx;
            dy = -dy;
        }
        else if (dx < 0)
        {
            base = 3;
            final int swapped = -dx;
            dx = dy;
            dy = swapped;
        }
        else if (dy < 0)
        {
            base = 9;
            final int swapped = -dy;
            dy = dx;
            dx = swapped;
        }
        if (dx < 10 && dy < 10)
        {
            return -9999;
        }
        if (dx != 0)
        {
            // Continuing the example, dx 27 and dy 23 give slope 5888 / 27 = 218. Then
            // slopeSquared = 47524 >> 8 = 185, which is above 54 and at most 1200, so the code at
            // base + 1 is returned.
            final int slope = (dy << 8) / dx;
            final int slopeSquared = slope * slope >> 8;
            // slopeSquared is about 256 * (dy / dx)^2, so 54 corresponds to a ratio near 0.46
            // (about 25 degrees) and 1200 to a ratio near 2.17 (about 65 degrees). Each quadrant
            // is split into three angle bands at these values.
            if (slopeSquared <= 54)
            {
                return directionKeys[base];
            }
            if (slopeSquared <= 1200)
            {
                return directionKeys[base + 1];
            }
            return directionKeys[base + 2];
        }
        // After the fold, a dx of 0 means the touch lies straight along the dy axis, so the third
        // code of the group is returned.
        return directionKeys[base + 2];
    }

    // Rotates screen coordinates into the landscape layout
    private static int[] rotateToLandscape(final int x, final int y)
    {
        // Landscape x is the screen y, and landscape y is 240 minus the screen x. For example,
        // (40, 100) becomes (100, 200).
        return new int[] { y, 240 - x };
    }

    private void pressKey(final int key)
    {
        // The flag is raised only around the call, so code running inside keyPressed can tell an
        // injected key from a real one.
        keyInjected = true;
        game.keyPressed(key);
        keyInjected = false;
    }

    private void releaseKey(final int key)
    {
        keyInjected = true;
        game.keyReleased(key);
        keyInjected = false;
        // Every injected release also clears keyHeld.
        GameState.keyHeld = false;
    }

    /**
     * Applies the same row-to-selection mapping as the press branch of hitTestAt, so a commit
     * selects the row it fires even if the selection changed meanwhile.
     */
    private static void selectIndex(final int row)
    {
        if (GameState.dialogActive)
        {
            GameState.selectionChanged = true;
            GameState.dialogChoice = (row + 1) % 2;
        }
        else
        {
            if (GameState.state == GameState.ITEMS)
            {
                int visible = -1;
                for (int item = GameState.firstVisible; item < GameState.firstVisible + 2; ++item)
                {
                    if ((GameState.itemFlags[item] & 0x90000000) == 0)
                    {
                        ++visible;
                    }
                    if (visible == row)
                    {
                        GameState.selectedIndex = item;
                        GameState.selectionChanged = true;
                        return;
                    }
                }
                GameState.selectionChanged = true;
                return;
            }
            if (GameState.state == GameState.PLAY)
            {
                GameState.gameplay.focusedIndex = GameState.gameplay.focusMap[row];
            }
            else if (GameState.state == GameState.PAGES)
            {
                if (GameState.page != 7 && GameState.page != 0 && GameState.page != 8)
                {
                    GameState.selectedIndex = GameState.firstVisible + row;
                }
                else
                {
                    GameState.pageSelection = row;
                }
            }
            else
            {
                GameState.selectedIndex = row;
            }
        }
        GameState.selectionChanged = true;
    }

    /**
     * Sizes the tables for 20 entries each: rows holds 100 ints at 5 per entry and hitRegions 120
     * ints at 6 per entry. It also stores gameState in the static game that pressKey and
     * releaseKey use.
     */
    private ScreenController(final GameState gameState)
    {
        this.lastScene = -1;
        this.pendingScene = -1;
        this.pendingSceneIndex = -1;
        this.sceneChanged = true;
        this.releaseFlags = new boolean[14];
        this.releaseRequested = false;
        this.timerActive = false;
        this.timerCount = -1;
        this.timerKind = 0;
        this.updating = false;
        this.transitionTimer = 0;
        this.redrawNeeded = false;
        this.activeButton = -1;
        this.savedButtonState = -1;
        this.pendingFlags = 0;
        this.focusedButton = -1;
        this.focusTimer = 0;
        this.rowCount = 0;
        this.rows = new int[100];
        this.commitDelay = 0;
        this.pendingKey = 0;
        this.hitRegions = new int[120];
        this.regionCount = 0;
        this.lastHitMode = -9999;
        this.lastCursorX = -9999;
        this.lastCursorY = -9999;
        this.hitRegion = -1;
        this.savedHitRegion = -1;
        this.pendingRegion = -1;
        this.widgets = new Widget[20];
        this.activeWidget = -1;
        this.prevX = -9999;
        this.prevY = -9999;
        this.dragIndex = -1;
        this.startX = -9999;
        this.startY = -9999;
        this.hoverLocked = false;
        this.bounds = new int[] { 0, 0, 0, 0 };
        this.margins = new int[] { 0, 0, 0, 0 };
        this.showTopHint = false;
        this.showBottomHint = false;
        this.layoutDirty = false;
        ScreenController.game = gameState;
        this.cursorX = -9999;
        this.cursorY = -9999;
    }

    /**
     * Only the first call's gameState is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ScreenController getInstance(final GameState gameState)
    {
        if (ScreenController.instance == null)
        {
            ScreenController.instance = new ScreenController(gameState);
        }
        return ScreenController.instance;
    }

    /**
     * Only records the flags; placeHints builds or disables the matching buttons.
     */
    private void setHints(final boolean showTopHint, final boolean showBottomHint)
    {
        this.showTopHint = showTopHint;
        this.showBottomHint = showBottomHint;
    }

    /**
     * The test is strict on every edge: for the pad region at x -25 with width 176, px must be
     * above -25 and below 151.
     */
    private static boolean isInside(final int px, final int py, final int x, final int y, final int width, final int height)
    {
        if (px > x && py > y && px < x + width && py < y + height)
        {
            return true;
        }
        return false;
    }

    /**
     * In the normal layout, the top hint is a 60x60 button 12 in the top-right corner, and the
     * bottom hint is button 13 in a bottom corner. Hints that are off have their button disabled.
     */
    private void placeHints()
    {
        if (!this.layoutDirty)
        {
            if (this.showTopHint)
            {
                this.addButton(12, 260, 0, 60, 60);
            }
            else
            {
                this.resetButtonState(12);
            }
            if (this.showBottomHint)
            {
                // In PAGES, the bottom hint always goes to the left corner, clear of that screen's
                // right-side buttons.
                if (GameState.state == GameState.PAGES)
                {
                    this.addButton(13, 0, 180, 60, 60);
                    return;
                }
                // In the SCENE screen the bottom hint always goes to the left corner, which keeps
                // it clear of that screen's own button at (270, 190).
                if ((GameState.cinematic != null && GameState.state != GameState.ABOUT && GameState.state != GameState.PAUSE || GameState.state == GameState.OVERVIEW) && GameState.state != GameState.SCENE)
                {
                    // The && parts bind before ||: the right corner is used when a cinematic
                    // object exists outside ABOUT and PAUSE, or in OVERVIEW.
                    this.addButton(13, 270, 190, 50, 50);
                    return;
                }
                this.addButton(13, 0, 180, 60, 60);
                return;
            }
            this.resetButtonState(13);
            return;
        }
        // In the alternate layout both hints use the same 100x40 rectangle at (220, 0). Since
        // updateButtons scans from the highest index, button 13 takes touches there when both are
        // on.
        if (this.showTopHint)
        {
            this.addButton(12, 220, 0, 100, 40);
        }
        else
        {
            this.resetButtonState(12);
            this.layoutDirty = false;
        }
        if (this.showBottomHint)
        {
            this.addButton(13, 220, 0, 100, 40);
            return;
        }
        this.resetButtonState(13);
        this.layoutDirty = false;
    }

    static
    {
        ScreenController.inModeTwo = false;
        ScreenController.inModeZero = false;
        ScreenController.inModeOne = false;
        // Bases 0, 3, 6 and 9 in directionKey each select three consecutive codes from this table.
        ScreenController.directionKeys = new int[] { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
        // The pad's direction centre is at y 177.
        ScreenController.padCenterY = ScreenController.ANCHOR_Y + 15;
        ScreenController.padActive = false;
        ScreenController.hoverIndex = -1;
        ScreenController.heldPadKey = -1;
        // Starting at -1 keeps both pad hover paths idle until the scene setup assigns a
        // slot value.
        ScreenController.pressSlot = -1;
        ScreenController.inputLocked = false;
        ScreenController.touchMode = -1;
        ScreenController.keyInjected = false;
        ScreenController.instance = null;
    }
}
