/*
 * Drives the player actor. Each frame, updateActor returns the player to the last valid position
 * when needed and picks a target among the visible actors. It then rebuilds the actions offered
 * against that target and runs a numbered state machine, whose states are left through onEvent,
 * while handleEvent sets up the animation and fields for each event number. Movement states turn
 * held keys into velocity, and the attack states 6, 7, 26, 27 and 8 charge up, fire the chosen
 * Unit through spawn and drain stamina. Damage enters through applyDamageWithHit, which lowers the
 * health kept in cooldown and picks a hit or death state. render draws the sprite, blink effects
 * and the charge meter, and static fields track an enemy fight that drawEnemyHealth shows.
 */
import javax.microedition.lcdui.Graphics;

final class Player extends Actor {

    private int keyState = 8192 + 64;   // The keys that were held when the direction was last updated.

    public Actor target;                // The actor the player is currently targeting.
    public Actor previousTarget;        // The target from the previous update.
    /**
     * Stepped once per frame by updateActor through its own updateActor(false) whenever it is not
     * null.
     */
    public Actor targetMarker;
    public int targetX = -1;            // Destination used by the walk-to states 9 and 21.
    public int targetY = -1;
    public int level = 1;               // Index into the health and stamina tables.
    /**
     * Stays between 0 and 100: it rises by 4 per frame while guarding in the flag 0x200 path and
     * falls by 4 otherwise. Reaching 100 lets guard animation 82 give way to animation 14.
     */
    public int guardMeter;
    public boolean guarding;
    /**
     * Starts at the first table entry. It recharges by 90 every 12th frame up to getMaxStamina,
     * drops by the action's cost when an attack fires, and is checked against that cost before
     * 201, 203 or 204 can launch.
     */
    public int stamina = maxStaminaTable[0];

    /**
     * Set to 30 by a damaging hit and to 2 by a projectile hit, then counted down once per frame.
     * render skips drawing on odd values below 25.
     */
    private int hitTimer;               // While this is not zero, hits do no damage.
    /**
     * setBlink only sets this to 4 once it has run out. render uses transform 2 while blinkTimer %
     * 4 > 1, so counts 3 and 2 are the swapped frames.
     */
    private int blinkTimer;
    /**
     * Static, so it is shared by all instances; queueActions reads only byte 24.
     */
    public static byte[] statusBytes = new byte[300];

    public Unit[] actionQueue = new Unit[5];   // The actions offered against the current target.
    /**
     * Count of filled entries at the front of actionQueue. It is reset to 0 before each rebuild,
     * and the array holds five, so at most five actions can be queued per rebuild.
     */
    public int queueCount;

    /**
     * Static and shared, while actionCount belongs to this instance. queuePendingAction writes at
     * actionCount after queueActions resets it, so older entries are overwritten rather than
     * appended.
     */
    public static Unit[] pendingActions = new Unit[10];
    public int actionCount;

    /**
     * Set to 1 for actions 201, 203, 204 and 205 and to 0 for 202, 211 and 212 before event 8
     * plays attackFrames[attackMode].
     */
    private int attackMode = 0;         // Index into attackFrames.

    /**
     * While true, state 1 neither plays the idle animation nor starts walking, and state 6 cannot
     * switch action 205 into walking. pause sets it and resume clears it.
     */
    private boolean paused = false;

    /**
     * Cleared by events 8, 27 and 28, so states 8 and 27 spawn at most once per swing.
     */
    private boolean attackFired;      // Set once the current attack has been fired.

    /**
     * Created by spawnShadow, moved to the player's position every frame, and dropped once its
     * animation is done.
     */
    private Actor shadowSprite;

    /**
     * In the same fixed-point units as velX. It is reset to 9 * 256 on every update before the
     * state switch, and state 1 stops the player when its whole part is zero.
     */
    public static int baseSpeed = 9 * 256;

    /**
     * Read by state 10 and passed to the dialog as both its first and last text index.
     */
    public int pushBackText;

    // Which of the seven standard actions are available in each area. The last row is used in the special area.
    private static boolean[][] ACTION_MASK = {
            { true, true, true, true, false, false, false },
            { true, true, true, true, false, false, false },
            { true, true, true, true, false, false, false },
            { true, true, true, true, false, false, false },
            { true, true, true, true, false, false, false },
            { true, true, true, true, false, false, false } };

    /**
     * Refreshed whenever isPlacementValid holds. A saved coordinate of zero or less counts as
     * never saved, and no restore happens from it.
     */
    private int savedX;                 // Last stable position of the player.
    private int savedY;

    /**
     * Count fights against enemy types 19 and 20. animCounted lets each fight add at most one, and
     * getCycleFrame maps the count to 1 through 4.
     */
    private static int animCountA;
    private static int animCountB;
    private static boolean animCounted;

    /**
     * checkFightState reports a fight only while this is true and enemyHealth has been read.
     * resetFight clears it.
     */
    static boolean fightActive;
    /**
     * Counts the frames in which a fight is reported. Without a pending event, the fight ends once
     * this passes 80.
     */
    private static int fightTicks;

    /**
     * Indexed by attackMode: mode 0 plays animation 61 and mode 1 plays 53.
     */
    private static final int[] attackFrames = { 61, 53 };

    /**
     * A value of -1 means not read yet. checkFightState copies target.params[16] into it once per
     * fight, and resetFight returns it to -1.
     */
    static int enemyHealth = -1;
    private static int enemyType = -1;
    /**
     * While above zero, a fight counts as active regardless of the target, and it ends only once
     * GameState.escape is null.
     */
    static int pendingEvent = -1;

    // Maximum health by level.
    public static final int[] maxHpTable = { 1000, 1000, 1100, 1130, 1190, 1240, 1250, 1320, 1350, 1370, 1520,
            1560, 1620, 1700, 1740, 1840, 1860, 1880, 1960, 2030, 2130 };

    // Maximum stamina by level.
    private static int[] maxStaminaTable = { 2000, 2000, 2070, 2220, 2310, 2430, 2500, 2560, 2630, 2730, 2880,
            2940, 3040, 3130, 3290, 3370, 3440, 3540, 3620, 3680, 3780 };

    /**
     * addCharge adds 10 for each frame a key is held, capped at 100 in state 26 and at 200 in
     * states 6 and 7. For example, ten held frames in state 26 give 100, so the release ends in
     * event 27.
     */
    private int charge;             // Charge of the attack loop, up to 200.
    private boolean charging;       // True while the attack key is kept held.

    /**
     * Set to 4 when 201, 203 or 204 pass through state 6, and lowered by one per frame. While it
     * is positive, those three actions cannot launch again from state 1.
     */
    private int attackCooldown;

    Unit currentAction;                 // The action launched last, taken from actionQueue[0] or [1].
    /**
     * Reset to -1 by event 1. stepInDirection moves only for the values 0, 2, 4 and 6.
     */
    private int pressSlot = -1;         // Straight direction of a single step, or -1.
    /**
     * Recomputed by setFacing from params[2].
     */
    int animSet;

    /*
     * Rebuilds the list of pending actions for the current area.
     */
    final void queueActions() {
        // actionCount restarts at 0, so each call replaces the previous list in the shared
        // pendingActions array.
        actionCount = 0;

        // Input modes 1 and 8 offer only action 205, variant 0, and never read the area table.
        if ((GameState.inputMode == 1) || (GameState.inputMode == 8)) {
            queuePendingAction(205, 0);
            return;
        }

        // areaIndex must be a valid row of ACTION_MASK; the special area overrides it with the
        // last row.
        int location = GameState.areaIndex;

        if (GameState.specialArea) {
            location = ACTION_MASK.length - 1;
        }

        // The seven columns are visited in order, so pendingActions follows column order. Column 1
        // queues 201 variant 3 either through its mask bit or when column 4 is off and
        // statusBytes[24] is positive. For example, row 0 gives 201/0, 201/3, 203/0 and 204/0.
        for (int i = 0; i < ACTION_MASK[location].length; i++) {
            if ((ACTION_MASK[location][4] == false) && (statusBytes[24] > 0) && (i == 1)) {
                queuePendingAction(201, 3);
            }
            else if (ACTION_MASK[location][i] == true) {
                switch (i) {
                    case 0:
                        queuePendingAction(201, 0);
                        break;
                    case 1:
                        queuePendingAction(201, 3);
                        break;
                    case 2:
                        queuePendingAction(203, 0);
                        break;
                    case 3:
                        queuePendingAction(204, 0);
                        break;
                    case 4:
                        queuePendingAction(201, 10);
                        break;
                    case 5:
                        queuePendingAction(203, 10);
                        break;
                    case 6:
                        queuePendingAction(204, 10);
                        break;
                }
            }
        }
    }

    /**
     * Looks up variant 0 of the id, except that action 212 against a kind 29 target uses variant
     * 1. Ids with no Unit are skipped, so queueCount counts only actions that were found.
     */
    private void enqueueActionById(int id) {
        Unit unit = Unit.find(id, 0);

        if ((target != null) && (target.kind == 29) && (id == 212)) {
            unit = Unit.find(id, 1);
        }
        if (unit != null) {
            actionQueue[queueCount++] = unit;
        }
    }

    /**
     * Appends the found Unit to pendingActions. The first time its slot appears, the slot is
     * registered with GameState and slot state 1 is set. A missing Unit adds nothing and leaves
     * actionCount unchanged.
     */
    private void queuePendingAction(int id, int variant) {
        Unit unit = Unit.find(id, variant);
        if (unit != null) {

            pendingActions[actionCount] = unit;
            actionCount++;

            int i = GameState.slotOf(unit);
            if (!GameState.hasSlot(i)) {
                GameState.addSlot(i);
                GameState.setSlotState(1);
            }
        }
    }

    /*
     * Updates the player once per frame.
     */
    public final void updateActor(boolean movedThisFrame) {

        // Records the position while it is valid. Otherwise, during play, when the player did not
        // move or is idle, it snaps back to the last valid spot and stops motion. A frozen game
        // and states 4 and 5 keep the current position.
        if (isPlacementValid()) {
            savedX = posX;
            savedY = posY;
        }
        else if ((GameState.state == GameState.PLAY)
                 && ((movedThisFrame == false) || (isIdle(this) == true))
                 && (savedX > 0)
                 && (savedY > 0)
                 && (GameState.frozen == false)
                 && (state != 4)
                 && (state != 5)) {
            posX = savedX;
            posY = savedY;
            resetMotion();
        }

        // An effect that stops running is dropped here, so render only hands running effects to
        // GameState.
        if (effect != null) {
            effect.update();

            if (effect.isRunning() == false) {
                effect = null;
            }
        }

        // The player steps its own animation before target selection and before any state reads
        // isAnimDone.
        tick();

        setAngle(facing);

        // Check the validity of the current target
        previousTarget = target;

        // A target carrying any of the flag bits 294912, or one that has been removed, is dropped
        // before a new target is chosen.
        if (target != null) {
            if (target.hasFlag(294912) || Actor.isRemoved(target)) {
                target = null;
            }
        }

        // The target stays locked while attacking.
        if (isAttacking() == false) {
            // While a target exists and either static isStateFour or isStateFive holds, the
            // current target and its action queue are kept as they are.
            if ((target != null) && (Actor.isStateFour() || Actor.isStateFive())) {
            } else if (isAttacking() == false) {
                Actor nearest = null;

                // Squared distance, so the default reach is 120 units, or 200 units (40000) in
                // large areas.
                int nearestDistance = 14400;         // 120 * 120

                if (GameState.isLargeArea()) {
                    nearestDistance = 40000;
                }

                Actor candidate;
                int nearestPriority = 0;

                // A current target that is still targetable and on screen is the first candidate.
                // If it cannot be reached, the default limit is added to its distance, so an
                // equally ranked reachable actor can replace it. For example, with limit 14400, an
                // unreachable target 50 units away scores 14400 + 2500 = 16900.
                if ((target != null) && (!isRemoved(target)) && target.isTargetable()) {
                    target.updateBox(3);
                    if (GameState.intersects(target.bounds, GameState.viewBounds)) {
                        nearest = target;

                        if (canReach(target)) {
                            nearestDistance =
                                GameState.distanceSq(GameState.fromFixed(posX - nearest.posX),
                                        GameState.fromFixed(posY - nearest.posY));
                        } else {
                            nearestDistance =
                                nearestDistance
                                        + GameState.distanceSq(GameState.fromFixed(posX - nearest.posX),
                                                GameState.fromFixed(posY - nearest.posY));
                        }
                        nearestPriority = nearest.getScoreForKind();
                    }
                }

                // Go find a target
                for (int t = 0; t < GameState.actorCount; t++) {
                    candidate = GameState.actors[t];
                    if (candidate.hasFlag(64) && !candidate.hasFlag(294912) &&
                            !isRemoved(candidate)) {

                        candidate.updateBox(3);
                        if (GameState.intersects(candidate.bounds, GameState.viewBounds)
                                && isPathClear(false, posX, posY, candidate.posX, candidate.posY)
                                && canReach(candidate)) {
                            int actionPriority = candidate.getScoreForKind();
                            int distance =
                                GameState.distanceSq(GameState.fromFixed(posX - candidate.posX),
                                        GameState.fromFixed(posY - candidate.posY));

                            // Higher priority wins; on equal priority the closer one wins.
                            if ((nearestPriority <= actionPriority) &&
                                ((nearestPriority == actionPriority) ?
                                    (distance <= nearestDistance) :
                                    ((candidate.kind == 21) ||
                                     (target != null) ||
                                     (distance <= (GameState.isLargeArea() ? 40000 : 14400))))) {
                                nearestDistance = distance;
                                nearest = candidate;
                                nearestPriority = actionPriority;
                            }
                        }
                    }
                }

                // This can be null when nothing qualifies, in which case only the input-mode or
                // extra actions below fill the queue.
                target = nearest;

                // Rebuild the list of actions offered against the target.
                queueCount = 0;

                int enableBits = 0;
                int attackId = 0;
                boolean listed = false;

                if (target != null) {

                    // Kinds 4 and 32 offer only action 205 (bit 5 of 0x20) when marked or when
                    // params[19] is 1, and kind 29 offers action 212 (bit 12). Other kinds leave
                    // both values 0.
                    switch (target.kind) {
                        case 1:
                        case 23:
                            // Kinds 1 and 23 read their enable mask from params[8] and their
                            // own action from params[9]. Kind 17 reads them from params[3] and
                            // params[4].
                            enableBits = target.params[8];
                            attackId = target.params[9];
                            break;
                        case 4:
                            if (target.isMarked() == true) {
                                enableBits = 0x20;
                            }
                            break;
                        case 17:
                            enableBits = target.params[3];
                            attackId = target.params[4];
                            break;
                        case 29:
                            enableBits = 0x1000;
                            break;
                        case 32:
                            if (target.params[19] == 1) {
                                enableBits = 0x20;
                            }
                            break;
                    }

                    // The target's own actions are listed when GameState has no extra actions, or
                    // for kinds 17, 1, 29, a marked kind 4, or kind 32 with params[19] set to 1.
                    // Kind 23 is listed only when there are no extra actions.
                    if ((GameState.hasExtraActions() == false) || (target.kind == 17) ||
                        (target.kind == 1) ||
                        ((target.kind == 4) && (target.isMarked() == true)) ||
                        (target.kind == 29) ||
                        ((target.kind == 32) && (target.params[19] == 1))) {

                        // Each set bit enables action 200 + bit.
                        for (int i = 0; i < 16; i++) {
                            // For example, enableBits 0x0009 sets bits 0 and 3, which queue
                            // actions 200 and 203 in that order.
                            if (GameState.bitSet(enableBits, i)) {
                                enqueueActionById(200 + i);
                            }
                        }

                        if (target != null) {

                            Unit specialAction = Unit.find(attackId, 0);

                            // Rotate the queue so that the target's own action comes first.
                            Unit[] tempQueue = new Unit[5];
                            // The queue is rotated rather than having the action moved. For
                            // example, [A, B, S, C] with S at index 2 becomes [S, C, A, B], and
                            // the queue is left as it was when S is absent. A new array replaces
                            // actionQueue, so slots past queueCount become null.
                            for (int i = 0; i < queueCount; i++) {
                                if (actionQueue[i] == specialAction) {
                                    int k;
                                    for (k = 0; k < queueCount - i; k++) {
                                        tempQueue[k] = actionQueue[i + k];
                                    }
                                    for (int j = 0; j < i; j++, k++) {
                                        tempQueue[k] = actionQueue[j];
                                    }
                                    actionQueue = tempQueue;
                                    break;
                                }
                            }
                        }
                        listed = true;
                    }
                } else if (GameState.inputMode == 1) {
                    enqueueActionById(205);
                    GameState.noiseMade = true;
                    listed = true;
                }

                // Extra actions fill the queue only when nothing else was listed, and null entries
                // are skipped.
                if (!listed && GameState.hasExtraActions()) {
                    for (int i = 0; i < GameState.extraActions.length; i++) {
                        if (GameState.extraActions[i] != null) {
                            actionQueue[queueCount++] = GameState.extraActions[i];
                        }
                    }
                }
            }
        }

        if (targetMarker != null) {
            targetMarker.updateActor(false);
        }

        // The shadow scale is divided by the height scale while airborne. It is applied to the
        // model unless flag 0x20000 is set, and the same flag stops tick from stepping the model.
        int scaler = GameState.shadowScale;

        if (GameState.isAirborne()) {
            scaler = scaler / GameState.heightScale();
        }

        if ((model != null) && ((flags & 0x20000) == 0)) {
            model.scale(scaler);
        }

        // With flag 0x200, the frame runs only the guard meter and returns early, skipping input,
        // timers, the state machine and finishUpdate. Guarding starts once animation 82 has
        // finished.
        if ((flags & 0x200) != 0) {
            if ((getAnimId() == 82) && isAnimDone() && !guarding) {
                guarding = true;
                guardMeter = 0;
            }
            if (guarding) {
                guardMeter += 4;
                if (guardMeter > 100) {
                    guardMeter = 100;
                    return;
                }
            } else {
                guardMeter -= 4;
                if (guardMeter < 0) {
                    Actor.player.guardMeter = 0;
                }
            }
            return;
        }

        if (textLabel != null) {
            textLabel.advance();
        }

        // Without that flag, animation 82 holds the update until it finishes, then sets guarding
        // and waits for the meter to reach 100 before playing animation 14.
        if (getAnimId() == 82) {
            if (isAnimDone() == false) {
                return;
            }

            if (guarding == false) {
                Actor.player.guarding = true;
            }

            if (guardMeter < 100) {
                return;
            }

            playAnimation(14, -1);
        }

        if (attackCooldown > 0) {
            attackCooldown--;
        }

        // A player that moved this frame and is not idle skips the rest, as does any open dialog
        // unless the player has flag 16384.
        if (movedThisFrame && !isIdle(this)) {
            return;
        }

        if ((GameState.dialog != null) && !hasFlag(16384)) {
            return;
        }

        if ((marker != null) && (marker.isAnimDone() == true)) {
            releaseSpawned();
        }

        if (hitTimer > 0) {
            hitTimer--;
            // Motion is reset only on the frame the timer reaches 0.
            if (hitTimer == 0) {
                resetMotion();
            }
        }

        if (blinkTimer > 0) {
            blinkTimer--;
        }

        if (shadowSprite != null) {
            shadowSprite.posX = posX;
            shadowSprite.posY = posY;

            if (shadowSprite.isAnimDone()) {
                shadowSprite = null;
            }
        }

        // Stamina recharges every 12th frame.
        if ((stamina < getMaxStamina()) && ((GameState.frameCount % 12) == 0)) {
            // For example, with a maximum of 2070 and stamina at 2000, the next recharge frame
            // gives 2090, which is clamped to 2070.
            stamina = stamina + 90;
            stamina = Math.min(stamina, getMaxStamina());
        }

        // Reset on every update, so a change made to the static speed elsewhere lasts at most
        // until the next update.
        baseSpeed = 9 * 256;

        // The overview screen skips the state machine and finishUpdate.
        if (GameState.state == GameState.OVERVIEW) {
            return;
        }

        // The label lets nested switches use break states to leave this switch and still reach
        // finishUpdate and the fight check.
        states:
        switch (state) {
            case 0:
            {
                // Health is kept in cooldown; state 0 refills it and stamina to the current
                // level's maximums, then goes idle.
                cooldown = getMaxHealth();
                stamina = getMaxStamina();
                onEvent(1);
                break;
            }

            case 1:
            {
                if (GameState.fromFixed(baseSpeed) == 0) {
                    resetMotion();
                    playAnimation(83, 1);
                    break;
                }

                // A held movement key starts walking through event 2, and the next frames move the
                // player in state 2.
                if (paused == false) {
                    playAnimation(8, 1);
                    if (GameState.isKeyDown(16350)) {
                        updateDirection(GameState.heldKeys);
                        onEvent(2);
                    }
                }

                // The primary key launches actionQueue[0]. The secondary key needs a new pressed
                // slot that differs from the previous one, and a second action in the queue.
                // Actions 201, 203 and 204 must also wait out the cooldown.
                boolean canLaunch =
                        ((target != null) || (GameState.hasExtraActions())) &&
                           (currentAction != null) &&
                           (
                               GameState.isKeyPressed(GameState.KEY_CONFIRM) ||
                               (
                                 GameState.isKeyPressed(GameState.KEY_SECOND) &&
                                 (GameState.pressedSlot != -1) &&
                                 (GameState.pressedSlot != GameState.previousSlot) &&
                                 (queueCount > 1)
                               )
                           ) &&
                           (
                               (attackCooldown <= 0) ||
                               !(
                                   (currentAction.kind == 204) ||
                                   (currentAction.kind == 201) ||
                                   (currentAction.kind == 203)
                                )
                           );

                if (canLaunch) {
                    // Confirm takes priority. If only the secondary key was pressed and
                    // actionQueue[1] is null, currentAction stays the previous action.
                    if (GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
                        currentAction = GameState.player.actionQueue[0];
                    } else if (GameState.isKeyPressed(GameState.KEY_SECOND) && (Actor.player.actionQueue[1] != null)) {
                        currentAction = GameState.player.actionQueue[1];
                    }

                    aimAt(target);

                    // With enough stamina, 201, 203 and 204 fall through to 205: attack mode 1 and
                    // event 6. Too little stamina shows string 227 and returns from updateActor,
                    // skipping the label and finishUpdate.
                    switch (currentAction.kind) {
                        case 201:
                        case 203:
                        case 204:
                            if (stamina < currentAction.getStaminaCost()) {
                                // Not enough stamina.
                                textLabel = Label.create(this, true, GameState.getString(227), 16, 3);
                                return;
                            }
                        case 205:
                            attackMode = 1;
                            onEvent(6);
                            break;
                        case 202:
                            attackMode = 0;
                            onEvent(6);
                            break;
                        case 209:
                            // A negative params[10] means the target has no lines to say.
                            if (target.params[10] >= 0) {
                                Unit.sayRandomLine(target, target.params[10], target.params[11]);
                            }
                            break;
                        case 211:
                            attackMode = 0;
                            onEvent(7);
                            break;
                        case 212:
                            attackMode = 0;
                            onEvent(7);
                            break;
                    }

                    // The launched action creates its label on the player for every launch that
                    // gets this far.
                    currentAction.createLabel(this);
                }
                break;
            }

            case 2:
                handleMove(2);
                break;

            case 3:
                handleMove(3);
                break;

            // State 4 holds the player still every frame.
            case 4:
                // Set all movement to zero
                velX = 0;
                velY = 0;
                accX = 0;
                accY = 0;
                break;

            case 5:
                GameState.needsRedraw = true;

                // Once the transition timer is 0, the player goes idle and the fade is reset. The
                // early return skips finishUpdate on that frame.
                if (GameState.transitionTimer == 0) {
                    // Set all movement to zero
                    velX = 0;
                    velY = 0;
                    accX = 0;
                    accY = 0;
                    onEvent(1);

                    GameState.resetFade();
                    if (GameState.pendingEventId >= 0) {
                        GameState.getString(GameState.pendingEventId);
                    }
                    return;
                }
                break;

            case 6:
            {
                // State 6 lasts one frame. It moves on to 7, unless action 205 with a held
                // movement key is turned into walking, which also clears the charge and the attack
                // keys.
                if (currentAction == null) {
                    onEvent(1);
                    break;
                }

                // charging is cleared as soon as neither attack key is held. Once false, it
                // stays false until event 6 sets it again.
                charging &= (addCharge(GameState.KEY_CONFIRM, 200) || addCharge(GameState.KEY_SECOND, 200));

                switch (currentAction.kind) {
                    case 201:
                    case 203:
                    case 204:
                        // This starts the 4-frame launch cooldown for the three charged actions.
                        attackCooldown = 4;
                        break;

                    case 205:
                        if ((paused == false) && GameState.isKeyDown(16350)) {
                            clearCharge();
                            updateDirection(GameState.heldKeys);
                            onEvent(2);
                            break states;
                        }
                        break;
                }
                onEvent(7);
                break;
            }

            case 7:
            {
                if (currentAction == null) {
                    onEvent(1);
                    break;
                }

                // Variant 10 actions never charge, so they always take the uncharged path below.
                charging &=
                    (currentAction.variant != 10) && (addCharge(GameState.KEY_CONFIRM, 200) ||
                        addCharge(GameState.KEY_SECOND, 200));

                // Sound 38 plays every frame this state runs for actions other than 201, 203 and
                // 204. When not charging, sound 13 is added if the sound lookup for the action
                // returns 106.
                if (charging) {
                    if ((currentAction.kind != 203) && (currentAction.kind != 204) && (currentAction.kind != 201)) {
                        GameState.playSound(38);
                    }
                } else if ((currentAction.kind != 203) && (currentAction.kind != 204) && (currentAction.kind != 201)) {
                    GameState.playSound(38);
                    if (GameState.lookupSound(
                            GameState.player.currentAction.kind,
                            GameState.player.currentAction.variant,
                            GameState.actionSet) == 106) {
                        GameState.playSound(13);
                    }
                }

                // 201, 203 and 204 that are still charging enter loop state 26; otherwise they
                // play their own sound and go on to event 8. 202 and 212 end at idle, and 211
                // activates the target before event 8.
                switch (currentAction.kind) {
                    case 201:
                        if (charging) {
                            onEvent(26);
                            break states;
                        }
                        GameState.playSound(24);
                        break;
                    case 202:
                        onEvent(1);
                        break states;
                    case 203:
                        if (charging) {
                            onEvent(26);
                            break states;
                        }
                        GameState.playSound(22);
                        break;
                    case 204:
                        if (charging) {
                            onEvent(26);
                            break states;
                        }
                        GameState.playSound(23);
                        break;
                    case 211:
                        if (target != null) {
                            target.activate();
                        }
                        break;
                    case 212:
                        if (target != null) {
                            target.updateAttachment();
                        }
                        onEvent(1);
                        break states;
                }
                onEvent(8);
                break;
            }

            case 8:
            {
                if (currentAction == null) {
                    onEvent(1);
                    break;
                }

                // The muzzle point is the screen position plus the offset of marker 0, converted
                // to fixed point before spawning.
                updateScreenPos();
                locateMarker(0);

                int muzzleX = screenX + markerOffset[0];
                int muzzleY = screenY + markerOffset[1];

                switch (currentAction.kind) {
                    case 201:
                    case 203:
                    case 204:
                    case 205:
                        // Fire the attack once per swing.
                        if (attackFired == false) {
                            attackFired = true;
                            int[] muzzlePos = Actor.toFixedPoint(muzzleX, muzzleY);

                            // In variant 10, only recruit actions and action 204 spawn anything,
                            // but stamina is drained in every case. Other variants also clear the
                            // charge and both attack keys after spawning.
                            if (currentAction.variant == 10) {
                                if (currentAction.isRecruit()) {
                                    // The shot heads toward the target when there is one;
                                    // otherwise it uses the player's own angle.
                                    int angleToTarget = (target != null) ?
                                            Actor.headingTo(muzzlePos[0], muzzlePos[1], target) : angle;
                                    currentAction.spawn(
                                            muzzlePos[0],
                                            muzzlePos[1],
                                            angleToTarget, 1,
                                            markerOffset[0], markerOffset[1]);
                                } else if (currentAction.kind == 204) {
                                    currentAction.spawn(
                                            muzzlePos[0],
                                            muzzlePos[1],
                                            (target != null) ?
                                            Actor.headingTo(muzzlePos[0], muzzlePos[1], target) : angle,
                                            1,
                                            markerOffset[0], markerOffset[1]);
                                }
                            } else {
                                currentAction.spawn(
                                    muzzlePos[0],
                                    muzzlePos[1],
                                    (target != null) ? Actor.headingTo(muzzlePos[0],
                                           muzzlePos[1], target) : angle,
                                    1,
                                    markerOffset[0], markerOffset[1]);
                                clearCharge();
                            }

                            drainStamina(currentAction.getStaminaCost());
                        }
                        // The player stays in this state until a finite animation finishes. A
                        // looping animation, where animMode is -1, ends the state at once.
                        if ((isAnimDone() == false) && (animMode != -1)) {
                            break;
                        }
                        onEvent(1);
                        break;
                    // Pickup: once isStateFive holds, the item is granted and the target is
                    // removed and forgotten. A kind 1 target grants its item only when bit 11 of
                    // params[8] is set. Until then, the player turns to the target and loops the
                    // attack animation.
                    case 211:
                        if (target != null) {
                            if (Actor.isStateFive() == true) {
                                onEvent(1);
                                if (target.kind == 1) {
                                    if (GameState.bitSet(target.params[8], 11)) {
                                        GameState.addItem(target.params[7]);
                                        GameState.lastItem = target.params[7];
                                        GameState.showItemMessage();
                                    }
                                } else if (target.kind == 17) {
                                    GameState.addItem(target.params[5]);

                                    // Items 5, 6 and 12 are granted and announced, but they do not
                                    // replace lastItem.
                                    if ((target.params[5] != 5) &&
                                        (target.params[5] != 6) &&
                                        (target.params[5] != 12)) {
                                        GameState.lastItem = target.params[5];
                                    }
                                    GameState.showItemMessage();
                                }
                                target.remove();
                                target = null;
                            } else {
                                aimAt(target);
                                playAnimation(attackFrames[attackMode], -1);
                            }
                        }
                        break;
                }
                break;
            }

            case 9:
            case 21:
                // Walks toward targetX and targetY at baseSpeed. On arrival, it stops, goes idle,
                // clears flag 0x10000 and deactivates the escape object when one exists.
                if (moveTowards(targetX, targetY, baseSpeed)) {
                    // Set all movement to zero
                    velX = 0;
                    velY = 0;
                    accX = 0;
                    accY = 0;
                    onEvent(1);

                    flags &= ~0x10000;
                    if (GameState.escape != null) {
                        GameState.escape.active = false;
                    }
                }
                break;

            case 10:
                advance(false);

                // When the animation ends, the fade is reset, motion stops and the player goes
                // idle, and only then is the optional dialog opened.
                if (isAnimDone()) {
                    GameState.resetFade();
                    accX = 0;
                    velX = 0;
                    accY = 0;
                    velY = 0;

                    onEvent(1);
                    // A negative pushBackText skips the dialog. Any open dialog is closed before the
                    // exit script is opened.
                    if (pushBackText >= 0) {
                        if (GameState.dialog != null) {
                            GameState.dialog.reset();
                            GameState.dialog = null;
                        }
                        GameState.dialog = new DialogBox();
                        GameState.dialog.show(null, GameState.dialogFrames[1], false, pushBackText, pushBackText, 0);
                    }
                }
                break;

            case 13:
                // A looping animation is switched to play once, so it can finish and lead to
                // game-over state 14.
                if (animMode == -1) {
                    setAnimation(getAnimId(), 1);
                }
                if (isAnimDone()) {
                    onEvent(14);
                }
                break;

            case 14:
                resetMotion();
                GameState.changeScreen(GameState.GAME_OVER);
                break;

            case 15:
            case 16:
                // Hit reactions keep sliding with the current velocity while a finite animation
                // runs, then stop and go idle.
                if ((animMode != -1) && (!isAnimDone())) {
                    advance(true);
                    break;
                }
                velX = 0;
                velY = 0;
                onEvent(1);
                break;

            case 17:
                // The return skips finishUpdate and the fight check. Event 0 leads back to the
                // refill in state 0.
                if ((animMode == -1) || isAnimDone()) {
                    onEvent(0);
                }
                return;

            case 19:
                // When the animation ends, the player moves to the origin, goes idle, and requests
                // a scroll and a redraw.
                if (isAnimDone()) {
                    resetMotion();

                    posX = 0;
                    posY = 0;

                    onEvent(1);
                    GameState.needsScroll = true;
                    GameState.needsRedraw = true;
                }
                break;

            case 20:
                if (isAnimDone()) {
                    onEvent(14);
                }
                break;

            case 22:
                if (isAnimDone()) {
                    onEvent(1);
                }
                break;

            case 26:
            {
                if (currentAction == null) {
                    onEvent(1);
                    break;
                }

                // Variant 10 actions do not charge and fire at once through event 8.
                if (currentAction.variant == 10) {
                    clearCharge();
                    onEvent(8);
                    break;
                }

                // When aiming at the target changes the facing, event 26 restarts the loop, and
                // that also zeroes the charge.
                if (target != null) {
                    int currentDirection = facing;

                    aimAt(target);

                    // Restart the loop when the facing changed.
                    if (currentDirection != facing) {
                        onEvent(26);
                    }
                }

                // Once the key is released, the charge decides how the attack ends.
                if (!addCharge(GameState.KEY_CONFIRM, 100) && !addCharge(GameState.KEY_SECOND, 100)) {
                    switch (currentAction.kind) {
                        case 201:
                        case 203:
                        case 204:
                            if (charge < 100) {
                                onEvent(8);
                            } else {
                                onEvent(27);
                            }

                            if (currentAction.kind == 203) {
                                GameState.playSound(22);
                            }
                            if (currentAction.kind == 204) {
                                GameState.playSound(23);
                            }
                            if (currentAction.kind == 201) {
                                GameState.playSound(24);
                            }
                            break;
                    }
                }
                break;
            }

            case 27:
            {
                if (currentAction != null) {
                    locateMarker(0);

                    int muzzleX = screenX + markerOffset[0];
                    int muzzleY = screenY + markerOffset[1];

                    switch (currentAction.kind) {
                        case 201:
                        case 203:
                        case 204:
                            // A zero attack offset means this frame has no firing point, so
                            // nothing is fired yet. The charged attack fires once.
                            if (((markerOffset[0] == 0) && (markerOffset[1] == 0)) || attackFired) {
                                break;
                            }
                            attackFired = true;
                            int[] muzzlePos = Actor.toFixedPoint(muzzleX, muzzleY);

                            currentAction.spawn(muzzlePos[0], muzzlePos[1],
                                    (target != null) ? Actor.headingTo(muzzlePos[0],
                                            muzzlePos[1], target) : angle, 1,
                                    markerOffset[0], markerOffset[1]);
                            clearCharge();
                            drainStamina(currentAction.getStaminaCost());
                            break;
                    }

                    // Until a finite animation ends, the player stays in state 27; otherwise this
                    // branch falls to the idle event below, which also handles a null
                    // currentAction.
                    if ((isAnimDone() == false) && (animMode != -1)) {
                        break;
                    }
                }
                onEvent(1);
                break;
            }

            case 29:
                // State 29 returns to idle once the animation started by event 29 has finished.
                updateSpecial();
                locateMarker(0);
                break;
        }

        // Runs after every state that does not return early, so other actors test against boxes
        // from this frame.
        finishUpdate();

        // Each frame a fight is reported adds one tick. With a pending event, the fight ends once
        // no escape object exists; otherwise it ends after more than 80 ticks.
        if (checkFightState()) {
            fightTicks++;
            if ((pendingEvent > 0) ? (GameState.escape == null) : (fightTicks > 80)) {
                resetFight();
            }
        }
    }

    /**
     * True only after at least one fight tick with a known enemy type.
     */
    public static boolean isEnemyTracked(){
        if (fightTicks > 0 && enemyType >= 0){
            return true;
        }

        return false;
    }

    /**
     * Returns every fight static to its idle value and clears the HUD. animCountA and animCountB
     * are kept, so the cycle continues across fights.
     */
    public static void resetFight() {
        enemyHealth = -1;
        enemyType = -1;

        fightTicks = 0;
        GameState.clearHud();
        fightActive = false;
        animCounted = false;
        GameState.hudData = null;
        pendingEvent = -1;
    }

    /**
     * Reads health and type from a kind 17 target once per fight, since the values stay until
     * resetFight, and counts the fight for type 19 or 20 once. Both the per-frame check and
     * drawEnemyHealth run these side effects.
     */
    private boolean checkFightState() {
        if (pendingEvent > 0) {
            return true;
        }

        boolean findEnemy = true;

        if ((target == null) || (target.kind != 17)) {
            findEnemy = false;
        }
        if (findEnemy) {

            if (enemyHealth == -1) {
                enemyHealth = target.params[16];
            }

            if (enemyType == -1) {
                enemyType = target.params[15];
            }

            if ((enemyType == 19) && animCounted == false) {
                animCountA++;
                animCounted = true;
            } else if ((enemyType == 20) && animCounted == false) {
                animCountB++;
                animCounted = true;
            }
        }

        if (fightActive && enemyHealth != -1) {
            return true;
        }
        return false;
    }

    /**
     * Maps the count for the current type to 1 through 4, with multiples of 4 giving 4 instead of
     * 0. Any type other than 19 uses animCountB. For example, animCountA of 6 gives 2 and 8 gives
     * 4.
     */
    public static int getCycleFrame() {
        if (enemyType == 19) {
            if (animCountA % 4 == 0) {
                return 4;
            }
            return animCountA % 4;
        } else {
            if (animCountB % 4 == 0) {
                return 4;
            }
            return animCountB % 4;
        }
    }

    /**
     * Per-event setup, mostly the animation to play and whether it loops (-1) or plays once (1).
     * Events without a case here, such as 0 and 4, change nothing in this method.
     */
    public final void handleEvent(int event) {

        switch (event) {

            case 1:
                playAnimation(16, -1);
                // Going idle forgets the step direction, so stepInDirection does nothing until
                // pressSlot is set again.
                pressSlot = -1;
                break;

            case 2:
                playAnimation(0, -1);
                break;

            case 3:
                playAnimation(0, -1);
                break;

            case 5:
                playAnimation(0, -1);
                break;

            case 6:
                // State 6 keeps charging true only while an attack key stays held.
                charging = true;
                break;

            case 7:
                break;

            case 8:
                // Clears attackFired so state 8 fires once. An odd params[6] on a standard attack
                // is lowered back to even, undoing the +1 that render applies while the charge
                // meter shows.
                attackFired = false;
                // Keep parameter 6 even for the standard attacks.
                if (((currentAction.kind == 204) || (currentAction.kind == 205) || (currentAction.kind == 203) ||
                    (currentAction.kind == 201)) && (currentAction.getParam(6) % 2 != 0)) {
                    currentAction.setParam(6, currentAction.getParam(6) - 1);
                }
                playAnimation(attackFrames[attackMode], 1);
                break;

            case 9:
            case 21:
                playAnimation(0, -1);
                break;

            case 10:
                playAnimation(0, 1);
                break;

            case 11:
                playAnimation(61, -1);
                break;

            case 12:
                playAnimation(41, 1);
                break;

            case 13:
                playAnimation(33, 1);
                break;

            case 14:
                playAnimation(41, 1);
                break;

            case 15:
                playAnimation(25, 1);
                break;

            case 16:
                playAnimation(25, 1);
                break;

            case 26:
                // Each entry into the loop starts the charge from zero, including the restart when
                // facing changes.
                charge = 0;
                playAnimation(61, -1);
                break;

            case 27:
                attackFired = false;
                playAnimation(53, 1);
                break;

            case 28:
                attackFired = false;
                playAnimation(53, 1);
                break;

            case 29:
                // Shows string 297 above the player and plays animation 24 once; state 29 waits
                // for it to finish.
                textLabel = Label.create(this, true, GameState.getString(297), 16, 3);
                setAnimation(24, 1);
                break;
        }
    }

    /*
     * Turns the player from the held keys.
     */
    private void updateDirection(int heldKeys) {
        // Stored for handleMove, which reads this copy rather than asking GameState again.
        keyState = heldKeys;

        // Vertical keys are checked first and horizontal keys override them. Diagonal keys, or a
        // combination of both, then take precedence over either.
        if (GameState.isKeyDown(1028)) {
            facing = 2;
        } else if (GameState.isKeyDown(2304)) {
            facing = 6;
        }

        if (GameState.isKeyDown(4112)) {
            facing = 4;
        } else if (GameState.isKeyDown(8256)) {
            facing = 0;
        }

        // Diagonals
        if (GameState.isKeyDown(2) || (GameState.isKeyDown(1028) && GameState.isKeyDown(4112))) {
            facing = 3;
        } else if (GameState.isKeyDown(8) || (GameState.isKeyDown(1028) && GameState.isKeyDown(8256))) {
            facing = 1;
        } else if (GameState.isKeyDown(128) || (GameState.isKeyDown(2304) && GameState.isKeyDown(4112))) {
            facing = 5;
        } else if (GameState.isKeyDown(512) || (GameState.isKeyDown(2304) && GameState.isKeyDown(8256))) {
            facing = 7;
        }
    }

    /*
     * Moves the player while a movement key is held, otherwise returns to state 1.
     */
    private void handleMove(int currentState) {
        // Needs a held movement key and a non-zero baseSpeed. State 2 uses baseSpeed and state 3 a
        // fixed 1280, and guarding cuts either to 70 percent. For example, 2304 becomes 2304 * 7 /
        // 10 = 1612. A frozen game replaces the speed with (Motion.speed >> 1) * 3.
        if (GameState.isKeyDown(16350) && (baseSpeed != 0)) {
            updateDirection(GameState.heldKeys);
            GameState.needsScroll = true;

            switch (currentState) {
                case 2:
                case 3:
                {
                    int speed = 1280;
                    if (currentState == 2) {
                        speed = baseSpeed;
                    }
                    if (guarding) {
                        speed = speed * 7 / 10;
                    }
                    if (GameState.frozen) {
                        speed = (Motion.speed >> 1) * 3;
                    }
                    if (GameState.fromFixed(speed) == 0) {
                        onEvent(1);
                        return;
                    }

                    // The first matching mask sets the sign on each axis, and keys on neither side
                    // give 0.
                    if ((keyState & 0x1092) != 0) {
                        velX = -speed;
                    } else if ((keyState & 0x2248) != 0) {
                        velX = speed;
                    } else {
                        velX = 0;
                    }

                    if ((keyState & 0x40e) != 0) {
                        velY = -speed;
                    } else if ((keyState & 0xb80) != 0) {
                        velY = speed;
                    } else {
                        velY = 0;
                    }

                    // Scale diagonal movement.
                    if ((velX != 0) && (velY != 0)) {
                        // Both axes become (v >> 8) * sin(32), and the low 8 bits of each are
                        // dropped before scaling.
                        velX = (velX >> 8) * GameState.sin(32);
                        velY = (velY >> 8) * GameState.sin(32);
                    }

                    // While frozen, velocity is set but the player does not move; the walk
                    // animation still plays.
                    if (!GameState.frozen) {
                        advance(true);
                        setBlink(hitTimer > 0);
                    }
                    playAnimation(0, -1);
                    break;
                }
            }
            return;
        }

        // Set all movement to zero
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        onEvent(1);
    }

    /*
     * Moves the player one step in the pressed direction and restores the velocity afterwards.
     */
    public final void stepInDirection() {
        // A single straight step of 8 * 64 units. The current velocity is saved and restored, so
        // the step does not alter ongoing motion, and tryMove runs before the position changes.
        int oldVx = velX;
        int oldVy = velY;
        resetMotion();

        switch (pressSlot) {
            case 0:
                velX = 8 * 64;
                break;
            case 2:
                velY = -8 * 64;
                break;
            case 4:
                velX = -8 * 64;
                break;
            case 6:
                velY = 8 * 64;
                break;
        }

        if (pressSlot != -1) {
            tryMove();
            posX += velX;
            posY += velY;
        }
        velX = oldVx;
        velY = oldVy;
    }

    public final void render(Graphics g) {

        if (textLabel != null) {
            textLabel.draw();
        }
        // Effects are handed to GameState's list only during play.
        if ((effect != null) && (GameState.state == GameState.PLAY)) {
            GameState.effects[GameState.effectCount++] = effect;
        }

        // Blink due to injury.
        if ((GameState.noBlink == false) && (hitTimer > 0) && ((hitTimer % 2) == 1) && (hitTimer < 25)) {
            return;
        }

        // The marker follows the player and sits 30 units above the top of the bounds box.
        if (marker != null) {
            marker.posX = posX;
            marker.posY = bounds[1] - GameState.toFixed(30);
        }

        updateScreenPos();
        // The sprite's transform is saved here and restored after drawing.
        int flipState = model.sprite.getTransform();

        // Transform 2 applies while a hit lands during an attack with hitTimer % 4 of 2 or 3, or
        // during the blink.
        if ((isAttacking() && (hitTimer > 0) && (hitTimer % 4 > 1)) ||
            ((blinkTimer > 0) && (blinkTimer % 4 > 1))) {
            model.sprite.setTransform(2);
        }
        if (GameState.state == GameState.OVERVIEW) {
            model.setPosition(screenX + 40, screenY - 5);
        } else {
            model.setPosition(screenX, screenY);
        }

        paint(g);

        // A non-negative params[3] forces a sprite frame. When params[2] is 0, frame 1 uses
        // transform 4 and any other frame uses transform 6.
        if (params[3] >= 0) {
            model.sprite.setFrame(params[3]);
            if (params[2] == 0) {
                if (params[3] == 1) {
                    model.sprite.setTransform(4);
                } else {
                    model.sprite.setTransform(6);
                }
            }
        }

        if (Actor.player.guarding) {
            model.flagBits = 1;
        }

        model.sprite.setTransform(model.flagBits);
        model.draw();
        // The frame and transform are reset after drawing, so the next draw starts from the
        // animation's own frame.
        model.sprite.setFrame(-1);
        model.sprite.setTransform(flipState);
        GameState.drawBounds(g, GameState.fromFixed(bounds[0]), GameState.fromFixed(bounds[1]),
                GameState.fromFixed(bounds[2]), GameState.fromFixed(bounds[3]));

        // Charge meter of the attack loop
        if (state == 26) {
            // The meter is drawn 60 pixels above the player, only in charge-loop state 26 and only
            // while there is charge and an action.
            int meterX = screenX;
            int meterY = screenY - 60;

            if ((charge <= 0) || (currentAction == null)) {
                return;
            }

            // Exactly 100 or 200 shows an animated full meter, animation 5 at 100 and 6 at 200,
            // cycling with frameCount.
            boolean firstFull = (charge == 100);
            boolean secondFull = (charge == 200);

            if (secondFull || firstFull) {
                // params[6] is made odd while the meter shows, and event 8 makes it even again.
                if (currentAction.getParam(6) % 2 == 0) {
                    currentAction.setParam(6, currentAction.getParam(6) + 1);
                }
                int anim = 6;
                if (firstFull) {
                    anim = 5;
                }
                GameState.sprites[12].drawFrame(g, anim,
                    GameState.frameCount % GameState.sprites[12].frames(anim),
                    meterX, meterY, 0);
                return;
            }

            if (currentAction.getParam(6) % 2 == 0) {
                currentAction.setParam(6, currentAction.getParam(6) + 1);
            }

            // Up to 100, the first bar is drawn; above 100, the second is drawn over it. The fill
            // width is charge, or charge % 100, scaled to 40 pixels; for example, a charge of 130
            // gives 30 * 40 / 100 = 12 pixels.
            boolean firstLevel = charge <= 100;
            GameState.sprites[12].drawFrame(g, 2, 0, meterX, meterY, 0);
            if (!firstLevel) {
                GameState.sprites[12].drawFrame(g, 3, 0, meterX, meterY, 0);
            }

            if (charge == 20) {
                // Sound 42 plays once, at the second step of the charge.
                GameState.playSound(42);
            }

            // Clip the bar to the current charge.
            GameState.setClip(meterX - 20, meterY - 10,
                ((firstLevel) ? charge : charge % 100) * 40 / 100,
                20
            );
            GameState.sprites[12].drawFrame(g, (firstLevel) ? 3 : 4, 0, meterX, meterY, 0);
            GameState.setClip(0, 0, 320, 240);
        }
    }

    final void drawEnemyHealth() {

        // Draws nothing unless checkFightState reports a fight, and that call can also read the
        // enemy's values from the target.
        if (!checkFightState()) {
            return;
        }
        GameState.drawHealthBar(2, 0, enemyHealth, 160, enemyType != -1, enemyType);
    }

    static void bumpTurnCounter() {
        GameState.turnCount++;
    }

    final void applyDamage(int damage, Actor attacker) {
        applyDamageWithHit(damage, attacker, false);
    }

    /**
     * Ignored in state 4 or while isBusy holds. The damage is scaled for difficulty, taken from
     * cooldown (the health value) and added to damageTaken. Zero damage still reaches the hit
     * state, but with no timer, vibration or sound.
     */
    final void applyDamageWithHit(int damage, Actor attacker, boolean critical) {

        if ((state == 4) || isBusy()) {
            return;
        }

        damage = Actor.scaleDamageForDifficulty(damage);
        resetMotion();

        cooldown -= damage;
        GameState.damageTaken += damage;

        if (cooldown > 0) {

            if (damage > 0) {
                hitTimer = 30;
                GameState.vibrate(300);
                if (isFacingRight()) {
                    GameState.playSound(16);
                } else {
                    GameState.playSound(17);
                }
            }

            // Projectile hits shorten immunity to 2 frames. Kind 11 attackers with params[5] equal
            // to 3 turn the player opposite to the attacker's heading (params[4]) and set state 16,
            // but state 15 is set right after in every case.
            if (((attacker != null) && attacker.isProjectile())
                || (isAttacking() && (state != 26))) {
                if ((attacker != null) && attacker.isProjectile()) {
                    hitTimer = 2;
                }
            } else if ((attacker != null) && (attacker.kind == 11) &&
                (attacker.params[5] == 0x3)) {
                // Turns the player to face the attacker. For example, an attacker heading of 0x40
                // gives (0x80 + 0x40) % 256 = 0xC0, the opposite heading.
                setFacingFromAngle((0x80 + attacker.params[4]) % 256);
                setAngle(facing);
                onEvent(16);
            }
            onEvent(15);
            return;
        }

        // Fatal hit. The sound depends on the facing, and a kind 11 attacker with params[5] of 3
        // starts event 13 early.
        resetMotion();

        if (isFacingRight()) {
            GameState.playSound(19);
        } else {
            GameState.playSound(20);
        }

        if ((attacker != null) && (attacker.kind == 11) &&
            (attacker.params[5] == 0x3)) {
            onEvent(13);
        }

        // A kind 23 attacker leads to state 12 and returns without calling onPlayerDeath; every
        // other attacker reaches onPlayerDeath and event 13.
        if ((attacker != null) && (attacker.kind == 23)) {
            onEvent(12);
            return;
        }

        GameState.onPlayerDeath();
        onEvent(13);
    }

    final void applyFixedDamage(int damage) {
        applyDamageWithHit(100, null, false);
    }

    /**
     * Turns to the attacker first. isBusy is checked here and again inside applyDamageWithHit.
     */
    final void tryDamage(int damage, Actor attacker) {
        if (isBusy()) {
            return;
        }
        if (attacker != null) {
            aimAt(attacker);
        }
        applyDamageWithHit(damage, null, false);
    }

    /*
     * Whether the player currently ignores hits.
     */
    final boolean isBusy() {
        // Hits are ignored during the hit timer, invincibility, a frozen game or a cutscene, and
        // in the hit, death and special states listed.
        if ((hitTimer > 0) || GameState.invincible || GameState.frozen ||
            (state == 15) ||
            (state == 16) ||
            (state == 13) ||
            (state == 14) ||
            (state == 29) ||
            (state == 30) ||
            (GameState.cutsceneTimer > 0)) {
            return true;
        } else {
            return false;
        }
    }

    final boolean isAttacking() {
        // Target selection in updateActor is skipped while this holds.
        if (state == 6 ||
                state == 7 ||
                state == 26) {
            return true;
        }
        return false;
    }

    final boolean isFelled() {
        // True once state 12, entered after a kind 23 attacker lands a fatal hit, has finished its
        // animation.
        if ((state == 12) && (isAnimDone())) {
            return true;
        }
        return false;
    }

    final boolean isDead() {
        if (state == 14) {
            return true;
        }
        return false;
    }

    final void pause() {
        // Event 1 fires only on the first pause, so repeated calls do not restart the idle
        // animation.
        if (paused == false) {
            onEvent(1);
        }
        paused = true;
    }

    final void resume() {
        paused = false;
    }

    final void spawnShadow() {
        // The shadow sits one layer below the player, and updateActor keeps it on the player until
        // its animation ends.
        shadowSprite = Actor.createPlainSprite(posX, posY, 2, -1, 25, layer - 1, -1);
    }

    final int getMaxHealth() {
        // level must stay between 0 and 20, since both tables hold 21 entries.
        return maxHpTable[level];
    }

    final int getMaxStamina() {
        return maxStaminaTable[level];
    }

    /**
     * Clamped only at the maximum, so a negative amount can take health to zero or below without
     * any death handling here.
     */
    final void addHealth(int amount) {
        cooldown += amount;
        if (cooldown > getMaxHealth()) {
            cooldown = getMaxHealth();
        }
    }

    final void addStamina(int amount) {
        stamina += amount;
        if (stamina > getMaxStamina()) {
            stamina = getMaxStamina();
        }
    }

    final void setFacing(int direction) {

        // The model's animation time is kept, so a rebuilt model continues from the same point.
        int timer = model.getTime();

        switch (direction) {
            // Directions 0 and 1 rebuild the model from sprite 0 at the screen position and set
            // params[3] to -1 or 1 for render's frame override. Other directions keep the model,
            // and animSet is refreshed in every case.
            case 0:
                params[2] = 0;
                params[3] = -1;
                model = new Model(GameState.sprites[0], screenX, screenY);
                model.setTime(timer, -1);
                break;
            case 1:
                params[2] = 0;
                params[3] = 1;
                model = new Model(GameState.sprites[0], screenX, screenY);
                model.setTime(timer, -1);
                break;
            default:
                break;
        }
        animSet = Actor.animSetFor(params[2]);
    }

    private boolean isFacingRight() {
        if (params[2] == 0) {
            return true;
        }
        return false;
    }

    /**
     * A negative charge is clamped to 0 first. The return value says whether the key is held,
     * which is what keeps the charge states going.
     */
    private boolean addCharge(int key, int ceiling) {
        if (charge < 0) {
            charge = 0;
        }

        if (GameState.isKeyDown(key)) {
            charge += 10;

            if (charge >= ceiling) {
                charge = ceiling;
            }
            return true;
        }
        return false;
    }

    /**
     * Both attack keys are cleared as well, so a key still held does not start a new charge or
     * launch.
     */
    public final void clearCharge() {
        charge = 0;
        GameState.clearKey(GameState.KEY_CONFIRM);
        GameState.clearKey(GameState.KEY_SECOND);
    }

    /**
     * Invincibility makes attacks free, and the result never drops below 0.
     */
    private void drainStamina(int amount) {

        if (GameState.invincible) {
            return;
        }
        this.stamina -= amount;

        if (this.stamina < 0) {
            this.stamina = 0;
        }
    }

    final void updateFacing() {
        // Facing comes from the angle. With params[2] at 0, params[3] picks direction 0 or 1;
        // otherwise setFacing(2) only refreshes animSet.
        super.setFacingFromAngle(angle);

        if (params[2] == 0) {
            if (params[3] == -1) {
                setFacing(0);
                return;
            }
            setFacing(1);
            return;
        }
        setFacing(2);
    }

    /*
     * Steps the player's own animation; other actors step theirs in updateActor.
     */
    private void tick() {
        // Only the model is stepped here, and flag 0x20000 stops it, as it also stops the scaling
        // in updateActor.
        syncAnimFlag();
        if ((model != null) && ((flags & 0x20000) == 0)) {
            model.advance(GameState.frameTime);
        }
    }

    /*
     * Moves by the current velocity, sliding along walls and stopping at solid actors.
     */
    private void advance(boolean allowSidestep) {
        // Box 0 is refreshed before moving, so the wall and actor tests use the current position.
        updateBox(0);
        tryMoveBoth(allowSidestep);
        moveTowardTarget(false);
        move();
    }

    /*
     * Refreshes the boxes that the other actors test against the player.
     */
    private void finishUpdate() {
        // All four boxes and the screen position are refreshed at the end of each update.
        for (int box = 0; box < 4; box++) {
            updateBox(box);
        }
        updateScreenPos();
    }

    private void setBlink(boolean on) {
        // A running blink is not restarted, so the blink keeps a steady 4-frame cycle while
        // hitTimer is positive.
        if (on && (blinkTimer <= 0)) {
            blinkTimer = 4;
        }
    }

    private boolean canReach(Actor other) {
        // Uses the stricter path test (true), while candidate scanning also calls it with false.
        return isPathClear(true, posX, posY, other.posX, other.posY);
    }

    private void updateSpecial() {
        if (isAnimDone()) {
            onEvent(1);
        }
    }
}
