class Actor implements Drawable {

    int state = 0;
    static Player player;
    Actor carrier;
    Actor leftNeighbour;
    Actor target;
    private Actor owner;
    static Actor focus;
    static Actor anchor2;
    private Position anchor;
    static boolean enabled = true;
    int kind;
    int posX;
    int posY;
    private int startX;
    private int startY;
    private int curFrame;
    int velX;
    int velY;
    int frame;
    int accY;
    int screenX;
    int screenY;
    int facing = 0;
    int angle = 0;
    int flags;
    int[] params;
    int[] bounds = null;
    int[] hitBox = null;
    int[] boundsLast = null;
    int[] attackBox = null;
    static int[][][][] frameTables;
    int[][][] hitBoxes;
    int[] knockbackVec = null;
    int layer;
    Model renderer;
    int spriteId = -1;
    boolean dirty = false;
    Indicator effect;
    DialogBox ai;
    Unit behavior;
    public int targetIndex = -1;
    int cooldown = 0;
    private int[] history;
    private int pendingAction;
    int actionState = -1;
    private int actionArg = -1;
    private int lastCommand = -1;
    private int pathY = -1;
    private static int[] directionTable = {1, 2, 3};
    private Position pathCache;
    private int[] pathBuffer;

    // Per-frame update, dispatched on the actor kind.
    void updateActor(boolean solidOnly)
    {
        // syncAnimFlag runs first, before the ai dialog is updated or any early return is taken.
        syncAnimFlag();
        if(ai != null)
        {
            ai.update();
            if(!ai.isShown())
            {
                ai = null;
            } else
            if(GameState.mode == 14 && hasFlag(16))
            {
                // In mode 14 with flag 16, the dialog is pushed onto the action stack once each
                // frame while it stays shown.
                GameState.actionStack[GameState.actionStackSize++] = ai;
                updateScreenPos();
            }
        }
        // Slow motion divides the frame time with integer division. A frameTime of 50 with a
        // factor of 3 advances the animation by 16, and the remainder is lost every frame.
        int elapsed = GameState.frameTime;
        if(GameState.isSlowMotion())
            elapsed /= GameState.slowFactor();
        // The renderer advances before the 0x200, solidOnly and dialog early returns. Animation
        // therefore keeps playing while the logic below is skipped. Flag 0x20000 is the only thing
        // here that freezes it.
        if(renderer != null && (flags & 0x20000) == 0)
            renderer.advance(elapsed);
        if((flags & 0x200) != 0)
            return;
        if(solidOnly && !isSolid())
            return;
        if(GameState.dialog != null && !hasFlag(16384))
            return;
        // A linked spawn is released as soon as its animation ends, before any kind logic runs.
        if(leftNeighbour != null && leftNeighbour.isAnimDone())
            releaseSpawned();
// The dispatch label lets a nested state exit the whole kind switch. A plain break inside an inner
// state switch only leaves that inner switch and falls into the shared tail after it, such as
// move() for kinds 1 and 23 or the finish block for kind 4. Changing one form to the other changes
// which follow-up steps run that frame.
dispatch:
        switch(kind)
        {
        // Kind -1 replaces all flags with 32768.
        case -1:
            flags = 32768;
            break;

        case 1:
        {
            int anim = getFrame();
            if(params[0] == 18 && anim >= 20 && anim < 28)
            {
                if(actionState == -1)
                    setAnimation(anim, 1);
                if(!isAnimDone())
                    return;
                playAnimation(0, -1);
            }
            // While an effect runs, the state machine and move() are skipped entirely.
            if(effect != null)
            {
                effect.update();
                if(effect.isFinished())
                    effect = null;
                if(carrier != null)
                    updateTarget();
                break;
            }
            switch(state)
            {
            case 0:
            {
                // A positive params[5] starts an effect first. A params[6] naming an actor of kind
                // 102 attaches this actor as carried in state 2. Only with neither does flag 4 get
                // cleared.
                if(params[5] > 0)
                {
                    effect = new Indicator();
                    int effectId = Indicator.lookup(params[5]);
                    effect.start(effectId, null);
                    effect.begin();
                    onEvent(1);
                    break dispatch;
                }
                Actor link;
                if(params[6] > 0 && (link = GameState.findActor(params[6])) != null && link.kind == 102)
                {
                    carrier = link;
                    onEvent(2);
                    break dispatch;
                }
                onEvent(1);
                flags &= ~4;
                break;
            }

            case 2:
                if(carrier != null)
                {
                    updateTarget();
                    break;
                }
                onEvent(1);
                playAnimation(8, -1);
                break;

            // While the actor still overlaps its target, flag 0x40 stays cleared. On separation,
            // the layer is restored from params[3], the flag is set again, and the target is
            // dropped.
            case 3:
                flags &= ~0x40;
                if(target != null && GameState.rectsOverlap(bounds, target.bounds))
                    break;
                layer = params[3];
                flags |= 0x40;
                onEvent(1);
                target = null;
                break dispatch;

            default:
                break;
            }
            // move() runs only for states that used a plain break.
            move();
            return;
        }

        case 3:
            switch(params[7])
            {
            case 0:
                if(GameState.rectsOverlap(player.hitBox, bounds))
                {
                    if(((Actor) player).isState(17))
                    {
                        addFlags(16);
                        break dispatch;
                    }
                    addFlags(16);
                    removeFlags(16);
                    params[3] = 1;
                    // Only frames 25 and 72 attach this actor to the player and play out before
                    // removal.
                    if(getFrame() != 25 && getFrame() != 72)
                        break;
                    posX = player.posX;
                    // Positions are 8-bit fixed point, so 5632 is 22 whole units above the player.
                    // Line 1194 converts the same way back with >> 8.
                    posY = player.posY - 5632;
                    if(actionState != 1)
                        setAnimation(getFrame(), 1);
                    if(isAnimDone())
                    {
                        remove();
                        break dispatch;
                    }
                    break;
                }
                // params[3] == 1 records that the player touched this actor. After the player
                // leaves, params[4] == 1 removes the actor, and any other value sets flag 16.
                if(params[3] == 1)
                {
                    if(params[4] == 1)
                    {
                        remove();
                        break dispatch;
                    }
                    addFlags(16);
                    break dispatch;
                }
                break;

            case 1:
                if(GameState.rectsOverlap(player.hitBox, bounds))
                {
                    // Flag 0x10 follows the player's leftNeighbour only while 0x20 is clear.
                    if((flags & 0x20) == 0)
                    {
                        if(player.leftNeighbour != null && (player.leftNeighbour.flags & 0x10) == 0)
                            flags |= 0x10;
                        else
                            flags &= ~0x10;
                    }
                    params[3] = 1;
                    break dispatch;
                }
                if(params[3] == 1 && params[4] == 1)
                {
                    remove();
                    break dispatch;
                }
                break;

            case 2:
                break dispatch;

            case 3:
                if(GameState.isInside(bounds, GameState.zoneBounds))
                    remove();
                break;

            case 4:
                if(GameState.rectsOverlap(player.hitBox, bounds) && ((Actor) player).owner != null && ((Actor) player).owner.kind == 17)
                {
                    removeFlags(16);
                    break dispatch;
                }
                addFlags(16);
                break dispatch;

            default:
                break;
            }
            return;

        case 4:
        {
            if(params[0] == 17 && params[1] == 2)
            {
                if(target != null)
                {
                    computeMoveTotals(0);
                    // knockbackVec is in whole units, so it is shifted into position units. The
                    // carried actor is placed one layer below the carrier.
                    target.posX = posX + (knockbackVec[0] << 8);
                    target.posY = posY + (knockbackVec[1] << 8);
                    target.layer = layer - 1;
                }
                switch(state)
                {
                case 0:
                    anchor = GameState.findWaypoint(params[17]);
                    target = GameState.findActor(params[16]);
                    initLink();
                    onEvent(1);
                    addFlags(65536);
                    break;

                case 1:
                    updateCarry();
                    if(anchor != null)
                    {
                        faceTo(anchor.x, anchor.y);
                        target.facing = facing;
                        target.playAnimation(1, -1);
                        playAnimation(9, -1);
                        if(target != null)
                        {
                            target.resetMotion();
                            target.addFlags(4);
                            target.removeFlags(16);
                        }
                        onEvent(2);
                        break;
                    }
                    break dispatch;

                case 2:
                    updateCarry();
                    break;

                case 3:
                {
                    onEvent(4);
                    int scriptId;
                    // lookup returns a negative id when nothing matches, and then no script is
                    // started.
                    if((scriptId = Indicator.lookup(params[4])) >= 0)
                    {
                        GameState.currentScript = null;
                        GameState.currentScript = new Indicator();
                        GameState.currentScript.start(scriptId, null);
                        GameState.currentScript.begin();
                    }
                    break dispatch;
                }

                default:
                    break dispatch;
                }
            } else
            {
                if(effect != null)
                {
                    effect.update();
                    if(effect.isFinished())
                    {
                        releaseSpawned();
                        effect = null;
                    }
                    break;
                }
                // Once the cooldown reaches zero, the actor is forced into state 9, which removes
                // it when its animation ends.
                if(cooldown <= 0 && state != 9)
                    onEvent(9);
                // Sprite 5002 never continues an attack here.
                if(spriteId != 5002 && cooldown > 0 && state == 8)
                {
                    spawnEffect(68, posX, posY);
                    continueAttack();
                } else
                if(leftNeighbour != null && leftNeighbour.actionState == -1)
                {
                    clearLinked();
                }
                // params[9] counts down by one per frame and stops at zero. States 13 and 21 read
                // it as a wait.
                if(params[9] > 0)
                    params[9]--;
                int anim = getFrame();
                boolean waitDone = false;
                // In state 2, params[10] is a frame timer. Once it runs out, waitDone lets the
                // state cut short the one-shot animations held below.
                if(state == 2)
                {
                    params[10]--;
                    waitDone = params[10] <= 0;
                }
                // Animations 64 to 71 and 73 to 80 play once. Until they finish, the actor is held
                // here and the state machine does not run. A queued pendingAction starts when the
                // animation ends.
                if(anim >= 64 && anim < 72 || anim >= 73 && anim < 81 || anim >= 73 && anim < 81
                        || anim >= 64 && anim < 72)
                {
                    if(!waitDone && !isAnimDone())
                    {
                        if(actionState == -1)
                            setAnimation(anim, 1);
                        break;
                    }
                    if(pendingAction >= 0)
                        setAnimation(pendingAction, 1);
                }
                // victim is the player throughout this method.
                Actor victim = player;
                switch(state)
                {
                case 0:
                    anchor = GameState.findWaypoint(params[17]);
                    if(params[4] > 0)
                    {
                        effect = new Indicator();
                        int effectId = Indicator.lookup(params[4]);
                        effect.start(effectId, null);
                        effect.begin();
                    }
                    velX = 0;
                    velY = 0;
                    if(spriteId == 5002)
                    {
                        if(!GameState.isInside(bounds, GameState.zoneBounds))
                        {
                            playAnimation(8, -1);
                            onEvent(14);
                            break dispatch;
                        }
                        onEvent(1);
                        break dispatch;
                    }
                    if(isElite())
                    {
                        playAnimation(48, -1);
                        onEvent(1);
                        break dispatch;
                    }
                    playAnimation(0, -1);
                    onEvent(1);
                    break dispatch;

                case 1:
                    if(isAnimDone())
                        playAnimation(0, -1);
                    if(actionState == -1)
                    {
                        if(isBusy())
                        {
                            onEvent(28);
                            break dispatch;
                        }
                        if(anchor != null)
                        {
                            faceTo(anchor.x, anchor.y);
                            if(isElite())
                                playAnimation(56, -1);
                            else
                                playAnimation(8, -1);
                            onEvent(21);
                            break dispatch;
                        }
                        if(GameState.distanceBetween(this, victim) > 200 && victim == player
                                || !hasLineOfSight(false, posX, posY, victim.posX, victim.posY))
                            return;
                        engage(victim);
                        break dispatch;
                    }
                    return;

                case 2:
                {
                    aimAt(victim);
                    if(isElite())
                        playAnimation(56, -1);
                    else
                        playAnimation(8, -1);
                    int dist = GameState.distanceBetween(this, victim);
                    // params[11] is the distance the actor tries to keep from the victim. The
                    // actor closes in at a lower speed when elite, and only while the params[10]
                    // timer lasts.
                    if(dist > params[11] && params[10] > 0)
                    {
                        moveToward(victim, isElite() ? 256 : 512);
                    } else
                    if(params[10] <= 0)
                    {
                        // The charge needs bit 1 of params[6]. It freezes the victim's current
                        // position in params[13] and params[14] as the charge target, and gives
                        // state 3 ten frames to reach it.
                        if(hasBit(params[6], 1))
                        {
                            playAnimation(8, 1);
                            params[10] = 10;
                            params[13] = victim.posX;
                            params[14] = victim.posY;
                            onEvent(3);
                        }
                    } else
                    if(GameState.absAngle(dist - params[11]) <= 5)
                    {
                        // keep distance: strafe sideways around the victim
                        int speed = isElite() ? 256 : 512;
                        int heading = GameState.angleTo(victim.posX - posX, victim.posY - posY);
                        // The strafe side is chosen at random, but only on frames where params[10]
                        // is a multiple of 10. Between those frames the side stays the same.
                        if(params[10] % 10 == 0)
                            params[12] = GameState.randomInt() > 0 ? GameState.strafeAngle : -GameState.strafeAngle;
                        int strafe = heading + params[12];
                        // Velocity is the table value times speed, shifted right by 8. A table
                        // value of 128 at speed 512 gives 256.
                        velX = GameState.cos(strafe) * speed >> 8;
                        velY = GameState.sin(strafe) * speed >> 8;
                    } else
                    {
                        // too close: back away from the victim
                        int speed = isElite() ? 256 : 512;
                        int heading = GameState.angleTo(posX - victim.posX, posY - victim.posY);
                        velX = GameState.cos(heading) * speed >> 8;
                        velY = GameState.sin(heading) * speed >> 8;
                    }
                    // updateBox, applyMotion, resolveCollision and move run in this order in every
                    // moving state, so collision is resolved against the box for this frame's
                    // position.
                    updateBox(0);
                    applyMotion(true);
                    resolveCollision(false);
                    move();
                    break dispatch;
                }

                case 3:
                {
                    if(actionState == 1 && !renderer.isDone())
                    {
                        int currentAnim;
                        if((currentAnim = getFrame()) >= 8 && currentAnim >= 16)
                            return;
                        playAnimation(8, 1);
                        break dispatch;
                    }
                    params[10]--;
                    faceTo(params[13], params[14]);
                    playAnimation(8, -1);
                    int dist = GameState.distance(posX, posY, params[13], params[14]);
                    // The victim's last box is refreshed first so the overlap test below does not
                    // use a stale box. The charge stops within 15 units of the target, when the
                    // timer runs out, or on contact.
                    victim.updateBox(1);
                    if(dist > 15 && params[10] > 0 && !GameState.rectsOverlap(bounds, victim.boundsLast))
                    {
                        moveToPoint(params[13], params[14], 3840);
                        updateBox(0);
                        applyMotion(true);
                        resolveCollision(false);
                        move();
                        break dispatch;
                    }
                    playAnimation(16, 1);
                    GameState.playSound(25);
                    onEvent(6);
                    break dispatch;
                }

                case 6:
                    aimAt(victim);
                    if(actionState == -1)
                        setAnimation(getFrame(), 1);
                    updateBox(2);
                    if(victim == player)
                    {
                        if(GameState.rectsOverlap(attackBox, victim.boundsLast))
                            player.tryDamage(isElite() ? 400 : 300, this);
                    } else
                    {
                        victim.updateBox(1);
                    }
                    if(isAnimDone())
                    {
                        if(hasBit(params[6], 16))
                            playAnimation(16, 1);
                        else
                            playAnimation(24, 1);
                        onEvent(7);
                        break;
                    }
                    return;

                case 7:
                    break;

                case 8:
                    if(isElite())
                    {
                        updateBox(2);
                        boolean hit = false;
                        if(victim == player)
                        {
                            if(GameState.rectsOverlap(attackBox, player.hitBox))
                            {
                                player.tryDamage(isElite() ? 400 : 300, this);
                                hit = true;
                            }
                            int currentAnim = getFrame();
                            int frameIndex = getFrameIndex();
                            // The elite attack checks the box for the current frame, then up to
                            // three further boxes (indices 3 to 5). It stops at the first hit, so
                            // damage is applied at most once per frame.
                            for(int step = 1; step < 4 && !hit; step++)
                            {
                                // attackBox is created on first use and cleared in place after
                                // that.
                                if(attackBox == null)
                                    attackBox = new int[4];
                                else
                                    GameState.resetArray(attackBox);
                                computeBox(currentAnim, frameIndex, step + 2, attackBox, flags & 7);
                                if(GameState.rectsOverlap(attackBox, player.hitBox))
                                {
                                    player.tryDamage(isElite() ? 400 : 300, this);
                                    hit = true;
                                }
                            }
                        }
                    }
                    if(actionState == -1)
                        setAnimation(getFrame(), 1);
                    if(isAnimDone())
                    {
                        onEvent(1);
                        break dispatch;
                    }
                    return;

                case 9:
                    if(isAnimDone())
                    {
                        remove();
                        break dispatch;
                    }
                    return;

                case 12:
                    // State 12 is an eight-step arc from (params[10], params[11]) to (params[13],
                    // params[14]), with params[15] as the step counter. Step 8 snaps both the
                    // position and the start point to the end point. It then zeroes the arc
                    // parameters, sets flag 64 and returns to state 0.
                    params[15]++;
                    if(params[15] >= 8)
                    {
                        startX = posX = params[13];
                        startY = posY = params[14];
                        params[10] = 0;
                        params[11] = 0;
                        params[13] = 0;
                        params[14] = 0;
                        params[15] = 0;
                        addFlags(64);
                        onEvent(0);
                        break dispatch;
                    }
                    // The control point is the midpoint of start and end, lifted by 20480 (80 <<
                    // 8) so the path bows upward. The blend value is params[15] * 255 / 8, so step
                    // 4 gives 127 and step 7 gives 223.
                    GameState.interpolateCurve(GameState.toScreenX(params[10]), GameState.toScreenY(params[11]), GameState.toScreenX(params[10] + params[13] >> 1),
                            GameState.toScreenY((params[11] + params[14] >> 1) - 20480), GameState.toScreenX(params[13]),
                            GameState.toScreenY(params[14]), params[15] * 255 / 8);
                    screenX = GameState.curveX;
                    screenY = GameState.curveY;
                    restorePosition();
                    break dispatch;

                case 13:
                    // Leaving the zone cancels the params[9] wait at once.
                    if(params[9] > 0 && !GameState.isInside(bounds, GameState.zoneBounds))
                        params[9] = 0;
                    if(params[9] > 0)
                    {
                        params[9]--;
                        // The sign bit flag is cleared on every frame of this state.
                        removeFlags(Integer.MIN_VALUE);
                        break dispatch;
                    }
                    aimAt(victim);
                    playAnimation(8, -1);
                    params[10]--;
                    removeFlags(Integer.MIN_VALUE);
                    if(params[10] <= 0)
                    {
                        onEvent(0);
                        break dispatch;
                    }
                    return;

                case 14:
                    aimAt(victim);
                    moveToward(victim, 3840);
                    updateBox(0);
                    applyMotion(true);
                    resolveCollision(false);
                    move();
                    if(GameState.isInside(bounds, GameState.zoneBounds))
                    {
                        playAnimation(0, -1);
                        onEvent(1);
                        break dispatch;
                    }
                    return;

                case 15:
                    if(actionState != -1 && !isAnimDone())
                        return;
                    playAnimation(32, -1);
                    break dispatch;

                case 21:
                {
                    int dist;
                    if((dist = GameState.distanceBetween(this, victim)) > 200 && victim == player
                            || !hasLineOfSight(false, posX, posY, victim.posX, victim.posY))
                        return;
                    boolean facingVictim;
                    if(dist <= 200 && victim == player)
                    {
                        // The victim counts as in front when the angle difference is under 16 or
                        // over 240, which covers both sides of the wrap-around.
                        int diff = GameState.absAngle(GameState.angleTo(victim.posX - posX, victim.posY - posY) - angle);
                        facingVictim = diff < 16 || diff > 240;
                    } else
                    {
                        facingVictim = false;
                    }
                    boolean spotted = facingVictim || hasLineOfSight(false, posX, posY, victim.posX, victim.posY);
                    // The actor patrols only while it has not spotted the victim and the params[9]
                    // wait is over.
                    if(!spotted && params[9] <= 0)
                    {
                        // patrol along the waypoint chain
                        if(stepToward(anchor.x, anchor.y, isElite() ? 256 : 512))
                        {
                            anchor = GameState.findWaypoint(anchor.nextId);
                            if(anchor == null)
                            {
                                onEvent(1);
                                break dispatch;
                            }
                            faceTo(anchor.x, anchor.y);
                            if(isElite())
                            {
                                playAnimation(56, -1);
                                break dispatch;
                            }
                            playAnimation(8, -1);
                            break dispatch;
                        }
                        return;
                    }
                    engage(victim);
                    break dispatch;
                }

                case 27:
                    if(isAnimDone())
                    {
                        if(ai != null)
                        {
                            ai.reset();
                            ai = null;
                        }
                        params[10] = 0;
                        onEvent(2);
                        break dispatch;
                    }
                    return;

                case 28:
                    aimAt(victim);
                    playAnimation(8, 1);
                    // Within 20 units the chase ends and the wind-up of the melee attack starts.
                    if(GameState.distanceBetween(this, victim) <= 20)
                    {
                        playAnimation(16, 1);
                        onEvent(29);
                        break dispatch;
                    }
                    moveToPoint(victim.posX, victim.posY, 819);
                    updateBox(0);
                    applyMotion(true);
                    resolveCollision(true);
                    move();
                    break dispatch;

                case 29:
                    if(actionState != -1 && !isAnimDone())
                        return;
                    GameState.playSound(30);
                    playAnimation(24, 1);
                    onEvent(30);
                    break dispatch;

                case 30:
                    updateBox(2);
                    if(GameState.rectsOverlap(attackBox, player.hitBox))
                        player.hit(50, this);
                    if(actionState != -1 && !isAnimDone())
                        return;
                    playAnimation(8, -1);
                    onEvent(28);
                    break dispatch;

                case 31:
                    if(actionState != -1 && !isAnimDone())
                        return;
                    playAnimation(8, -1);
                    onEvent(28);
                    return;

                default:
                    return;
                }
                // This tail is reached only by states that use a plain break. After the one-shot
                // animation, elites loop animation 16. Non-elites with bit 16 of params[6] go back
                // to idle state 1, and the rest play 16 once before the follow-up attack state 8.
                if(actionState == -1)
                    setAnimation(getFrame(), 1);
                if(isAnimDone())
                {
                    if(isElite())
                    {
                        playAnimation(16, -1);
                    } else
                    {
                        if(hasBit(params[6], 16))
                        {
                            playAnimation(0, -1);
                            onEvent(1);
                            break;
                        }
                        playAnimation(16, 1);
                    }
                    startAttack();
                    onEvent(8);
                    break;
                }
                updateBox(2);
                if(victim == player && GameState.rectsOverlap(attackBox, victim.boundsLast))
                {
                    player.tryDamage(isElite() ? 400 : 300, this);
                    break;
                }
            }
            return;
        }

        case 5:
            updateState();
            return;

        case 6:
            // A trigger acts only while the player's cooldown is running, the player is in states
            // 2 to 5, and either rounds are left or the player is not busy. It does nothing
            // otherwise.
            if(player.cooldown > 0 && (GameState.roundCount > 0 || !player.isBusy())
                    && (((Actor) player).state == 3 || ((Actor) player).state == 2 || ((Actor) player).state == 4 || ((Actor) player).state == 5))
            {
                setAnimation(params[0], -1);
                switch(params[0])
                {
                case 0:
                    if(params[2] >= 0)
                    {
                        // The zone is built as {x1, y1, x2, y2}: params[7] and params[8] offset it
                        // from the actor, and params[9] and params[10] give its width and height.
                        // With posX 1000, params[7] -50 and params[9] 100, x runs from 950 to
                        // 1050.
                        int[] zone = new int[4];
                        zone[0] = params[7] + posX;
                        zone[1] = params[8] + posY;
                        zone[2] = params[9] + zone[0];
                        zone[3] = params[10] + zone[1];
                        if(params[11] != 1 && !GameState.rectsOverlap(zone, player.hitBox) || ((Actor) player).isState(5))
                            break;
                        if(target == null)
                            target = GameState.findActor(params[2]);
                        if(target != null)
                        {
                            if(GameState.dragPhase == 0)
                            {
                                // params[11] = 1 latches the capture. Line 779 then keeps it
                                // running even after the player has left the zone, until dragValue
                                // reaches 255 and clears the latch.
                                params[11] = 1;
                                GameState.startCapture();
                                player.onEvent(4);
                            }
                            if(GameState.dragValue == 255)
                            {
                                params[11] = 0;
                                beginAction(target);
                                GameState.nextState = 3;
                                break dispatch;
                            }
                        }
                    }
                    break;

                case 1:
                {
                    int[] zone = new int[4];
                    zone[0] = params[7] + posX;
                    zone[1] = params[8] + posY;
                    zone[2] = params[9] + zone[0];
                    zone[3] = params[10] + zone[1];
                    if(GameState.rectsOverlap(zone, player.hitBox) && !((Actor) player).isState(5) && params[4] >= 0)
                    {
                        // The spawn settings must be set before switchScreen(4) reads them, and
                        // player input is disabled first.
                        GameState.spawnKind = params[3];
                        GameState.spawnIndex = params[4];
                        GameState.spawnFlag = false;
                        GameState.spawnLayer = 2;
                        GameState.spawnDelay = 20;
                        player.inputEnabled = false;
                        GameState.setInteractive(true);
                        GameState.switchScreen(4);
                    }
                    break;
                }

                default:
                    break;
                }
                return;
            }
            break;

        case 7:
        {
            if(effect != null)
            {
                effect.update();
                if(effect.isFinished())
                    effect = null;
                break;
            }
            if(params[8] > 0)
                params[8]--;
            int anim;
            if((anim = getFrame()) >= 25 && anim < 33)
            {
                if(!isAnimDone())
                {
                    if(actionState == -1)
                        setAnimation(anim, 1);
                    break;
                }
                if(pendingAction >= 0)
                    setAnimation(pendingAction, 1);
            }
            switch(state)
            {
            case 0:
                hitBoxes = loadHitBoxes(params[0]);
                if(params[4] > 0)
                {
                    effect = new Indicator();
                    int effectId = Indicator.lookup(params[4]);
                    effect.start(effectId, null);
                    effect.begin();
                    onEvent(1);
                    break dispatch;
                }
                velX = 0;
                velY = 0;
                if(params[6] > 0)
                {
                    if(params[6] == player.spriteId)
                    {
                        target = player;
                        focus = this;
                        addFlags(4);
                    } else
                    {
                        target = GameState.findActor(params[6]);
                        anchor2 = this;
                        addFlags(4);
                    }
                } else
                {
                    new StringBuffer().append("No Link actor of this:").append(spriteId);
                }
                onEvent(1);
                break dispatch;

            case 1:
                if(((Actor) player).owner != null && !GameState.busy && ((Actor) player).owner.effect == null
                        && (((Actor) player).owner.kind == 4 || ((Actor) player).owner.kind == 32))
                {
                    playAnimation(61, 1);
                    params[7] = 5;
                    onEvent(3);
                    break dispatch;
                }
                if(target != null)
                {
                    if(focus != this && anchor2 != this || ((Actor) player).state != 5)
                    {
                        aimAt(target);
                        playAnimation(8, -1);
                        if(target.spriteId != player.spriteId && target.state == 10 || GameState.distanceBetween(this, target) <= 40)
                            break;
                        onEvent(2);
                        break dispatch;
                    }
                    posX = player.posX;
                    posY = player.posY;
                    addFlags(16);
                    onEvent(10);
                    break dispatch;
                }
                break;

            case 2:
                aimAt(target);
                playAnimation(0, -1);
                // Arrival clears the path cache and returns to state 1. stepToward still runs once
                // more this frame.
                if(GameState.distanceBetween(this, target) <= 40)
                {
                    pathCache = null;
                    onEvent(1);
                }
                stepToward(target.posX, target.posY, 2304);
                break dispatch;

            case 3:
                if(((Actor) player).owner != null && !GameState.busy && ((Actor) player).owner.effect == null)
                {
                    aimAt(((Actor) player).owner);
                    if(isAnimDone())
                        playAnimation(61, -1);
                    if(actionState == -1)
                    {
                        // The actor fires only after the params[7] countdown has gone below zero.
                        // A zero knockback vector fires nothing and leaves the countdown where it
                        // is.
                        if(params[7] < 0 && player.behavior != null)
                        {
                            playAnimation(53, 1);
                            computeMoveTotals(0);
                            if(knockbackVec[0] == 0 && knockbackVec[1] == 0)
                                break;
                            int shotX = posX + (knockbackVec[0] << 8);
                            int shotY = posY + (knockbackVec[1] << 8);
                            player.behavior.findFollower(shotX, shotY, toFixedPoint(shotX, shotY, ((Actor) player).owner), 2, knockbackVec[0], knockbackVec[1]);
                            playAnimation(8, -1);
                            // After a shot, the actor waits a random 10 to 50 frames in state 4.
                            params[7] = GameState.randomRange(10, 50);
                            onEvent(4);
                            break dispatch;
                        }
                        playAnimation(61, -1);
                        params[7]--;
                        break dispatch;
                    }
                    break;
                }
                pathCache = null;
                params[7] = 0;
                onEvent(1);
                break dispatch;

            case 4:
                params[7]--;
                if(params[7] <= 0)
                {
                    onEvent(1);
                    break dispatch;
                }
                break;

            case 5:
                if(isAnimDone())
                {
                    playAnimation(41, -1);
                    break dispatch;
                }
                break;

            case 10:
                // The focus actor waits until the player leaves state 5. The anchor2 actor waits
                // until the focus actor is in state 1 or the player is in state 2.
                if(focus == this ? !((Actor) player).isState(5) : anchor2 == this && (focus.state == 1 || ((Actor) player).isState(2)))
                {
                    removeFlags(16);
                    onEvent(2);
                }
                break;

            default:
                break;
            }
            return;
        }

        case 11:
            update();
            return;

        case 13:
            updateBox(0);
            updateBox(1);
            switch(state)
            {
            case 0:
                onEvent(1 + getFrame() % 4);
                break;

            case 1:
                if(isOccupied(boundsLast))
                {
                    onEvent(4);
                    GameState.playSound(41);
                    // Door animations come in groups of four, and getFrame() / 4 << 2 rounds down
                    // to the start of the group. Frame 9 gives 8, and +3 then selects 11. State 0
                    // picks the initial state 1 to 4 from the position within the group.
                    setAnimation((getFrame() / 4 << 2) + 3, 1);
                }
                break;

            case 2:
                if(isAnimDone())
                {
                    onEvent(1);
                    setAnimation(getFrame() / 4 << 2, 1);
                }
                break;

            case 3:
                if(!isOccupied(boundsLast))
                {
                    onEvent(2);
                    setAnimation((getFrame() / 4 << 2) + 1, 1);
                }
                break;

            case 4:
                if(isAnimDone())
                {
                    onEvent(3);
                    setAnimation((getFrame() / 4 << 2) + 2, 1);
                }
                break;

            default:
                break;
            }
            // push the player out to the nearer side
            if(GameState.rectsOverlap(player.hitBox, hitBox))
            {
                if(GameState.absAngle(player.posX - hitBox[0]) < GameState.absAngle(player.posX - boundsLast[2]))
                {
                    player.posX = hitBox[0] - (player.hitBox[2] - player.posX);
                    break;
                }
                player.posX = hitBox[2] + (player.posX - player.hitBox[0]);
            }
            return;

        case 17:
            updateStateMachine();
            return;

        case 19:
            updateOrders();
            return;

        case 22:
            updateSpawner();
            return;

        case 23:
        {
            if(effect != null)
            {
                effect.update();
                if(effect.isFinished())
                    effect = null;
            }
            switch(state)
            {
            case 0:
            {
                if(params[5] > 0)
                {
                    effect = new Indicator();
                    int effectId = Indicator.lookup(params[5]);
                    effect.start(effectId, null);
                    effect.begin();
                    onEvent(1);
                    break dispatch;
                }
                Actor link;
                if(params[6] > 0 && (link = GameState.findActor(params[6])) != null && link.kind == 102)
                {
                    carrier = link;
                    onEvent(2);
                    break dispatch;
                }
                onEvent(1);
                flags &= ~4;
                break;
            }

            case 2:
                if(carrier != null)
                {
                    updateTarget();
                    break;
                }
                onEvent(1);
                playAnimation(0, -1);
                break;

            case 3:
                flags &= ~0x40;
                if(target != null && GameState.rectsOverlap(bounds, target.bounds))
                    break;
                layer = params[3];
                flags |= 0x40;
                onEvent(1);
                target = null;
                break dispatch;

            default:
                break;
            }
            move();
            if(player != null)
            {
                updateBox(0);
                Actor toucher = null;
                int dist = GameState.distanceBetween(this, player);
                // Contact damage applies on box overlap or within 20 units, every frame the
                // condition holds.
                if(GameState.rectsOverlap(hitBox, player.hitBox) || dist <= 20)
                    toucher = this;
                if(toucher != null)
                {
                    GameState.angleTo(player.posX - toucher.posX, player.posY - toucher.posY);
                    player.tryDamage(100, this);
                }
            }
            return;
        }

        case 24:
            updateSpellState();
            return;

        case 32:
            updateAi();
            return;

        case 99:
            return;

        case 100:
            runScript();
            return;

        case 101:
            if(state == 0)
            {
                switch(params[0])
                {
                case 0:
                    GameState.currentScript = null;
                    if(params[1] > 0)
                    {
                        clearTasks();
                        // The trigger fires only when no script is running. Setting state 1 makes
                        // it fire once.
                        if(GameState.currentScript == null)
                            GameState.currentScript = new Indicator();
                        int scriptId;
                        if(!GameState.currentScript.isRunning() && (scriptId = Indicator.lookup(params[1])) >= 0)
                        {
                            GameState.currentScript.start(scriptId, null);
                            GameState.currentScript.begin();
                            state = 1;
                            break dispatch;
                        }
                    }
                    break;

                default:
                    new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(spriteId);
                    break;
                }
            }
            return;

        case 102:
            updateCarrier();
            return;

        case 103:
            if(!GameState.inputBlocked)
            {
                // The camera zone is taken over only if no zone holds it, this zone already holds
                // it, or the current holder is not locked. Leaving the zone releases only what
                // this actor holds.
                if(GameState.rectsOverlap(player.boundsLast, bounds) && (GameState.hoverActor == null || GameState.hoverActor == this || !GameState.isLocked(GameState.hoverActor)))
                {
                    GameState.hoverActor = this;
                    addFlags(4);
                    GameState.resetArray(GameState.cameraBox);
                    // posX >> 8 gives whole units. isBlockedAt below takes cells of 20 units, so
                    // posX 25600 gives unit 100, which is cell 5.
                    int tileX = player.posX >> 8;
                    int tileY = player.posY >> 8;
                    // Bits 1, 2, 4 and 8 of params[1] lock the left, top, right and bottom camera
                    // edges in that order. The right and bottom limits are pulled back by 320 and
                    // 240 so the edge stays on screen. When params[0] is 1, the player is also
                    // held 20 units inside the left, right and bottom edges and 50 units inside
                    // the top edge.
                    if((params[1] & 1) != 0)
                    {
                        GameState.cameraBox[0] = bounds[0] >> 8;
                        if(params[0] == 1 && tileX < GameState.cameraBox[0] + 20)
                            tileX = GameState.cameraBox[0] + 20;
                    }
                    if((params[1] & 2) != 0)
                    {
                        GameState.cameraBox[1] = bounds[1] >> 8;
                        if(params[0] == 1 && tileY < GameState.cameraBox[1] + 50)
                            tileY = GameState.cameraBox[1] + 50;
                    }
                    if((params[1] & 4) != 0)
                    {
                        int right = bounds[2] >> 8;
                        GameState.cameraBox[2] = right - 320;
                        if(params[0] == 1 && tileX > right - 20)
                            tileX = right - 20;
                    }
                    if((params[1] & 8) != 0)
                    {
                        int bottom = bounds[3] >> 8;
                        GameState.cameraBox[3] = bottom - 240;
                        if(params[0] == 1 && tileY > bottom - 20)
                            tileY = bottom - 20;
                    }
                    if(isBlockedAt(tileX / 20, tileY / 20))
                    {
                        player.posX = tileX << 8;
                        player.posY = tileY << 8;
                        break;
                    }
                } else
                if(GameState.hoverActor == this)
                {
                    GameState.hoverActor = null;
                    removeFlags(4);
                    GameState.resetArray(GameState.cameraBox);
                }
            }
            return;

        case 104:
            updateBox(3);
            if(GameState.rectsOverlap(player.hitBox, bounds))
            {
                switch(params[0])
                {
                // Cases 5 to 8 push the player up, down, left and right at baseSpeed with the
                // matching facing and the frame reset. params[1] is handed to the player before
                // the player enters state 10.
                case 5:
                    player.facing = 2;
                    ((Actor) player).frame = 0;
                    player.velX = 0;
                    player.velY = -Player.baseSpeed;
                    player.accY = 0;
                    break;

                case 6:
                    player.facing = 6;
                    ((Actor) player).frame = 0;
                    player.velX = 0;
                    player.velY = Player.baseSpeed;
                    player.accY = 0;
                    break;

                case 7:
                    player.facing = 4;
                    player.accY = 0;
                    player.velY = 0;
                    player.velX = -Player.baseSpeed;
                    ((Actor) player).frame = 0;
                    break;

                case 8:
                    player.facing = 0;
                    player.accY = 0;
                    player.velY = 0;
                    player.velX = Player.baseSpeed;
                    ((Actor) player).frame = 0;
                    break;

                default:
                    break;
                }
                ((Actor) player).actionArg = params[1];
                player.onEvent(10);
                break;
            }
            // When the push animation ends, the player stops and returns to state 1. A
            // non-negative params[1] then replaces any open dialog.
            if(((Actor) player).isState(10) && player.isAnimDone())
            {
                GameState.clearSelection();
                ((Actor) player).frame = 0;
                player.velX = 0;
                player.accY = 0;
                player.velY = 0;
                player.onEvent(1);
                if(params[1] >= 0)
                {
                    if(GameState.dialog != null)
                    {
                        GameState.dialog.reset();
                        GameState.dialog = null;
                    }
                    (GameState.dialog = new DialogBox()).show(null, GameState.dialogFrames[1], false, params[1], params[1], 0);
                }
            }
            return;

        case 151:
            if(((Actor) player).owner != null)
            {
                // The marker tracks the player's owner and keeps the last position in params[0]
                // and params[1]. If the owner is inactive and not of kind 11, the marker shows
                // idle frame 0.
                params[0] = ((Actor) player).owner.posX;
                params[1] = ((Actor) player).owner.posY;
                if(!((Actor) player).owner.isActive() && ((Actor) player).owner.kind != 11)
                {
                    setAnimation(0, -1);
                    posX = params[0];
                    posY = params[1];
                    break;
                }
                if(player.focusTarget != ((Actor) player).owner)
                    setAnimation(4, 1);
                else
                if(isAnimDone() && getFrame() == 4)
                    setAnimation(3, -1);
                posX = params[0];
                posY = params[1];
                break;
            }
            posX = params[0] = player.posX;
            posY = params[1] = player.posY;
            return;

        case 152:
            move();
            if(isAnimDone())
            {
                remove();
                return;
            }
            break;

        case 153:
            restorePosition();
            if(isAnimDone())
                remove();
            return;

        case 198:
            updateMarker();
            return;

        default:
            break;
        }
    }
}
