class Actor implements Renderable
// This class can be a bullet or burst or any thing that is droppable ie any thing that is dropped from the players.
// It could also be a monster. Or a character
{

    int state = 0;
    static Player player;

    Actor carrier;      // carrier could be the player or a bom or a burst
    Actor leftNeighbour;
    Actor target;       // can be a target or who I am to follow and generate ie this can be the master
    private Actor owner;
    static Actor focus;
    static Actor anchor2;
    private Position anchor;
    static boolean enabled = true;

    int kind;//Used to define the kind of unit
    int posX, posY;
    private int startX;
    private int curFrame;
    int velX, velY, frame, accY;
    int screenX, screenY;
    int facing = 0;
    int angle = 0;

    int flags;
    int params[];

    int bounds[] = null;
    int hitBox[] = null;
    int boundsLast[] = null;  // this is the last drawn bound
    int attackBox[] = null;

    static int animData[][][][];
    int knockbackVec[] = null;
    int layer;
    Model renderer;

    int spriteId = -1; //Used in animation to decide which animation to do
    boolean dirty = false;
    private int animTimer;
    private int animTick;
    Indicator effect;
    DialogBox ai;//Dialog Running
    public int targetIndex = -1;
    int cooldown = 0;
    private static int[] cycleSteps = {1, 2, 3};
    private int pathBuffer[];

    private void runScript() {
        if (state != 0)//Only in state 0
        {
            return;
        }
        // 294912 tests two flag bits together.
        if (hasFlag(294912) == true) {
            return;
        }
        if (GameState.paused == true ||
            ((Actor) player).isState(10) == true ||
            ((Actor) player).isState(4) == true ||
            ((Actor) player).isState(5) == true) {
            // Blocking Players Interests
            return;
        }

        Actor u1[] = new Actor[3];
        Actor u2[] = new Actor[3];
        boolean proceed = false;
        boolean no_check = false;

        if (params[0] == 9) {
            no_check = true;
        }
        // params[3..5] name the u1 units and params[6..8] the u2 units, paired by index; a
        // negative id leaves that slot null. Script 9 skips the lookups entirely.
        for (int i = 0; no_check == false && i < 3; i++) {
            if (params[i + 3] >= 0) {
                u1[i] = GameState.findActor(params[i + 3]);
            }
            if (params[i + 6] >= 0) {
                u2[i] = GameState.findActor(params[i + 6]);
            }
            if (u1[i] != null || u2[i] != null) {
                proceed = true;
            }
        }
        // Scripts 6, 9, 12, 14, 18 and 21 still run when no unit id resolves; every other script
        // stops here if all six lookups found nothing.
        if (proceed == false && params[0] != 6 && params[0] != 9 && params[0] != 12 && params[0] != 18 && params[0] != 14 && params[0] != 21) {
            return;
        }

        switch (params[0]) {

            case 0://Unfreeze 2 when 1 is frozen
            {
                for (int i = 0; i < 3; i++) {
                    if (u1[i] != null) {
                        if (u1[i].isFrozen() == true) {
                            if (u2[i] != null) {
                                u2[i].unfreeze();
                            }
                        }
                    }
                }
            }
            break;

            case 1://Freeze 2 when 1 is frozen
            {
                for (int i = 0; i < 3; i++) {
                    if (u1[i] != null) {
                        if (u1[i].isFrozen() == true) {
                            if (u2[i] != null) {
                                u2[i].freeze();
                            }
                        }
                    }
                }
            }
            break;

            case 2://Unfreeze 2 only if complete 1 is satisfied
            {
                //If No Unit1 Unfreeze  else try to complete 1
                for (int i = 0; i < 3; i++) {
                    if (u1[i] == null) {
                        if (u2[i] != null) {
                            u2[i].unfreeze();
                        }
                    } else {
                        if (isIdle(u1[i]) == true) {
                            if (u2[i] != null) {
                                u2[i].unfreeze();
                            }
                        }
                    }
                }
            }
            break;

            case 3://Freeze all except ones completed
            {
                for (int i = 0; i < 3; i++) {
                    if (isIdle(u1[i]) == true) {
                        if (u2[i] != null) {
                            u2[i].freeze();
                            // A frozen kind-3 unit also has flag 8 swapped for flag 16.
                            if (u2[i].kind == 3) {
                                u2[i].removeFlags(8);
                                u2[i].addFlags(16);
                            }
                        }
                    }
                }
            }
            break;

            case 4://Unfreeze all on entry
            {
                if (GameState.intersects(bounds, player.hitBox) == true) {
                    for (int i = 0; i < 3; i++) {
                        if (u2[i] != null) {
                            u2[i].unfreeze();
                        }
                    }
                    // Entry scripts fire once: state 1 makes every later call return at the top.
                    state = 1;
                    return;
                }
            }
            break;

            case 5://Freeze all on entry
            {
                if (GameState.intersects(bounds, player.hitBox) == true) {
                    for (int i = 0; i < 3; i++) {
                        if (u2[i] != null) {
                            u2[i].freeze();
                        }
                    }
                    state = 1;
                    return;
                }
            }
            break;
            case 7://All units in u1 must be done before u2 is released
            {
                boolean flag = true;
                for (int i = 0; i < 3; i++) {
                    if (u1[i] == null) {
                        continue;
                    }
                    if (isIdle(u1[i]) == false) {
                        flag = false;
                        break;
                    }
                }
                if (flag == true) {
                    state = 1;
                    for (int i = 0; i < 3; i++) {
                        if (u2[i] == null) {
                            continue;
                        }
                        if (u2[i].kind != 102) {
                            u2[i].unfreeze();
                        } else {
                            // A kind-102 unit in u2 is never unfrozen; its params[2] story is
                            // triggered instead.
                            GameState.triggerStory(u2[i].params[2], 0);
                        }
                    }
                }
            }
            break;

            case 8://All above 1 must be complete/killed then freeze u2
            {
                boolean flag = true;
                for (int i = 0; i < 3; i++) {
                    if (u1[i] == null) {
                        continue;
                    }
                    if (isIdle(u1[i]) == false) {
                        flag = false;
                        break;
                    }
                }
                if (flag == true) {
                    state = 1;
                    for (int i = 0; i < 3; i++) {
                        if (u2[i] == null) {
                            continue;
                        }
                        u2[i].freeze();
                    }
                }
            }
            break;

            case 12://Destroy all lusliks in the area
            {
                player.pause();
                // params[9] is a countdown; the player is paused again on every tick until it
                // finishes. At zero, every non-idle monster overlapping this area is removed and
                // notice 18 is shown.
                if (params[9] <= 0) {
                    player.resume();
                    for (int i = 0; i < GameState.monsterCount; i++) {
                        Actor u = GameState.monsters[i];
                        if (isIdle(u) == false) {
                            if (GameState.intersects(u.bounds, bounds)) {
                                u.remove();
                            }
                        }
                    }
                    player.releaseSpawned();
                    state = 1;
                    GameState.showNotice(18);
                    return;
                } else {
                    params[9]--;
                    boolean has_lusliks = false;
                    for (int i = 0; i < GameState.monsterCount; i++) {
                        Actor u = GameState.monsters[i];
                        if (isIdle(u) == false) {
                            if (GameState.intersects(u.bounds, bounds)) {
                                u.removeFlags(32);
                                has_lusliks = true;
                            }
                        }
                    }
                    // Keeps waiting only while some monster is still in the area and scripts are
                    // not stopped; otherwise the player is resumed and the script ends early.
                    if (GameState.stopScripts == false && has_lusliks == true) {
                        break;
                    }
                    player.resume();
                    state = 1;
                }
            }
            return;

            case 13://Push the Stone onto the Magnetic Holes
            {// 1st Check if a box is in it if so enable it else do nothing
                Actor block = u1[0];
                if (block != null) {
                    block.updateAnimation(0);
                    if (GameState.intersects(bounds, block.hitBox) && u2[0] != null) {
                        u2[0].unfreeze();
                        state = 1;
                        return;
                    }
                } else {
                    //This means that this thing has finished its function
                    state = 1;
                    return;
                }
            }
            break;
            case 10:
                return;
            case 11:
                return;

            case 14://Monsters Killer
            {
                GameState.setAiChoice(4);
                player.layer = 100;
                // While ticks remain and scripts are not stopped, the player is held on layer 100
                // with AI choice 4. An idle player ends the script by releasing u2[1]. Running out
                // of time releases u2[0] instead.
                if (GameState.stopScripts == false && params[9] > 0) {
                    if (isIdle(player) == true) {
                        if (target != null) {
                            target.remove();
                            target = null;
                        }
                        if (u2[1] != null) {
                            u2[1].unfreeze();
                        }
                        GameState.setAiChoice(1);
                        player.layer = 20;
                        state = 1;
                        ((Actor) player).reset(false);
                        return;
                    }
                    params[9]--;
                    //Every 10 ticks the spawn interval shrinks down to 5
                    if (params[9] % 10 == 0) {
                        params[11]--;
                        if (params[11] <= 5) {
                            params[11] = 5;
                        }
                    }
                    if (params[9] % params[11] == 0) {
                        Unit.spawnNear(1);
                        return;
                    }
                    break;
                }
                if (target != null) {
                    target.remove();
                    target = null;
                }
                if (u2[0] != null) {
                    u2[0].unfreeze();
                }
                GameState.setAiChoice(1);
                player.layer = 20;
                state = 1;
                ((Actor) player).reset(false);
                return;
            }

            case 15://PickUp Story Item
            {
                if (GameState.intersects(bounds, player.hitBox) == true) {
                    if (u1[0] != null) {
                        player.stateToAnimation(8, -1);
                        u1[0].carrier.params[2] = params[9];
                        Story s = GameState.triggerStory(params[9], 0);
                        GameState.storyLines[0] = null;
                        GameState.storyLines[0] = s.text;
                        u1[0].carrier.params[1] = 2;
                    }
                    remove();
                    return;
                }
            }
            break;

            case 16://Move the target along with the running player
            {
                if (u1[0] == null) {
                    state = 1;
                    return;
                }
                if (GameState.intersects(bounds, player.hitBox) == true) {
                    u1[0].unfreeze();
                    Actor b = u1[0];
                    if (player.state == 1 || player.state == 2 || player.state == 3) {
                        b.velX = GameState.cos(player.angle) << 8 >> 8;
                        b.velY = GameState.sin(player.angle) << 8 >> 8;
                        b.updateAnimation(0);
                        if (b.moveTowardTarget(false) == false) {
                            int posX = (b.posX + b.velX), posY = (b.posY + b.velY);
                            // Positions are fixed point with 8 fractional bits, and the grid is 20
                            // pixels wide. For example, posX 10240 is pixel 40, which is column 2.
                            int bx = (posX >> 8), by = (posY >> 8);
                            bx /= 20;
                            by /= 20;
                            if (b.isBlockedAt(bx, by)) {
                                //Do a slide
                                b.velX = GameState.cos(player.angle) << 8 >> 8;
                                b.velY = GameState.sin(player.angle) << 8 >> 8;
                                b.frame = 0;
                                b.accY = 0;
                                b.velX += b.frame;
                                b.velY += b.accY;
                                b.posX += b.velX;
                                b.posY += b.velY;
                                // Breaking here skips resetVelocity, so the velocity just applied
                                // is kept.
                                break;
                            }
                        }
                        b.resetVelocity();
                    }
                    return;
                }
                u1[0].resetVelocity();
            }
            return;

            case 17://Release enemies in range
            {
                if (GameState.contains(player.posX, player.posY, bounds) == true) {
                    // params[12] records whether the player was inside last tick. Entering
                    // releases u2[0] once, and leaving releases u2[1] once.
                    if (params[12] == 0 && u2[0] != null) {
                        u2[0].state = 0;
                        u2[0].unfreeze();
                    }
                    params[12] = 1;
                    return;
                }
                if (params[12] == 1 && u2[1] != null) {
                    u2[1].state = 0;
                    u2[1].unfreeze();
                }
                params[12] = 0;
            }
            return;

            case 18://Save the player
            {
                if (GameState.contains(player.posX, player.posY, bounds) == true) {
                    state = 1;
                    GameState.completeLevel();//Level Complete
                    return;
                }
            }
            break;
            case 19://Save the burst
            {
                if (GameState.contains(player.posX, player.posY, bounds) == true) {
                    state = 1;
                    GameState.burstSaved = 1;
                    return;
                }
            }
            break;
            case 22://Release Justice
            {
                boolean complete = true;
                for (int i = 0; i < 3; i++) {
                    if (u1[i] == null) {
                        continue;
                    }
                    if (u1[i].kind == 4) {
                        // The unit counts as done once its cooldown falls to params[10] percent of
                        // its own limit. For example, limit 200 at 25 gives 50 with integer
                        // division, so a cooldown of 60 is not done yet. Kinds other than 4 and 32
                        // release their u2 partner at once.
                        if (u1[i].cooldown > (u1[i].params[5] * params[10] / 100)) {
                            complete = false;
                            continue;
                        }
                    } else if (u1[i].kind == 32) {
                        if (u1[i].cooldown > (u1[i].params[6] * params[10] / 100)) {
                            complete = false;
                            continue;
                        }
                    }
                    if (u2[i] != null) {
                        u2[i].unfreeze();
                    }
                }
                // This actor is removed only after every u1 in a kind-4 or kind-32 slot has passed
                // its threshold. Units that are already done keep re-unfreezing their partner
                // until then.
                if (complete == true) {
                    remove();
                }
            }
            break;
            default:
                break;
        }
        return;
    }

    private void resetVelocity() {
        velY = 0;
        frame = 0;
        velY = 0;
        velX = 0;
    }

    private void updateState() {
        // A running indicator effect blocks all state handling until it finishes.
        if (effect != null) {
            effect.update();
            if (effect != null) {
                if (effect.isDone() == true) {
                    effect = null;
                }
            }
            return;
        }
        switch (state) {
            case 1:
            {
                return;
            }
            case 0: {
                // anchor is looked up on every state-0 tick from params[7].
                anchor = GameState.getPosition(params[7]);
                // A positive params[2] plays an intro indicator before event 1. Script 42 goes to
                // event 4 instead, setting flag 536870912 when a sprite is assigned.
                if (params[2] > 0) {
                    effect = new Indicator();
                    int a = Indicator.indexOf(params[2]);
                    effect.start(a, null);
                    effect.play();
                    onEvent(1);
                    return;
                }
                if (params[0] == 42) {
                    if (spriteId != -1) {
                        addFlags(536870912);
                    }
                    onEvent(4);
                    return;
                }
                onEvent(1);
                return;
            }

            case 3: {
                for (int i = 0; i < 4; i++) {
                    computeMoveTotals(i);
                }
                break;
            }

            case 4:
            {
                updateAnimation(1);
                if (GameState.intersects(boundsLast, player.hitBox) == true) {
                    player.tryDamage(150, null);
                }
                if (spriteId == -1) {
                    if (isAnimDone() == true) {
                        remove();
                        return;
                    }
                }
            }
            break;
            case 5:
            {
                updateAnimation(1);
                if (GameState.intersects(boundsLast, player.hitBox) == true) {
                    player.tryDamage(150, null);
                }
                if (isAnimDone() == true)
                {
                    // Rounds the frame down to its group of three and takes the last one. For
                    // example, 7 becomes 6, which becomes 8.
                    int f = getFrame();
                    f /= 3;
                    f *= 3;
                    f += 2;
                    setAnimation(f, -1);
                    if (spriteId == -1) {
                        remove();
                        return;
                    }
                }
            }
            break;

            case 7: {
                if (isAnimDone() == true) {
                    int frameNo = getFrame();
                    // params[1] is the base animation, with params[1]+1 and params[1]+2 as the
                    // following stages. The params[3] target is unhidden and moved onto this actor
                    // when the transform starts.
                    if (frameNo == params[1] + 1)//On last frame transform on first frame
                    {
                        setAnimation(params[1] + 2, 1);
                        target = GameState.findActor(params[3]);
                        if (target != null) {
                            target.removeFlags(48);
                            target.addFlags(4);
                            //Map the target to location of this
                            target.posX = this.posX;
                            target.posY = this.posY;
                            return;
                        }
                        break;
                    }
                    // Returns to the base animation only after stage +2 ends, and only while the
                    // target has no anchor.
                    if (target != null && target.anchor != null || frameNo != params[1] + 2) {
                        break;
                    }
                    setAnimation(params[1], -1);
                    onEvent(1);
                    return;
                }
            }
            break;

            case 13: {
                if (anchor == null) {
                    remove();
                    return;
                }
                // anchor positions are fixed point; shifting by 8 gives screen pixels.
                screenX = anchor.posX >> 8;
                screenY = anchor.posY >> 8;
                snapToScreenPos();
                addFlags(16);
                if (target != null) {
                    target.posX = posX;
                    target.posY = posY;
                }
                // The target is carried only while it holds flag 32768; after that it is released
                // and event 14 follows.
                if (target != null && !target.hasFlag(32768)) {
                    break;
                }
                target = null;
                removeFlags(16);
                onEvent(14);
                return;
            }

            case 14: {
                applyMotion(0, 0, 2048, 2560);
                if (GameState.intersects(bounds, player.boundsLast)) {
                    GameState.playSound(43);
                    player.pauseFor(100);
                    onEvent(15);
                    return;
                }
                //Stay while still inside the visible area
                if (bounds[2] >= GameState.viewBounds[0] && bounds[1] <= GameState.viewBounds[3]) {
                    break;
                }
                remove();
                return;
            }

            case 15: {
                if (isAnimDone() == false && GameState.intersects(bounds, GameState.viewBounds)) {
                    break;
                }
                remove();
                return;
            }

            case 16: {
                for (int i = 0; i < 4; i++) {
                    computeMoveTotals(i);
                }
                break;
            }

            case 17: {
                if (isAnimDone() == true) {
                    setAnimation(params[1] + 2, -1);
                    onEvent(1);
                    return;
                }
            }
            break;

            case 18: {
                if (anchor != null) {
                    // Moves at 30 pixels per tick in fixed point. A missing anchor starts the
                    // attack at once.
                    if (moveTowards(anchor.posX, anchor.posY, (30 << 8)) == true) {
                        GameState.startEffect(0, 4, 6);
                        setAnimation(params[1] + 1, 1);
                        onEvent(19);
                        return;
                    }
                } else {
                    GameState.startEffect(0, 4, 6);
                    setAnimation(params[1] + 1, 1);
                    onEvent(19);
                    return;
                }
            }
            break;

            case 19: {
                // Script 5 plays the attack animation without damaging the player.
                if (params[0] != 5) {
                    updateAnimation(2);
                    if (GameState.intersects(player.hitBox, attackBox) == true)//checkCollision
                    {
                        angle = GameState.angleOf(player.posX - posX, player.posY - posY);
                        player.tryDamage(90, this);
                    }
                }
                if (isAnimDone() == true) {
                    setAnimation(params[1] + 2, -1);
                    return;
                }
            }
            break;

            case 20:
                return;

            case 21:
            {
                if (isAnimDone() == true) {
                    setAnimation(params[1] + 2, -1);
                    onEvent(1);
                }
            }
            break;
            default:
                break;
        }
    }

    public final boolean isSpecialAction(){
        if(kind==5 && params[0]==42){return true;}
        return false;
    }

    final boolean spawnAt(final int id, final int x, final int y) {
        if (id < 0) {
            return false;
        }

        // The spawned actor is created once and then reused: later calls only change its animation
        // and position.
        if (leftNeighbour == null) {


            {
                // A 16-short parameter block for a kind-3 actor; d[12] and d[15] stay 0. x and y
                // are narrowed to short here, and the full values are set on posX and posY below.
                short d[] = new short[16];
                d[0] = 3;
                d[1] = -1;
                d[2] = (short) x;
                d[3] = (short) y;
                d[4] = (short) id;
                d[5] = 64 << 8;
                d[6] = 100;//Just like monster
                d[7] = 50;
                d[8] = 50;
                d[9] = 0;
                d[10] = 0;
                d[11] = 0;
                d[13] = 0;
                d[14] = 0;
                boolean flag = false;
                Actor b = Actor.create(3, d);
                if (b != null) {
                    leftNeighbour = b;
                    leftNeighbour.params[7] = 2;
                    flag = true;
                }
                if (flag == false) {
                    return false;
                }
            }
        }
        if (leftNeighbour != null) {
            leftNeighbour.setAnimation(id, -1);
            leftNeighbour.posX = x;
            leftNeighbour.posY = y;
            return true;
        }
        return false;

    }

    final void releaseSpawned() {
        if (leftNeighbour != null) {
            leftNeighbour.remove();
            leftNeighbour = null;
        }
    }

    final void markSpawnedHidden() {
        if (leftNeighbour != null) {
            // Clears bit 0x10 and sets bits 8 and 4; markSpawnedVisible undoes exactly these three
            // bits.
            leftNeighbour.flags &= ~0x10;
            leftNeighbour.flags |= 8;
            leftNeighbour.flags |= 4;
        }
    }

    final void markSpawnedVisible() {
        if (leftNeighbour != null) {
            leftNeighbour.flags |= 0x10;
            leftNeighbour.flags &= ~8;
            leftNeighbour.flags &= ~4;
        }
    }

    private static boolean anyUnitInZone(int b[]) {
        // The player is tested first, then only units of kind 4 and 0.
        if (GameState.intersects(player.hitBox, b) == true) {
            return true;
        }
        for (int i = 0; i < GameState.unitCount; i++) {
            Actor u = GameState.units[i];
            if (u.kind == 4 || u.kind == 0) {
                u.updateAnimation(0);
                if (GameState.intersects(u.hitBox, b) == true) {
                    return true;
                }
            }
        }
        return false;

    }

    private void updateOrders() {
        if (effect != null) {
            effect.update();
            if (effect.isDone() == true) {
                effect = null;
            }
        }
        switch (params[2]) {
            case -1: {
                if (params[8] > 0) {
                    effect = new Indicator();
                    int a = Indicator.indexOf(params[8]);//This player's teleport fx
                    effect.start(a, null);
                    effect.play();
                    // -2 marks the teleport effect as started, so it is created only once.
                    params[2] = -2;
                    return;
                }
            }
            break;

            case 3:
                return;

            case 4://Follow the target
            {
                if (target == null) {
                    target = GameState.findActor(params[3]);
                }
                if (target == null) {
                    remove();
                    return;
                }
                // The follower is dropped when neither the target nor the player overlaps this
                // area.
                if (GameState.intersects(target.bounds, bounds) == false && GameState.intersects(player.bounds, bounds) == false) {
                    remove();
                    return;
                }
                boolean ok = GameState.intersects(target.bounds, GameState.viewBounds);
                int x = target.posX;
                int y = target.posY;
                if (ok == true) {
                    // params[9] is refilled to 70 while the target is visible and counts down only
                    // while the pointer is shown at the edge.
                    params[9] = 70;
                    spawnAt(59, x, y);
                    markSpawnedHidden();
                    return;
                }
                //Target is off screen: point at it from the screen edge
                facing = (GameState.angleOf(target.posX - player.posX, target.posY - player.posY) + 16) / 32;
                if (facing != 0) {
                    facing = 8 - facing;
                }

                // The off-screen pointer is clamped 20 pixels inside the horizontal edges and 60
                // pixels inside the vertical ones.
                if (target.posX < GameState.viewBounds[0]) {
                    x = GameState.viewBounds[0] + (20 << 8);
                } else if (target.posX > GameState.viewBounds[2]) {
                    x = GameState.viewBounds[2] - (20 << 8);
                }

                if (target.posY < GameState.viewBounds[1] + (60 << 8)) {
                    y = GameState.viewBounds[1] + (60 << 8);
                } else if (target.posY > GameState.viewBounds[3]) {
                    y = GameState.viewBounds[3] - (60 << 8);
                }
                spawnAt(60 + facing, x, y);
                leftNeighbour.updateScreenPos();
                markSpawnedHidden();
                params[9]--;
                if (params[9] < 0) {
                    return;
                }
            }
            break;

            case 5://Script in
                if (GameState.intersects(player.hitBox, bounds) == true) {
                    GameState.pendingScript = params[3];
                    remove();
                    return;
                }
                break;
            case 6: {
                target = GameState.findActor(params[3]);
                owner = GameState.findActor(params[4]);
                // Either actor becoming idle ends this order without damage.
                if (isIdle(target) == true || isIdle(owner) == true) {
                    remove();
                    return;
                }
                target.updateAnimation(0);
                owner.updateAnimation(0);
                if (GameState.intersects(target.hitBox, owner.hitBox) == true) {
                    // Takes a quarter of the player's maximum health, for example 100 of 400. Only
                    // one of the pair has its state reset, preferring the target.
                    player.applyDamage(player.getMaxHealth() >> 2, this);
                    if (target.kind == 4) {
                        if (target.state != 15) {
                            target.resetState();
                        }
                    } else if (owner.kind == 4 && owner.state != 15) {
                        owner.resetState();
                    }
                    remove();
                    return;
                }
            }
            break;

            case 8: {
                //AI Trigger Layer
                if (GameState.intersects(bounds, GameState.viewBounds) == true) {
                    target = GameState.findActor(params[3]);
                    remove();
                }
            }
            break;

            default:
                break;
        }
    }
}
