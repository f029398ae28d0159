class Actor implements Drawable {
    int state = 0;
    static Player player;
    Actor leftNeighbour;
    Actor target;
    private Actor owner;
    static Actor focus;
    static Actor anchor2;
    private Position anchor;
    int kind;
    int posX;
    int posY;
    private int startX;
    private int startY;
    int velX;
    int velY;
    int frame;
    int accY;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] bounds = null;
    int[] hitBox = null;
    int[] boundsLast = null;
    static int[][][][] frameTables;
    int[][][] hitBoxes;
    int[] knockbackVec = null;
    int layer;
    Model renderer;
    boolean dirty = false;
    Indicator effect;
    DialogBox ai;
    Unit controller;
    public int targetIndex = -1;
    private int actionArg = -1;
    private boolean checking = false;
    private int lastCommand = -1;
    private int pathY = -1;
    private Position pathCache;

    // Per frame of the group's renderer, the type-5 items as {id, x, y}; cached per group.
    static int[][][] getReachTable(int group) {
        if (frameTables == null) {
            // One cache slot per group, so group must lie in 0–82.
            frameTables = new int[83][][][];
        }
        if (frameTables[group] != null) {
            return frameTables[group];
        }
        Renderer source;
        int rowCount;
        // Scratch space holds up to 10 items per frame. Each frame's items go into a compact array
        // further down.
        int[][][] reach = new int[rowCount = (source = GameState.renderers[group]).frameCount()][10][3];
        int[] counts = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            int itemCount = source.itemCount(row);
            for (int item = 0; item < itemCount; item++) {
                try {
                    if (source.typeOf(source.idOf(row, item)) == 5) {
                        int id = source.idOf(row, item);
                        reach[row][counts[row]][0] = id;
                        reach[row][counts[row]][1] = source.xOf(row, item);
                        reach[row][counts[row]][2] = source.yOf(row, item);
                        counts[row]++;
                        if (counts[row] >= reach[row].length) {}
                    }
                } catch (Exception ex) {
                    // An exception stops this frame's scan but keeps the items already collected.
                    break;
                }
            }
        }
        // Frames with no type-5 items stay null, so callers must check each row.
        int[][][] result = new int[rowCount][][];
        for (int row = 0; row < rowCount; row++) {
            if (counts[row] != 0) {
                result[row] = new int[counts[row]][];
                for (int slot = 0; slot < counts[row]; slot++) {
                    result[row][slot] = reach[row][slot];
                }
            }
        }
        frameTables[group] = result;
        return result;
    }

    // Frame offset plus the first matching item's offset, mirrored by the flip bits.
    public final void computeMoveTotals(int moveId) {
        if (knockbackVec == null) {
            knockbackVec = new int[2];
        }
        // Cleared first, so an early return leaves {0, 0}.
        knockbackVec[0] = 0;
        knockbackVec[1] = 0;
        int[][][] table = this.hitBoxes;
        int frameNo = renderer.currentFrame();
        int count = 0;
        int[] found;
        if (table != null && table[frameNo] != null) {
            for (int k = 0; k < table[frameNo].length; k++) {
                if (table[frameNo][k][0] == moveId) {
                    count++;
                }
            }
            // Matching items are packed as x, y pairs. Only the first pair is used below.
            int[] packed = new int[count * 2];
            int slot = 0;
            for (int k = 0; k < table[frameNo].length; k++) {
                if (table[frameNo][k][0] == moveId) {
                    packed[slot << 1] = table[frameNo][k][1];
                    packed[(slot << 1) + 1] = table[frameNo][k][2];
                    slot++;
                }
            }
            found = packed;
        } else {
            found = null;
        }
        int[] extra = found;
        // found is null only when the table or this frame's row is missing. A row with no matching
        // id gives an empty array, so the frame offset still applies and only the item offset is
        // skipped.
        if (found == null) {
            return;
        }
        Renderer view;
        int dx = (view = renderer.view).offsetX(getFrame(), getSubFrame());
        int dy = view.offsetY(getFrame(), getSubFrame());
        int flip;
        // Flip bit 1 mirrors x and bit 2 mirrors y. For example, dx 5, item x 3 and flip 1 give
        // knockbackVec[0] = -8.
        if (((flip = view.flipOf(getFrame(), getSubFrame(), renderer.flip)) & 1) != 0) {
            knockbackVec[0] -= dx;
        } else {
            knockbackVec[0] += dx;
        }
        if ((flip & 2) != 0) {
            knockbackVec[1] -= dy;
        } else {
            knockbackVec[1] += dy;
        }
        if (extra != null && extra.length > 0) {
            if ((flip & 1) != 0) {
                knockbackVec[0] -= extra[0];
            } else {
                knockbackVec[0] += extra[0];
            }
            if ((flip & 2) != 0) {
                knockbackVec[1] -= extra[1];
                return;
            }
            knockbackVec[1] += extra[1];
        }
    }

    public final boolean tryMoveBoth(boolean allow) {
        int unused = 0;
        boolean allowFlag = allow;
        Actor self = this;
        // Tries x, then integrates x for the second check, then restores posX only. The velX
        // change made here persists.
        int savedX = this.posX;
        boolean movedFirst = self.tryAxisMove(allowFlag, false, 0);
        GameState.advanceClock();
        self.velX += self.frame / GameState.clockDivisor();
        self.posX += self.velX / GameState.clockDivisor();
        // True only when both axis checks recorded a stop.
        boolean movedSecond = self.tryAxisMove(allowFlag, false, 1);
        self.posX = savedX;
        if (movedFirst && movedSecond) {
            return true;
        }
        return false;
    }

    // After a stop on one axis, scans up to four cells either way to pick a sidestep direction.
    private boolean tryAxisMove(boolean allow, boolean checkingFlag, int axis) {
        this.checking = checkingFlag;
        if (axis == 0 && (velX != 0 || frame != 0)) {
            lastCommand = -1;
            int sum;
            if ((sum = velX + frame) != 0) {
                // Direction codes are 0 = +x, 4 = -x, 2 = -y and 6 = +y, as stepDirection applies
                // them.
                lastCommand = tryStep(posX, posY, velX, 0, frame, 0, sum > 0 ? 0 : 4);
            }
        }
        if (axis == 1 && (velY != 0 || accY != 0)) {
            pathY = -1;
            int sum;
            if ((sum = velY + accY) != 0) {
                pathY = tryStep(posX, posY, 0, velY, 0, accY, sum > 0 ? 6 : 2);
            }
        }
        // Returns false only when neither axis has a recorded stop. Both fields persist across
        // calls, and an axis with no motion keeps its old value.
        if (lastCommand == -1 && pathY == -1) {
            targetIndex = -1;
            this.checking = false;
            return false;
        }
        // A sidestep is picked only on the vertical pass, when allowed, when no sidestep is
        // pending, and when exactly one axis recorded a stop while the other axis has zero
        // velocity. lastCommand keeps its value from the horizontal pass, so both passes feed this
        // check.
        if (axis == 1 && allow && targetIndex == -1 && (lastCommand != -1 && pathY == -1 && velY == 0 || pathY != -1 && lastCommand == -1 && velX == 0)) {
            int dir = lastCommand;
            if (lastCommand == -1) {
                dir = pathY;
            }
            int dirCode = dir;
            Actor other = this;
            // Cell from 8.8 fixed point: 0x2800 is 40 px, which is cell 2.
            int cx = (posX >> 8) / 20;
            int cy = (other.posY >> 8) / 20;
            // A stop on 2 or 6 (vertical) scans along the row. A stop on 0 or 4 (horizontal) scans
            // along the column in the else branch.
            if (dirCode != 4 && dirCode != 0) {
                if (dirCode == 2 || dirCode == 6) {
                    int backBlocked = 0;
                    int frontBlocked = 0;
                    int backOpen = 0;
                    int frontOpen = 0;
                    int backStop = 0;
                    int backOpenStop = 0;
                    int frontStop = 0;
                    int frontOpenStop = 0;
                    // isBlockedAt returning true is what lets a move through (see tryStep). This
                    // loop counts unbroken runs of up to four cells along the stopped line and,
                    // one step toward the motion, on each side. Each run ends at its first break.
                    for (int k = 1; k <= 4; k++) {
                        if (frontStop == 0 && other.isBlockedAt(cx + k, cy)) {
                            frontBlocked++;
                        } else {
                            frontStop = 1;
                        }
                        int step = 1;
                        if (dirCode == 2) {
                            step = -1;
                        }
                        if (frontOpenStop == 0 && !other.isBlockedAt(cx + k, cy + step)) {
                            frontOpen++;
                        } else {
                            frontOpenStop = 1;
                        }
                        if (backStop == 0 && other.isBlockedAt(cx - k, cy)) {
                            backBlocked++;
                        } else {
                            backStop = 1;
                        }
                        if (backOpenStop == 0 && !other.isBlockedAt(cx - k, cy + step)) {
                            backOpen++;
                        } else {
                            backOpenStop = 1;
                        }
                    }
                    // If all four cells on both sides passed the second test, neither run stopped
                    // and no sidestep is chosen.
                    if (frontOpenStop == 0 && backOpenStop == 0) {
                        other.targetIndex = -1;
                    } else {
                        // A side whose run of cells along the line is no longer than its open run
                        // gets the worst score, 4. The lower score wins and a tie picks nothing.
                        // For example, front 3 along and 1 open, back 0 along and 2 open: the back
                        // becomes 4, the front stays 1, and the result is 0.
                        if (frontBlocked <= frontOpen) {
                            frontOpen = 4;
                        }
                        if (backBlocked <= backOpen) {
                            backOpen = 4;
                        }
                        if (frontOpen == backOpen) {
                            other.targetIndex = -1;
                        } else if (frontOpen < backOpen) {
                            other.targetIndex = 0;
                        } else {
                            other.targetIndex = 4;
                        }
                    }
                }
            } else {
                int backBlocked = 0;
                int frontBlocked = 0;
                int backOpen = 0;
                int frontOpen = 0;
                int backStop = 0;
                int backOpenStop = 0;
                int frontStop = 0;
                int frontOpenStop = 0;
                for (int k = 1; k <= 4; k++) {
                    if (frontStop == 0 && other.isBlockedAt(cx, cy + k)) {
                        frontBlocked++;
                    } else {
                        frontStop = 1;
                    }
                    int step = 1;
                    if (dirCode == 4) {
                        step = -1;
                    }
                    if (frontOpenStop == 0 && !other.isBlockedAt(cx + step, cy + k)) {
                        frontOpen++;
                    } else {
                        frontOpenStop = 1;
                    }
                    if (backStop == 0 && other.isBlockedAt(cx, cy - k)) {
                        backBlocked++;
                    } else {
                        backStop = 1;
                    }
                    if (backOpenStop == 0 && !other.isBlockedAt(cx + step, cy - k)) {
                        backOpen++;
                    } else {
                        backOpenStop = 1;
                    }
                }
                if (frontOpenStop == 0 && backOpenStop == 0) {
                    other.targetIndex = -1;
                } else {
                    if (frontBlocked <= frontOpen) {
                        frontOpen = 4;
                    }
                    if (backBlocked <= backOpen) {
                        backOpen = 4;
                    }
                    if (frontOpen == backOpen) {
                        other.targetIndex = -1;
                    } else if (frontOpen < backOpen) {
                        other.targetIndex = 6;
                    } else {
                        other.targetIndex = 2;
                    }
                }
            }
        }
        this.checking = false;
        return true;
    }

    /**
     * Moves 2 px (512 in 8.8) toward the chosen sidestep. -1 or any other value leaves the
     * position alone.
     */
    public void stepDirection() {
        switch (targetIndex) {
            case 0:
                posX += 512;
                break;
            case 2:
                posY -= 512;
                return;
            case 4:
                posX -= 512;
                return;
            case 6:
                posY += 512;
                return;
            default:
                break;
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private int tryStep(int x, int y, int vx, int vy, int frameVal, int accVal, int dir) {
        // The move is only tentative. Position is put back to x, y on both outcomes, so only
        // velocity and acceleration change.
        moveBy(frameVal, accVal, vx, vy);
        sampleTiles();
        actionArg = -1;
        Actor other = this;
        boolean ok;
        if (dir == 4) {
            // Reaching a reach limit fails the step and sets actionArg to 14–17. slideAlong has no
            // case for these, so it scans from the centre cell.
            if (other.hitBox[0] >> 8 <= GameState.reachLimits[0]) {
                other.actionArg = 14;
                ok = false;
            } else {
                ok = other.isBlockedAt(0) && other.isBlockedAt(4) && other.isBlockedAt(6);
            }
        } else if (dir == 2) {
            if (other.bounds[1] >> 8 <= GameState.reachLimits[1]) {
                other.actionArg = 16;
                ok = false;
            } else {
                ok = other.isBlockedAt(1) && other.isBlockedAt(4) && other.isBlockedAt(5);
            }
        } else if (dir == 0) {
            if (other.hitBox[2] >> 8 >= GameState.reachLimits[2]) {
                other.actionArg = 15;
                ok = false;
            } else {
                ok = other.isBlockedAt(2) && other.isBlockedAt(5) && other.isBlockedAt(7);
            }
        } else if (dir == 6) {
            if (other.hitBox[3] >> 8 >= GameState.reachLimits[3]) {
                other.actionArg = 17;
                ok = false;
            } else {
                ok = other.isBlockedAt(3) && other.isBlockedAt(6) && other.isBlockedAt(7);
            }
        } else {
            ok = other.isBlockedAt(8);
        }
        // On success the tested axis keeps the velocity and acceleration passed in.
        if (ok) {
            this.posX = x;
            this.posY = y;
            if (dir != 4 && dir != 0) {
                if (dir == 2 || dir == 6) {
                    this.velY = vy;
                    this.accY = accVal;
                }
            } else {
                this.velX = vx;
                this.frame = frameVal;
            }
            return -1;
        }
        this.posX = x;
        this.posY = y;
        switch (dir) {
            case 0:
                slideAlong(actionArg, 1, 0);
                break;
            case 2:
                slideAlong(actionArg, 0, -1);
                break;
            case 4:
                slideAlong(actionArg, -1, 0);
                break;
            case 6:
                slideAlong(actionArg, 0, 1);
                break;
            default:
                break;
        }
        // Reports the blocked direction only when slideAlong zeroed that axis's velocity. If room
        // to approach remains, the result is -1.
        if (dir != 4 && dir != 0) {
            if (this.velY != 0) {
                return -1;
            }
        } else if (this.velX != 0) {
            return -1;
        }
        return dir;
    }

    // Positions are 8.8 fixed point and cells are 20 pixels wide.
    private void slideAlong(int action, int stepX, int stepY) {
        updateAnimation(0);
        int cellX = (posX >> 8) / 20;
        int cellY = (posY >> 8) / 20;
        int cellAt1 = (hitBox[1] >> 8) / 20;
        int cellAt3 = (hitBox[3] >> 8) / 20;
        int cellAt0 = (hitBox[0] >> 8) / 20;
        int cellAt2 = (hitBox[2] >> 8) / 20;
        int pixX = posX >> 8;
        int pixY = posY >> 8;
        int checkX = cellX;
        int checkY = cellY;
        switch (action) {
            case 0:
                checkX = cellAt0;
                checkY = cellY;
                pixX = hitBox[0] >> 8;
                pixY = posY >> 8;
                break;
            case 1:
                checkX = cellX;
                checkY = cellAt1;
                pixX = posX >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 2:
                checkX = cellAt2;
                checkY = cellY;
                pixX = hitBox[2] >> 8;
                pixY = posY >> 8;
                break;
            case 3:
                checkX = cellX;
                checkY = cellAt3;
                pixX = posX >> 8;
                pixY = hitBox[3] >> 8;
                break;
            case 4:
                checkX = cellAt0;
                checkY = cellAt1;
                pixX = hitBox[0] >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 5:
                checkX = cellAt2;
                checkY = cellAt1;
                pixX = hitBox[2] >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 6:
                checkX = cellAt0;
                checkY = cellAt3;
                pixX = hitBox[0] >> 8;
                pixY = hitBox[3] >> 8;
                break;
            case 7:
                checkX = cellAt2;
                checkY = cellAt3;
                pixX = hitBox[2] >> 8;
                pixY = hitBox[3] >> 8;
                break;
            default:
                break;
        }
        // Walks cell by cell in the step direction while isBlockedAt holds. It stops at the first
        // cell where it does not.
        for (; isBlockedAt(checkX, checkY); checkX += stepX, checkY += stepY) {}
        if (stepX != 0) {
            frame = 0;
            if (stepX == -1) {
                // The shift applies after the subtraction. For example, checkX 3 and pixX 85 give
                // (82 - 85) << 8 = -768, which lands 2 px past that cell's right edge.
                velX = (checkX + 1) * 20 + 2 - pixX << 8;
            } else {
                // For example, checkX 5 and pixX 95 give (98 - 95) << 8 = 768, which stops 2 px
                // short of that cell's left edge.
                velX = checkX * 20 - 2 - pixX << 8;
            }
            // A distance whose clearance is 256 or less is dropped, and the axis stops dead.
            if (GameState.clearanceAt(velX) <= 256) {
                velX = 0;
                return;
            }
        } else if (stepY != 0) {
            accY = 0;
            if (stepY == -1) {
                velY = (checkY + 1) * 20 + 2 - pixY << 8;
            } else {
                velY = checkY * 20 - 2 - pixY << 8;
            }
            if (GameState.clearanceAt(velY) <= 256) {
                velY = 0;
            }
        }
    }

    public static Actor createSprite(int x, int y, int z, int skipped, int variant, int code, int attribute) {
        Actor sprite;
        (sprite = spawnActor(x, y, z, -1, variant, code, attribute)).kind = 152;
        sprite.flags |= 4;
        sprite.setAnimation(sprite.getFrame(), 1);
        sprite.params[3] = attribute;
        return sprite;
    }

    public final void addFlags(int bits) {
        flags |= bits;
    }

    public final void removeFlags(int bits) {
        flags &= ~bits;
    }

    public final boolean hasFlag(int bit) {
        return testFlag(flags, bit);
    }

    /**
     * With a mask of several bits, any one set bit is enough.
     */
    public static boolean testFlag(int value, int bit) {
        if ((value & bit) != 0) {
            return true;
        }
        return false;
    }

    public final void resetVelocity2() {
        accY = 0;
        frame = 0;
        velY = 0;
        velX = 0;
    }

    public final boolean tryMove() {
        return moveTowardTarget(false);
    }

    public final boolean isPlacementValid() {
        sampleTiles();
        // Placement holds only when all sample points 4 through 8 pass.
        if (isBlockedAt(4) && isBlockedAt(5) && isBlockedAt(6) && isBlockedAt(7) && isBlockedAt(8)) {
            return true;
        }
        return false;
    }

    // Moves up to the nearest actor hit by the current motion, then stops.
    public final boolean moveTowardTarget(boolean skipSpecial) {
        // While input is locked nothing moves and velocity is left untouched.
        if (GameState.inputLocked) {
            return false;
        }
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        updateAnimation(0);
        int[] hb = this.hitBox;
        for (int idx = 0; idx < GameState.actorCount; idx++) {
            Actor actor;
            if ((actor = GameState.actors[idx]) != this && actor != null && (GameState.isAlly(actor) || GameState.isHostile(actor)) && (!skipSpecial || !actor.isSpecial())) {
                Actor candidate = actor;
                // A kind 0 actor considers a kind 1 actor only while that actor is within 20 of
                // its start position.
                if (((actor.flags & 0x20000000) != 0 ? 1 : 0) != 0 && (kind != 4 || actor.kind != 0)
                        && (kind != 0 || actor.kind != 1 || GameState.distance(actor.posX, actor.posY, actor.startX, actor.startY) < 20)) {
                    actor.updateAnimation(0);
                    int sweep;
                    // An actor already overlapping counts only if the motion brings this actor
                    // closer to it. The nearest sweep result wins.
                    if ((!GameState.boxesOverlap(hb, actor.hitBox) || GameState.distance(this.posX, this.posY, actor.posX, actor.posY)
                            > GameState.distance(this.posX + velX + frame, this.posY + velY + accY, actor.posX, actor.posY))
                            && (sweep = GameState.sweepHit(actor.hitBox, hb, GameState.directionOf(velX + frame, velY + accY))) >= 0 && sweep < bestDist) {
                        bestDist = sweep;
                        best = actor;
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        int[] moved = new int[4];
        // bestDist scales velocity as a 16.16 fraction. With velX 1024 and bestDist 32768 (one
        // half), the shift is 512.
        int dxScaled = velX * bestDist >> 16;
        moved[0] = hb[0] + dxScaled;
        moved[2] = hb[2] + dxScaled;
        int dyScaled = velY * bestDist >> 16;
        moved[1] = hb[1] + dyScaled;
        moved[3] = hb[3] + dyScaled;
        int savedX = this.posX;
        int savedY = this.posY;
        this.posX += moved[0] - hb[0];
        this.posY += moved[1] - hb[1];
        // If the advanced spot fails the placement check, the position is put back. Velocity is
        // still zeroed and true is returned.
        if (!isPlacementValid()) {
            this.posX = savedX;
            this.posY = savedY;
        }
        resetVelocity2();
        return true;
    }

    final void updateAttachment() {
        if (player.heldActor == null) {
            return;
        }
        player.heldActor.addFlags(4);
        // Each kind takes the screen position in its own params slots and gets its own event code.
        if (player.heldActor.kind == 1) {
            player.heldActor.params[14] = 0;
            player.heldActor.params[12] = screenX;
            player.heldActor.params[13] = screenY;
            player.heldActor.onEvent(4);
            return;
        }
        if (player.heldActor.kind == 17) {
            player.heldActor.params[13] = 0;
            player.heldActor.params[9] = screenX;
            player.heldActor.params[10] = screenY;
            player.heldActor.onEvent(6);
        }
    }

    static boolean isStateFive() {
        // Having no held actor counts as true. Kinds other than 1 and 17 count as false.
        if (player.heldActor == null) {
            return true;
        }
        if (player.heldActor.kind == 1) {
            if (((Actor) player.heldActor).state == 5) {
                return true;
            }
            return false;
        }
        if (player.heldActor.kind == 17) {
            if (((Actor) player.heldActor).state == 7) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isStateFour() {
        if (player.heldActor == null) {
            return true;
        }
        if (player.heldActor.kind == 1) {
            if (((Actor) player.heldActor).state == 4) {
                return true;
            }
            return false;
        }
        if (player.heldActor.kind == 17) {
            if (((Actor) player.heldActor).state == 6) {
                return true;
            }
            return false;
        }
        return false;
    }

    void onReset() {}

    final int getScoreForKind() {
        switch (kind) {
            case 4:
            case 32:
                // This is exactly the kind 4 case that isSpecial reports as not special.
                if (kind == 4 && params[1] == 2 && params[0] == 17) {
                    return -1;
                }
                return 8;
            case 11:
            case 17:
                return 1;
            case 31:
                return 10;
            default:
                return 0;
        }
    }

    static void spawnBatch(int count) {
        // Positions are random pixels within 320 by 240, converted to fixed point.
        for (int n = 0; n < count; n++) {
            int[] pos;
            int x = (pos = toFixedPoint(GameState.randomInt(0, 320), GameState.randomInt(0, 240)))[0];
            int y = pos[1];
            int variant = GameState.randomInt(0, 1);
            int unused1 = -1;
            int unused2 = 110;
            int variantCopy = variant;
            int unused3 = -1;
            int unused4 = 45;
            int yCopy = y;
            int xCopy = x;
            Actor actor;
            (actor = spawnActor(xCopy, yCopy, 45, -1, variantCopy, 110, -1)).kind = 153;
            actor.flags |= 0x10004;
            actor.setAnimation(actor.getFrame(), 1);
            Actor spawned = actor;
            actor.updateScreenPos();
        }
    }

    final boolean hasSpecialFrame() {
        switch (kind) {
            case 5:
                if (params[6] == 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void updateCamera() {
        int shift;
        // shift is positive when the right bound reaches past the right screen edge. The player
        // and kind 11 and 152 sprites then restore their positions, but kind 5 is skipped.
        if ((shift = GameState.cameraX + 320 - GameState.worldToScreen(bounds[2])) > 0) {
            GameState.cameraX = GameState.worldToScreen(bounds[0]) - 320 + shift;
            Model.setCamera(0, GameState.cameraX, GameState.cameraY);
            GameState.refreshView();
            ((Actor) player).restorePosition();
            for (int idx = 0; idx < GameState.spriteCount; idx++) {
                switch (GameState.sprites[idx].kind) {
                    case 5:
                    case 11:
                    case 152:
                        if (GameState.sprites[idx].kind != 5) {
                            GameState.sprites[idx].restorePosition();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final boolean isBonusKind() {
        if (kind == 19) {
            return true;
        }
        return false;
    }

    final boolean isOnScreen(int padX, int padY) {
        // Mode 3 treats every actor as visible.
        if (GameState.gameMode == 3) {
            return true;
        }
        // Bounds are in pixels, widened by the padding and then shifted to 8.8. The test includes
        // the edges.
        int minY = GameState.cameraY - padY << 8;
        int minX = GameState.cameraX - padX << 8;
        int maxY = GameState.cameraY + 240 + padY << 8;
        int maxX = GameState.cameraX + 320 + padX << 8;
        if (posX >= minX && posX <= maxX && posY >= minY && posY <= maxY) {
            return true;
        }
        return false;
    }

    final boolean isSpecial() {
        if (kind == 4 && (params[0] != 17 || params[1] != 2) || kind == 32) {
            return true;
        }
        return false;
    }

    private static int scaleForDisplay(int value) {
        if (GameState.displayScale == 2) {
            // The result is truncated by integer division. 25 becomes 30 at scale 2 and 15 at
            // scale 0.
            return value * 12 / 10;
        }
        if (GameState.displayScale == 0) {
            return value * 6 / 10;
        }
        return value;
    }

    static int scaleForDisplayUp(int value) {
        if (GameState.displayScale == 2) {
            // The result is truncated. 25 becomes 37 at scale 2 and 20 at scale 0.
            return value * 15 / 10;
        }
        if (GameState.displayScale == 0) {
            return (value << 3) / 10;
        }
        return value;
    }

    public final void setAttribute(int slot, int value) {
        params[3] = value;
    }

    final boolean isSolid() {
        if ((flags & 0x10000) != 0) {
            return true;
        }
        return false;
    }
}
