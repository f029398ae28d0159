/*
 * One actor class serves the player, enemies, doors, triggers, markers, pickups, projectiles and
 * effects, told apart by the integer kind that initFromRecord reads from a short record. The
 * create factories build that record, initialise the actor and register it with GameState.
 * Positions, velocities and boxes are 8.8 fixed point (256 units per pixel), on a grid of 20-pixel
 * cells. Each tick updateActor advances the model and dispatches on kind into state machines that
 * change state through onEvent. Movement runs through tryMoveBoth, probeStep and slideAlong,
 * updateBox rebuilds boxes from the current frame, and draw renders per kind.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game actor built from a level data record.
 * Holds position, flags, per-kind parameters and the sprite model.
 */
// This class can be a bullet or burst or any thing that is droppable ie any thing that is dropped from the players.
// It could also be a monster. Or a character
class Actor implements Drawable {

    int state = 0;
    private int previousState = 0;
    static Player player;
    // carrier could be the player or a bom or a burst
    Actor carrier;
    Actor marker;
    // can be a target or who I am to follow and generate ie this can be the master
    // The actor named by the target id
    Actor target;
    // Internal references
    private Actor owner;
    static Actor playerFollower;
    static Actor actorFollower;
    private Position waypoint;
    static boolean enabled = true;
    // Core properties
    //Used to define the kind of unit
    int kind;
    /* current position. physics coordinate. *256 */
    int posX;
    int posY;
    private int startX;
    private int startY;
    private int animIndex;
    private int curFrame;
    /* current velocity */
    int velX;
    int velY;
    int accX;
    int accY;
    /* sprite position, for on screen position */
    int screenX;
    int screenY;
    // Facing in eighths of a turn; angle in 1/256 of a turn
    int facing = 0;
    int angle = 0;
    int flags;
    // Parameters and stats
    int[] params;
    // Box used for display and collision, in fixed point
    /* actor bounding box. effect only to the  posion coordinate. */
    int[] bounds = null;
    // Collision box used by the collision checks
    int[] hitBox = null;
    // The hurt box, part 1 of the frame: what attacks and shots hit
    int[] hurtBox = null;
    int[] attackBox = null;
    static int[][][][] markerTables;
    int[][][] markerTable;
    int[] markerOffset = null;
    int loopCount;
    int layer;
    // Rendering
    Model model;
    //Used in animation to decide which animation to do
    int spriteId = -1;
    boolean dirty = false;
    private int frameOffsetX;
    private int frameOffsetY;
    private int[] tileSamples = null;
    // Sub-components
    Indicator effect;
    // The speech bubble over the actor
    DialogBox bubble;
    Unit behavior;
    Unit secondaryBehavior;
    public int sidestepDir = -1;
    int cooldown = 0;
    Label textLabel;
    private int[] history;
    private int pendingAction;
    int animMode = -1;
    private int blockedSlot = -1;
    private boolean checking = false;
    private int blockedDirX = -1;
    private int blockedDirY = -1;
    private static int spawnCount = 0;
    private static int[] spawnCosts = {1, 2, 3};
    private Position pathCache;
    int[] snapshot;


    public final void aimAt(Actor other) {
        if (other == null) return;
        turnToward(other.posX, other.posY);
    }

    private void setFacing(int dir) {
        if (dir < 0) return;
        this.facing = dir % 8;
        this.angle = (this.facing << 5) - 16;
    }

    private void turnToward(int xa, int ya) {
        this.angle = GameState.angleTo(xa - this.posX, ya - this.posY);
        this.facing = (this.angle + 16) / 32;
        if (this.facing != 0) {
            this.facing = 8 - this.facing;
        }
    }

    public final boolean isOutOfView(Actor other) {
        int bearing = GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
        int diff = GameState.abs(bearing - this.angle);
        return diff < 64 || diff > 192;
    }

    public final void setAngle(int dir) {
        int value = dir;
        if (dir != 0) {
            value = 8 - dir;
        }

        this.angle = value << 5;
    }

    static int toFacingIndex(int angle) {
        int bin = (angle % 256) / 16;

        switch (bin) {
            case 1:
            case 2:
                return 7;
            case 3:
            case 4:
                return 6;
            case 5:
            case 6:
                return 5;
            case 7:
            case 8:
                return 4;
            case 9:
            case 10:
                return 3;
            case 11:
            case 12:
                return 2;
            case 13:
            case 14:
                return 1;
            case 0:
            case 15:
                return 0;
            default:
                return -1;
        }
    }

    public final void setFacingFromAngle(int angle) {
        this.facing = toFacingIndex(angle);
    }

    // Walks the line between two points tile by tile (tiles are 20 pixels)
    public final boolean isPathClear(boolean strict, int fromX, int fromY, int toX, int toY) {
        int x = fromX;
        int y = fromY;
        int startTileX = (fromX >> 8) / 20;
        int tileX = startTileX;
        int startTileY = (fromY >> 8) / 20;
        int tileY = startTileY;
        int endTileX = (toX >> 8) / 20;
        int endTileY = (toY >> 8) / 20;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int spanX = GameState.abs(endTileX - startTileX) + 1;
        int spanY = GameState.abs(endTileY - startTileY) + 1;
        boolean alongX = spanX >= spanY;
        int steps = alongX ? spanX : spanY;
        int stepX = dx / steps;
        int stepY = dy / steps;
        while (alongX ? tileX != endTileX : tileY != endTileY) {
            x += stepX;
            y += stepY;
            tileX = (x >> 8) / 20;
            tileY = (y >> 8) / 20;
            if (strict) {
                // isPassableAt returns true for the tile ids that may be crossed, so the path fails
                // on any other id. Ids 70 and 71 count only while checking is
                // set.
                if (!isPassableAt(tileX, tileY)) {
                    return false;
                }
            } else if (!canPassBetween(tileX, tileY)) {
                return false;
            }
        }

        return true;
    }

    static Actor createPlainSprite(int x, int y, int spriteIndex, int arg5, int anim, int layer, int arg8) {
        short[] data = new short[9];
        data[0] = 99;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) spriteIndex;
        data[5] = (short) arg5;
        data[6] = (short) anim;
        data[7] = (short) layer;
        data[8] = (short) arg8;
        Actor actor = create(99, data);
        actor.addFlags(81920);
        return actor;
    }

    final void move() {
        if (GameState.isScaled()) {
            this.velX += this.accX / GameState.scaleFactor();
            this.velY += this.accY / GameState.scaleFactor();
            this.posX += this.velX / GameState.scaleFactor();
            this.posY += this.velY / GameState.scaleFactor();
        } else {
            this.velX += this.accX;
            this.velY += this.accY;
            this.posX += this.velX;
            this.posY += this.velY;
            this.stepDirection();
        }

        this.accX = 0;
        this.accY = 0;
    }

    private void moveBy(int ax, int ay, int vx, int vy) {
        int stepX;
        int stepY;
        if (GameState.isScaled()) {
            stepX = vx + ax / GameState.scaleFactor();
            stepY = vy + ay / GameState.scaleFactor();
            this.posX += stepX / GameState.scaleFactor();
            this.posY += stepY / GameState.scaleFactor();
        } else {
            stepX = vx + ax;
            stepY = vy + ay;
            this.posX += stepX;
            this.posY += stepY;
        }
    }

    final void remove() {
        if (this.kind == 11) {
            if (this.target != null) {
                this.target.remove();
                this.target = null;
            }
        } else if (this.kind == 103) {
            if (GameState.focusedActor == this) {
                GameState.focusedActor = null;
                GameState.clearBuffer(GameState.spareBuffer);
            }
        }

        // The marker is hidden before it is released. Bit 32768 then flags this actor as
        // removed.
        this.hideMarker();
        this.releaseSpawned();
        this.flags |= 32768;
        GameState.updateRequested = true;
    }

    final void release() {
        this.model = null;
        if (GameState.focusedActor != null && GameState.focusedActor == this) {
            GameState.focusedActor = null;
            GameState.clearBuffer(GameState.spareBuffer);
        }

        if (this.bubble != null) {
            // bubble is cleared after dispose, so a second release does not dispose it again.
            this.bubble.reset();
            this.bubble = null;
        }
    }

    final void updateScreenPos() {
        if (GameState.state != GameState.OVERVIEW) {
            this.screenX = (this.posX >> 8) - Model.getOffsetX(0);
            this.screenY = (this.posY >> 8) - Model.getOffsetY(0);
        } else {
            this.screenX = (this.posX >> 8) - Model.getOffsetX(0);
            this.screenY = (this.posY >> 8) - Model.getOffsetY(0);
        }
    }

    private void restorePosition() {
        int[] pos = toFixedPoint(this.screenX, this.screenY);
        this.posX = pos[0];
        this.posY = pos[1];
    }

    static int[] toFixedPoint(int x, int y) {
        int[] pos = new int[2];
        pos[0] = x + Model.getOffsetX(0) << 8;
        pos[1] = y + Model.getOffsetY(0) << 8;
        return pos;
    }

    final int getLayer() {
        return this.layer;
    }

    public static Actor create(int type, short[] data) {
        if (type == 0) {
            Player newPlayer = new Player();
            ((Actor) newPlayer).initFromRecord(type, data);
            // Register actor in the global list
            GameState.register(newPlayer);
            // Registration follows init, so the flags set there decide whether the marker is
            // made.
            if ((newPlayer.flags & 512) == 0) {
                // The lock-on marker drawn on the player's target
                Actor targetMarker;
                (targetMarker = new Actor()).params = new int[2];
                // The marker gets kind 151, model entry 10 and layer -1, and is reachable only
                // through the player.
                targetMarker.kind = 151;
                targetMarker.flags |= 81920;
                targetMarker.layer = -1;
                targetMarker.model = new Model(GameState.sprites[10], 0, 0);
                targetMarker.model.setAnim(0, -1);
                newPlayer.targetMarker = targetMarker;
            }

            return newPlayer;
        } else {
            Actor actor = new Actor();
            actor.initFromRecord(type, data);
            // Register actor in the global list
            GameState.register(actor);
            return actor;
        }
    }

    final void updateBox(int boxType) {
        if (this.model != null && this.model.sprite != null && this.kind != 3 && this.kind != 14) {
            if (this.model.getAnimId() >= this.model.sprite.getSlotCount()) {
                (new StringBuffer()).append("Wrong Anim(type,uniID,Anim):").append(this.kind).append(",").append(this.spriteId).append(",").append(this.getAnimId());
                this.setAnimation(0, 1);
                return;
            }

            if (this.getAnimId() >= 0 && this.getLastFrame() >= 0) {
                int index = this.model.sprite.frameIndices[this.getAnimId()] + this.getLastFrame();
                this.frameOffsetX = this.model.sprite.getOffsetX(index) << 8;
                if ((this.flags & 1) != 0) {
                    this.frameOffsetX = -this.frameOffsetX;
                }

                this.frameOffsetY = this.model.sprite.getOffsetY(index) << 8;
                if ((this.flags & 2) != 0) {
                    this.frameOffsetY = -this.frameOffsetY;
                }
            }

            int anim = this.getAnimId();
            int subFrame = this.getSubFrame();
            int frameCount = this.getFrameCount();
            // Box types 0 to 3 select hitBox, hurtBox, attackBox and bounds. An existing array
            // is handed to clearBuffer and then written again. Any other type returns before
            // touching a box.
            switch (boxType) {
                case 0:
                    if (this.hitBox == null) {
                        this.hitBox = new int[4];
                    } else {
                        GameState.clearBuffer(this.hitBox);
                    }
                    break;
                case 1:
                    if (this.hurtBox == null) {
                        this.hurtBox = new int[4];
                    } else {
                        GameState.clearBuffer(this.hurtBox);
                    }
                    break;
                case 2:
                    if (this.attackBox == null) {
                        this.attackBox = new int[4];
                    } else {
                        GameState.clearBuffer(this.attackBox);
                    }
                    break;
                case 3:
                    if (this.bounds == null) {
                        this.bounds = new int[4];
                    } else {
                        GameState.clearBuffer(this.bounds);
                    }
                    break;
                default:
                    return;
            }

            // The box is written only for a valid frame. hitBox needs at least one part unless the
            // kind is listed, hurtBox needs two and attackBox needs three.
            if (anim >= 0 && subFrame >= 0 && subFrame <= frameCount - 1) {
                int frameIndex = this.model.sprite.getFrameIndex(anim, subFrame);
                switch (boxType) {
                    case 0:
                        if (this.model.sprite.getPartCount(frameIndex) > 0 || this.kind == 1
                                || this.kind == 0 || this.kind == 4 || this.kind == 23 || this.kind == 32) {
                            this.computeBounds(anim, subFrame, 0, this.hitBox, this.flags & 7);
                        }
                        break;
                    case 1:
                        if (this.kind == 13) {
                            this.hurtBox[0] = this.posX + (this.params[2] << 8);
                            this.hurtBox[1] = this.posY + (this.params[3] << 8);
                            this.hurtBox[2] = this.hurtBox[0] + (this.params[4] << 8);
                            this.hurtBox[3] = this.hurtBox[1] + (this.params[5] << 8);
                        } else if (this.model.sprite.getPartCount(frameIndex) > 1) {
                            this.computeBounds(anim, subFrame, 1, this.hurtBox, this.flags & 7);
                        }
                        break;
                    case 2:
                        if (this.model.sprite.getPartCount(frameIndex) > 2) {
                            this.computeBounds(anim, subFrame, 2, this.attackBox, this.flags & 7);
                        }
                        break;
                    case 3:
                        this.model.sprite.fillBounds(this.bounds, anim, subFrame, 0, 0, this.flags & 1);
                        this.bounds[0] += this.posX >> 8;
                        this.bounds[1] += this.posY >> 8;
                        this.bounds[2] += this.posX >> 8;
                        this.bounds[3] += this.posY >> 8;
                        this.bounds[0] = this.bounds[0] << 8;
                        this.bounds[1] = this.bounds[1] << 8;
                        this.bounds[2] = this.bounds[2] << 8;
                        this.bounds[3] = this.bounds[3] << 8;
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (this.kind == 100) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[1] << 8);
                this.bounds[3] = this.posY + (this.params[2] << 8);
            }

            if (this.kind == 19 || this.kind == 22) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (this.kind == 102) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.bounds[0] + 5120;
                this.bounds[3] = this.bounds[1] + 5120;
            } else if (this.kind == 3) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX + (this.params[8] << 8);
                this.bounds[1] = this.posY + (this.params[9] << 8);
                this.bounds[2] = this.bounds[0] + (this.params[1] << 8);
                this.bounds[3] = this.bounds[1] + (this.params[2] << 8);
            } else if (this.kind == 103) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[2] << 8);
                this.bounds[3] = this.posY + (this.params[3] << 8);
            } else if (this.kind == 104) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[2] << 8);
                this.bounds[3] = this.posY + (this.params[3] << 8);
            } else if (this.kind == 198) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.clearBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            }
        }
    }

    // Fills rect as {left, top, right, bottom} in fixed point
    private void computeBounds(int anim, int subFrame, int part, int[] rect, int flip) {
        // frameOffsetX and frameOffsetY hold the frame offset set by updateBox, already negated for
        // flipped sprites.
        if (this.kind != 0 || part != 0) {
            this.model.sprite.computeRect(anim, subFrame, part, rect, flip & 7);
            rect[0] += this.frameOffsetX >> 8;
            rect[1] += this.frameOffsetY >> 8;
        }

        if (part == 0 && (this.kind == 0 || this.kind == 1 || this.kind == 4 || this.kind == 23 || this.kind == 32)) {
            rect[0] = -8;
            rect[1] = -5;
            rect[2] = 16;
            rect[3] = 10;
        }

        rect[0] += this.posX >> 8;
        rect[1] += this.posY >> 8;
        rect[2] += rect[0];
        rect[3] += rect[1];
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
    }

    final void setAnimation(int anim, int mode) {
        if (this.animMode == -1 && mode != -1 && anim == this.getAnimId()) {
            this.model.setAnim(-1, 1);
        }

        this.model.setAnim(anim, mode);
        this.animMode = mode;
    }

    final boolean isAnimDone() {
        return this.animMode == 1 && this.model.isAnimFinished() || this.model.getAnimId() >= 0 && this.model.getAnimTime() <= 0;
    }

    final int getAnimId() {
        return this.model != null && this.model.sprite != null ? this.model.getAnimId() : -1;
    }

    private int getSubFrame() {
        return this.model != null && this.model.sprite != null ? this.model.getAnimFrame() : -1;
    }

    private int getFrameCount() {
        return this.model != null && this.model.sprite != null ? this.model.getFrameTotal() : 0;
    }

    private int getLastFrame() {
        int subFrame = this.getSubFrame();
        return subFrame >= this.getFrameCount() ? this.getFrameCount() - 1 : subFrame;
    }

    final void syncAnimFlag() {
        if (this.model != null) {
            if ((this.flags & 1) != 0) {
                this.model.flagBits |= 1;
            } else if ((this.flags & 1) == 0) {
                this.model.flagBits &= -2;
            }
        }
    }

    private void reset(boolean keepFacing) {
        if (keepFacing) {
            this.setFacing(this.getAnimId());
        }

        this.previousState = 0;
        this.state = 0;
        this.posX = this.startX;
        this.posY = this.startY;
        if (this.effect != null) {
            this.effect.stop();
            this.effect = null;
        }

        if (this.model != null && this.model.sprite != null) {
            this.setAnimation(this.animIndex, -1);
        }
    }

    final void onEvent(int event) {
        if (event == 0) {
            this.reset(false);
        }

        switch (this.kind) {
            case 0:
                if (event == 18) {
                    GameState.confirmPressed = true;
                } else {
                    GameState.confirmPressed = false;
                }

                switch (event) {
                    case 1:
                        player.clearCharge();
                        player.handleEvent(event);
                        break;
                    case 9:
                    case 21:
                        // Returning here also skips the state bookkeeping at the end, so an
                        // ignored move event leaves state and previousState untouched.
                        if (player.targetX == -1 || player.targetY == -1 || !this.isPathClear(true, this.posX, this.posY, player.targetX, player.targetY)) {
                            return;
                        }

                        ((Actor) player).turnToward(player.targetX, player.targetY);
                        player.flags |= 65536;
                        player.handleEvent(event);
                        break;
                    default:
                        player.handleEvent(event);
                }
                break;
            case 32:
                switch (event) {
                    case 2:
                        GameState.playSound(39);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The previous state is kept in previousState before the new event replaces it.
        this.previousState = this.state;
        this.state = event;
    }

    private boolean isState(int value) {
        return this.state == value;
    }

    private void sampleTiles() {
        // Sample the 13 collision tiles around the actor ([8] = centre)
        this.updateBox(0);
        int tileX = (this.posX >> 8) / 20;
        int tileY = (this.posY >> 8) / 20;
        int top = (this.hitBox[1] >> 8) / 20;
        int bottom = (this.hitBox[3] >> 8) / 20;
        int left = (this.hitBox[0] >> 8) / 20;
        int right = (this.hitBox[2] >> 8) / 20;
        if (this.tileSamples == null) {
            this.tileSamples = new int[13];
        }

        this.tileSamples[1] = GameState.tileAt(tileX, top);
        this.tileSamples[4] = GameState.tileAt(left, top);
        this.tileSamples[5] = GameState.tileAt(right, top);
        this.tileSamples[6] = GameState.tileAt(left, bottom);
        this.tileSamples[7] = GameState.tileAt(right, bottom);
        this.tileSamples[3] = GameState.tileAt(tileX, bottom);
        this.tileSamples[0] = GameState.tileAt(left, tileY);
        this.tileSamples[2] = GameState.tileAt(right, tileY);
        this.tileSamples[8] = GameState.tileAt(tileX, tileY);
        this.tileSamples[10] = GameState.tileAt(tileX - 1, tileY);
        this.tileSamples[11] = GameState.tileAt(tileX + 1, tileY);
        this.tileSamples[9] = GameState.tileAt(tileX, tileY - 1);
        this.tileSamples[12] = GameState.tileAt(tileX, tileY + 1);
    }

    private boolean isPassableAt(int index) {
        int id = this.tileSamples[index];
        // Records the slot of a tile outside the passable set in blockedSlot, and clears it to -1
        // otherwise.
        if (id != 0 && id != 2 && id != 68 && id != 1 && id != 3 && !this.isSpecialTile(id)) {
            this.blockedSlot = index;
            return false;
        } else {
            this.blockedSlot = -1;
            return true;
        }
    }

    private boolean isSpecialTile(int id) {
        if (!this.checking) {
            return false;
        }

        return id == 70 || id == 71;
    }

    private boolean isPassableAt(int x, int y) {
        int id = GameState.tileAt(x, y);
        return id == 0 || id == 2 || id == 68 || id == 1 || id == 3 || this.isSpecialTile(id);
    }

    private static boolean canPassBetween(int x, int y) {
        int id = GameState.tileAt(x, y);
        return id == 0 || id == 2 || id == 68 || id == 1 || id == 3 || id == 70 || id == 71;
    }

    private boolean isUnfrozen() {
        return (this.flags & 32) == 0;
    }

    final void unfreeze() {
        if (!this.isUnfrozen()) {
            this.flags &= -33;
            if (this.kind == 32) {
                this.flags &= -17;
            }

            if (this.kind == 101 || this.kind == 22 || this.kind == 103) {
                this.flags |= 4;
            }
        }
    }

    final void freeze() {
        this.flags |= 32;
        this.flags &= -5;
        if (this.kind == 6) {
            this.setAnimation(2, -1);
        }

        if (GameState.focusedActor != null && GameState.focusedActor == this) {
            GameState.focusedActor = null;
            GameState.clearBuffer(GameState.spareBuffer);
        }
    }

    static boolean isIdle(Actor a) {
        if (a == null || a.hasFlag(262144)) {
            return true;
        }

        switch (a.kind) {
            case 0:
                if (player.cooldown <= 0 && (player.isFelled() || player.isDead())) {
                    return true;
                }
                break;
            case 4:
            case 7:
            case 32:
                if (a.cooldown <= 0) {
                    return true;
                }
                break;
            case 5:
                if (a.state == 5 && a.getAnimId() % 3 == 2) {
                    return true;
                }
                break;
            case 100:
                if (a.state == 1) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }


    // Per frame of the group's sprite sheet, the marker points as {id, x, y}; cached per group.
    static int[][][] getMarkerTable(int group) {
        if (markerTables == null) {
            markerTables = new int[83][][][];
        }
        if (markerTables[group] != null) {
            return markerTables[group];
        }
        Sprite source;
        int rowCount;
        int[][][] reach = new int[rowCount = (source = GameState.sprites[group]).frameCount()][10][3];
        int[] counts = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            int itemCount = source.itemCount(row);
            for (int item = 0; item < itemCount; item++) {
                try {
                    if (source.typeOf(source.idOf(row, item)) == Sprite.MARKER) {
                        int id = source.idOf(row, item);
                        reach[row][counts[row]][0] = id;
                        reach[row][counts[row]][1] = source.xOf(row, item);
                        reach[row][counts[row]][2] = source.yOf(row, item);
                        counts[row]++;
                        if (counts[row] >= reach[row].length) {}
                    }
                } catch (Exception ex) {
                    break;
                }
            }
        }
        // Frames with no marker points stay null, so callers must check each row.
        int[][][] result = new int[rowCount][][];
        for (int row = 0; row < rowCount; row++) {
            if (counts[row] != 0) {
                result[row] = new int[counts[row]][];
                for (int slot = 0; slot < counts[row]; slot++) {
                    result[row][slot] = reach[row][slot];
                }
            }
        }
        markerTables[group] = result;
        return result;
    }

    // Frame offset plus the first matching item's offset, mirrored by the flip bits.
    public final void locateMarker(int markerId) {
        if (markerOffset == null) {
            markerOffset = new int[2];
        }
        markerOffset[0] = 0;
        markerOffset[1] = 0;
        int[][][] table = this.markerTable;
        int frameNo = model.currentFrame();
        int count = 0;
        int[] found;
        if (table != null && table[frameNo] != null) {
            for (int k = 0; k < table[frameNo].length; k++) {
                if (table[frameNo][k][0] == markerId) {
                    count++;
                }
            }
            int[] packed = new int[count * 2];
            int slot = 0;
            for (int k = 0; k < table[frameNo].length; k++) {
                if (table[frameNo][k][0] == markerId) {
                    packed[slot << 1] = table[frameNo][k][1];
                    packed[(slot << 1) + 1] = table[frameNo][k][2];
                    slot++;
                }
            }
            found = packed;
        } else {
            found = null;
        }
        if (found == null) {
            return;
        }
        Sprite view;
        int dx = (view = model.sprite).offsetX(getAnimId(), getSubFrame());
        int dy = view.offsetY(getAnimId(), getSubFrame());
        int flip;
        // Flip bit 1 mirrors x and bit 2 mirrors y. For example, dx 5, item x 3 and flip 1 give
        // markerOffset[0] = -8.
        if (((flip = view.flipOf(getAnimId(), getSubFrame(), model.flagBits)) & 1) != 0) {
            markerOffset[0] -= dx;
        } else {
            markerOffset[0] += dx;
        }
        if ((flip & 2) != 0) {
            markerOffset[1] -= dy;
        } else {
            markerOffset[1] += dy;
        }
        if (found != null && found.length > 0) {
            if ((flip & 1) != 0) {
                markerOffset[0] -= found[0];
            } else {
                markerOffset[0] += found[0];
            }
            if ((flip & 2) != 0) {
                markerOffset[1] -= found[1];
                return;
            }
            markerOffset[1] += found[1];
        }
    }

    public final boolean tryMoveBoth(boolean allow) {
        int savedX = this.posX;
        boolean blockedX = tryAxisMove(allow, false, 0);
        GameState.advanceClock();
        velX += accX / GameState.clockDivisor();
        posX += velX / GameState.clockDivisor();
        boolean blockedY = tryAxisMove(allow, false, 1);
        posX = savedX;
        if (blockedX && blockedY) {
            return true;
        }
        return false;
    }

    // After a stop on one axis, scans up to four cells either way to pick a sidestep direction.
    private boolean tryAxisMove(boolean allow, boolean checkingFlag, int axis) {
        this.checking = checkingFlag;
        if (axis == 0 && (velX != 0 || accX != 0)) {
            blockedDirX = -1;
            int sum;
            if ((sum = velX + accX) != 0) {
                blockedDirX = probeStep(posX, posY, velX, 0, accX, 0, sum > 0 ? 0 : 4);
            }
        }
        if (axis == 1 && (velY != 0 || accY != 0)) {
            blockedDirY = -1;
            int sum;
            if ((sum = velY + accY) != 0) {
                blockedDirY = probeStep(posX, posY, 0, velY, 0, accY, sum > 0 ? 6 : 2);
            }
        }
        if (blockedDirX == -1 && blockedDirY == -1) {
            sidestepDir = -1;
            this.checking = false;
            return false;
        }
        // A sidestep is picked only on the vertical pass, when allowed, when no sidestep is
        // pending, and when exactly one axis recorded a stop while the other axis has zero
        // velocity. blockedDirX keeps its value from the horizontal pass, so both passes feed this
        // check.
        if (axis == 1 && allow && sidestepDir == -1 && (blockedDirX != -1 && blockedDirY == -1 && velY == 0 || blockedDirY != -1 && blockedDirX == -1 && velX == 0)) {
            int dir = blockedDirX;
            if (blockedDirX == -1) {
                dir = blockedDirY;
            }
            int cx = (posX >> 8) / 20;
            int cy = (posY >> 8) / 20;
            if (dir != 4 && dir != 0) {
                if (dir == 2 || dir == 6) {
                    int backPassable = 0;
                    int frontPassable = 0;
                    int backWalled = 0;
                    int frontWalled = 0;
                    int backStop = 0;
                    int backWallStop = 0;
                    int frontStop = 0;
                    int frontWallStop = 0;
                    // isPassableAt returning true is what lets a move through (see probeStep). This
                    // loop counts unbroken runs of up to four cells along the stopped line and,
                    // one step toward the motion, on each side. Each run ends at its first break.
                    for (int k = 1; k <= 4; k++) {
                        if (frontStop == 0 && isPassableAt(cx + k, cy)) {
                            frontPassable++;
                        } else {
                            frontStop = 1;
                        }
                        int step = 1;
                        if (dir == 2) {
                            step = -1;
                        }
                        if (frontWallStop == 0 && !isPassableAt(cx + k, cy + step)) {
                            frontWalled++;
                        } else {
                            frontWallStop = 1;
                        }
                        if (backStop == 0 && isPassableAt(cx - k, cy)) {
                            backPassable++;
                        } else {
                            backStop = 1;
                        }
                        if (backWallStop == 0 && !isPassableAt(cx - k, cy + step)) {
                            backWalled++;
                        } else {
                            backWallStop = 1;
                        }
                    }
                    if (frontWallStop == 0 && backWallStop == 0) {
                        sidestepDir = -1;
                    } else {
                        // A side whose run of cells along the line is no longer than its walled
                        // run gets the worst score, 4. The lower score wins and a tie picks
                        // nothing. For example, front 3 along and 1 walled, back 0 along and 2
                        // walled: the back becomes 4, the front stays 1, and the result is 0.
                        if (frontPassable <= frontWalled) {
                            frontWalled = 4;
                        }
                        if (backPassable <= backWalled) {
                            backWalled = 4;
                        }
                        if (frontWalled == backWalled) {
                            sidestepDir = -1;
                        } else if (frontWalled < backWalled) {
                            sidestepDir = 0;
                        } else {
                            sidestepDir = 4;
                        }
                    }
                }
            } else {
                int backPassable = 0;
                int frontPassable = 0;
                int backWalled = 0;
                int frontWalled = 0;
                int backStop = 0;
                int backWallStop = 0;
                int frontStop = 0;
                int frontWallStop = 0;
                for (int k = 1; k <= 4; k++) {
                    if (frontStop == 0 && isPassableAt(cx, cy + k)) {
                        frontPassable++;
                    } else {
                        frontStop = 1;
                    }
                    int step = 1;
                    if (dir == 4) {
                        step = -1;
                    }
                    if (frontWallStop == 0 && !isPassableAt(cx + step, cy + k)) {
                        frontWalled++;
                    } else {
                        frontWallStop = 1;
                    }
                    if (backStop == 0 && isPassableAt(cx, cy - k)) {
                        backPassable++;
                    } else {
                        backStop = 1;
                    }
                    if (backWallStop == 0 && !isPassableAt(cx + step, cy - k)) {
                        backWalled++;
                    } else {
                        backWallStop = 1;
                    }
                }
                if (frontWallStop == 0 && backWallStop == 0) {
                    sidestepDir = -1;
                } else {
                    if (frontPassable <= frontWalled) {
                        frontWalled = 4;
                    }
                    if (backPassable <= backWalled) {
                        backWalled = 4;
                    }
                    if (frontWalled == backWalled) {
                        sidestepDir = -1;
                    } else if (frontWalled < backWalled) {
                        sidestepDir = 6;
                    } else {
                        sidestepDir = 2;
                    }
                }
            }
        }
        this.checking = false;
        return true;
    }

    public void stepDirection() {
        switch (sidestepDir) {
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

    private int probeStep(int x, int y, int vx, int vy, int ax, int ay, int dir) {
        moveBy(ax, ay, vx, vy);
        sampleTiles();
        blockedSlot = -1;
        boolean ok;
        if (dir == 4) {
            // Reaching a reach limit fails the step and sets blockedSlot to 14–17. slideAlong has no
            // case for these, so it scans from the centre cell.
            if (hitBox[0] >> 8 <= GameState.reachLimits[0]) {
                blockedSlot = 14;
                ok = false;
            } else {
                ok = isPassableAt(0) && isPassableAt(4) && isPassableAt(6);
            }
        } else if (dir == 2) {
            if (hitBox[1] >> 8 <= GameState.reachLimits[1]) {
                blockedSlot = 16;
                ok = false;
            } else {
                ok = isPassableAt(1) && isPassableAt(4) && isPassableAt(5);
            }
        } else if (dir == 0) {
            if (hitBox[2] >> 8 >= GameState.reachLimits[2]) {
                blockedSlot = 15;
                ok = false;
            } else {
                ok = isPassableAt(2) && isPassableAt(5) && isPassableAt(7);
            }
        } else if (dir == 6) {
            if (hitBox[3] >> 8 >= GameState.reachLimits[3]) {
                blockedSlot = 17;
                ok = false;
            } else {
                ok = isPassableAt(3) && isPassableAt(6) && isPassableAt(7);
            }
        } else {
            ok = isPassableAt(8);
        }
        if (ok) {
            this.posX = x;
            this.posY = y;
            if (dir != 4 && dir != 0) {
                if (dir == 2 || dir == 6) {
                    this.velY = vy;
                    this.accY = ay;
                }
            } else {
                this.velX = vx;
                this.accX = ax;
            }
            return -1;
        }
        this.posX = x;
        this.posY = y;
        switch (dir) {
            case 0:
                slideAlong(blockedSlot, 1, 0);
                break;
            case 2:
                slideAlong(blockedSlot, 0, -1);
                break;
            case 4:
                slideAlong(blockedSlot, -1, 0);
                break;
            case 6:
                slideAlong(blockedSlot, 0, 1);
                break;
            default:
                break;
        }
        if (dir != 4 && dir != 0) {
            if (this.velY != 0) {
                return -1;
            }
        } else if (this.velX != 0) {
            return -1;
        }
        return dir;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    // Positions are 8.8 fixed point and cells are 20 pixels wide.
    private void slideAlong(int slot, int stepX, int stepY) {
        updateBox(0);
        int cellX = (posX >> 8) / 20;
        int cellY = (posY >> 8) / 20;
        int cellTop = (hitBox[1] >> 8) / 20;
        int cellBottom = (hitBox[3] >> 8) / 20;
        int cellLeft = (hitBox[0] >> 8) / 20;
        int cellRight = (hitBox[2] >> 8) / 20;
        int pixX = posX >> 8;
        int pixY = posY >> 8;
        int checkX = cellX;
        int checkY = cellY;
        switch (slot) {
            case 0:
                checkX = cellLeft;
                checkY = cellY;
                pixX = hitBox[0] >> 8;
                pixY = posY >> 8;
                break;
            case 1:
                checkX = cellX;
                checkY = cellTop;
                pixX = posX >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 2:
                checkX = cellRight;
                checkY = cellY;
                pixX = hitBox[2] >> 8;
                pixY = posY >> 8;
                break;
            case 3:
                checkX = cellX;
                checkY = cellBottom;
                pixX = posX >> 8;
                pixY = hitBox[3] >> 8;
                break;
            case 4:
                checkX = cellLeft;
                checkY = cellTop;
                pixX = hitBox[0] >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 5:
                checkX = cellRight;
                checkY = cellTop;
                pixX = hitBox[2] >> 8;
                pixY = hitBox[1] >> 8;
                break;
            case 6:
                checkX = cellLeft;
                checkY = cellBottom;
                pixX = hitBox[0] >> 8;
                pixY = hitBox[3] >> 8;
                break;
            case 7:
                checkX = cellRight;
                checkY = cellBottom;
                pixX = hitBox[2] >> 8;
                pixY = hitBox[3] >> 8;
                break;
            default:
                break;
        }
        // Walks cell by cell in the step direction while isPassableAt holds. It stops at the first
        // cell where it does not.
        for (; isPassableAt(checkX, checkY); checkX += stepX, checkY += stepY) {}
        if (stepX != 0) {
            accX = 0;
            if (stepX == -1) {
                velX = (checkX + 1) * 20 + 2 - pixX << 8;
            } else {
                velX = checkX * 20 - 2 - pixX << 8;
            }
            if (GameState.abs(velX) <= 256) {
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
            if (GameState.abs(velY) <= 256) {
                velY = 0;
            }
        }
    }

    public static Actor createSprite(int x, int y, int spriteIndex, int skipped, int anim, int layer, int attribute) {
        Actor sprite;
        (sprite = createPlainSprite(x, y, spriteIndex, -1, anim, layer, attribute)).kind = 152;
        sprite.flags |= 4;
        sprite.setAnimation(sprite.getAnimId(), 1);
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

    public static boolean testFlag(int value, int bit) {
        if ((value & bit) != 0) {
            return true;
        }
        return false;
    }

    public final void resetMotion() {
        accY = 0;
        accX = 0;
        velY = 0;
        velX = 0;
    }

    public final boolean tryMove() {
        return moveTowardTarget(false);
    }

    public final boolean isPlacementValid() {
        sampleTiles();
        if (isPassableAt(4) && isPassableAt(5) && isPassableAt(6) && isPassableAt(7) && isPassableAt(8)) {
            return true;
        }
        return false;
    }

    // Moves up to the nearest actor hit by the current motion, then stops.
    public final boolean moveTowardTarget(boolean skipSpecial) {
        if (GameState.inputLocked) {
            return false;
        }
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        updateBox(0);
        int[] hb = this.hitBox;
        for (int idx = 0; idx < GameState.actorCount; idx++) {
            Actor actor;
            if ((actor = GameState.actors[idx]) != this && actor != null && (GameState.isAlly(actor) || GameState.isHostile(actor)) && (!skipSpecial || !actor.isSpecial())) {
                if ((actor.flags & 0x20000000) != 0 && (kind != 4 || actor.kind != 0)
                        && (kind != 0 || actor.kind != 1 || GameState.distance(actor.posX, actor.posY, actor.startX, actor.startY) < 20)) {
                    actor.updateBox(0);
                    int sweep;
                    if ((!GameState.intersects(hb, actor.hitBox) || GameState.distance(this.posX, this.posY, actor.posX, actor.posY)
                            > GameState.distance(this.posX + velX + accX, this.posY + velY + accY, actor.posX, actor.posY))
                            && (sweep = GameState.sweepHit(actor.hitBox, hb, GameState.directionOf(velX + accX, velY + accY))) >= 0 && sweep < bestDist) {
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
        if (!isPlacementValid()) {
            this.posX = savedX;
            this.posY = savedY;
        }
        resetMotion();
        return true;
    }

    final void updateAttachment() {
        if (player.target == null) {
            return;
        }
        player.target.addFlags(4);
        if (player.target.kind == 1) {
            player.target.params[14] = 0;
            player.target.params[12] = screenX;
            player.target.params[13] = screenY;
            player.target.onEvent(4);
            return;
        }
        if (player.target.kind == 17) {
            player.target.params[13] = 0;
            player.target.params[9] = screenX;
            player.target.params[10] = screenY;
            player.target.onEvent(6);
        }
    }

    static boolean isStateFive() {
        if (player.target == null) {
            return true;
        }
        if (player.target.kind == 1) {
            if (player.target.state == 5) {
                return true;
            }
            return false;
        }
        if (player.target.kind == 17) {
            if (player.target.state == 7) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isStateFour() {
        if (player.target == null) {
            return true;
        }
        if (player.target.kind == 1) {
            if (player.target.state == 4) {
                return true;
            }
            return false;
        }
        if (player.target.kind == 17) {
            if (player.target.state == 6) {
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
        for (int n = 0; n < count; n++) {
            int[] pos;
            int x = (pos = toFixedPoint(GameState.randomInt(0, 320), GameState.randomInt(0, 240)))[0];
            int y = pos[1];
            int variant = GameState.randomInt(0, 1);
            Actor actor;
            (actor = createPlainSprite(x, y, 45, -1, variant, 110, -1)).kind = 153;
            actor.flags |= 0x10004;
            actor.setAnimation(actor.getAnimId(), 1);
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
        if ((shift = GameState.cameraX + 320 - GameState.worldToScreen(bounds[2])) > 0) {
            GameState.cameraX = GameState.worldToScreen(bounds[0]) - 320 + shift;
            Model.setCamera(0, GameState.cameraX, GameState.cameraY);
            GameState.refreshView();
            ((Actor) player).restorePosition();
            for (int idx = 0; idx < GameState.actorCount; idx++) {
                switch (GameState.actors[idx].kind) {
                    case 5:
                    case 11:
                    case 152:
                        if (GameState.actors[idx].kind != 5) {
                            GameState.actors[idx].restorePosition();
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
        if (GameState.gameMode == 3) {
            return true;
        }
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

    private static int scaleHealthForDifficulty(int value) {
        if (GameState.displayScale == 2) {
            return value * 12 / 10;
        }
        if (GameState.displayScale == 0) {
            return value * 6 / 10;
        }
        return value;
    }

    static int scaleDamageForDifficulty(int value) {
        if (GameState.displayScale == 2) {
            return value * 15 / 10;
        }
        if (GameState.displayScale == 0) {
            return (value << 3) / 10;
        }
        return value;
    }

    public final void setAttribute(int slot, int value) {
        params[slot] = value;
    }

    final boolean isSolid() {
        if ((flags & 0x10000) != 0) {
            return true;
        }
        return false;
    }


    // Per-frame update, dispatched on the actor kind.
    void updateActor(boolean solidOnly)
    {
        // syncAnimFlag runs first, before the bubble is updated or any early return is taken.
        syncAnimFlag();
        if(bubble != null)
        {
            bubble.update();
            if(!bubble.isShown())
            {
                bubble = null;
            } else
            if(GameState.state == GameState.PLAY && hasFlag(16))
            {
                // While playing, with flag 16, the dialog is queued on the bubbles once
                // each frame while it stays shown.
                GameState.bubbles[GameState.bubbleCount++] = bubble;
                updateScreenPos();
            }
        }
        int elapsed = GameState.frameTime;
        if(GameState.isSlowMotion())
            elapsed /= GameState.slowFactor();
        // The model advances before the 0x200, solidOnly and dialog early returns. Animation
        // therefore keeps playing while the logic below is skipped. Flag 0x20000 is the only thing
        // here that freezes it.
        if(model != null && (flags & 0x20000) == 0)
            model.advance(elapsed);
        if((flags & 0x200) != 0)
            return;
        if(solidOnly && !isSolid())
            return;
        if(GameState.dialog != null && !hasFlag(16384))
            return;
        if(marker != null && marker.isAnimDone())
            releaseSpawned();
    dispatch:
        switch(kind)
        {
        case -1:
            flags = 32768;
            break;

        case 1:
        {
            int anim = getAnimId();
            if(params[0] == 18 && anim >= 20 && anim < 28)
            {
                if(animMode == -1)
                    setAnimation(anim, 1);
                if(!isAnimDone())
                    return;
                playAnimation(0, -1);
            }
            if(effect != null)
            {
                effect.update();
                if(effect.isFinished())
                    effect = null;
                if(carrier != null)
                    updateQuest();
                break;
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
                    updateQuest();
                    break;
                }
                onEvent(1);
                playAnimation(8, -1);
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
                    if(getAnimId() != 25 && getAnimId() != 72)
                        break;
                    posX = player.posX;
                    // Positions are 8-bit fixed point, so 5632 is 22 whole units above the player.
                    posY = player.posY - 5632;
                    if(animMode != 1)
                        setAnimation(getAnimId(), 1);
                    if(isAnimDone())
                    {
                        remove();
                        break dispatch;
                    }
                    break;
                }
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
                    // Flag 0x10 follows the player's marker only while 0x20 is clear.
                    if((flags & 0x20) == 0)
                    {
                        if(player.marker != null && (player.marker.flags & 0x10) == 0)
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
                if(GameState.rectsOverlap(player.hitBox, bounds) && player.target != null && player.target.kind == 17)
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
                    locateMarker(0);
                    // markerOffset is in whole units, so it is shifted into position units. The
                    // carried actor is placed one layer below the carrier.
                    target.posX = posX + (markerOffset[0] << 8);
                    target.posY = posY + (markerOffset[1] << 8);
                    target.layer = layer - 1;
                }
                switch(state)
                {
                case 0:
                    waypoint = GameState.findWaypoint(params[17]);
                    target = GameState.findActor(params[16]);
                    notifyTarget();
                    onEvent(1);
                    addFlags(65536);
                    break;

                case 1:
                    updateCarry();
                    if(waypoint != null)
                    {
                        turnToward(waypoint.posX, waypoint.posY);
                        playAnimation(9, -1);
                        if(target != null)
                        {
                            target.facing = facing;
                            target.playAnimation(1, -1);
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
                    if((scriptId = Indicator.lookup(params[4])) >= 0)
                    {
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
                if(cooldown <= 0 && state != 9)
                    onEvent(9);
                if(spriteId != 5002 && cooldown > 0 && state == 8)
                {
                    spawnAt(68, posX, posY);
                    showMarker();
                } else
                if(marker != null && marker.animMode == -1)
                {
                    releaseSpawned();
                }
                if(params[9] > 0)
                    params[9]--;
                int anim = getAnimId();
                boolean waitDone = false;
                if(state == 2)
                {
                    params[10]--;
                    waitDone = params[10] <= 0;
                }
                if(anim >= 64 && anim < 72 || anim >= 73 && anim < 81)
                {
                    if(!waitDone && !isAnimDone())
                    {
                        if(animMode == -1)
                            setAnimation(anim, 1);
                        break;
                    }
                    if(pendingAction >= 0)
                        setAnimation(pendingAction, 1);
                }
                Actor victim = player;
                switch(state)
                {
                case 0:
                    waypoint = GameState.findWaypoint(params[17]);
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
                    if(isHeavy())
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
                    if(animMode == -1)
                    {
                        if(isRigid())
                        {
                            onEvent(28);
                            break dispatch;
                        }
                        if(waypoint != null)
                        {
                            turnToward(waypoint.posX, waypoint.posY);
                            if(isHeavy())
                                playAnimation(56, -1);
                            else
                                playAnimation(8, -1);
                            onEvent(21);
                            break dispatch;
                        }
                        if(GameState.distanceBetween(this, victim) > 200 && victim == player
                                || !isPathClear(false, posX, posY, victim.posX, victim.posY))
                            return;
                        recoilFrom(victim);
                        break dispatch;
                    }
                    return;

                case 2:
                {
                    aimAt(victim);
                    if(isHeavy())
                        playAnimation(56, -1);
                    else
                        playAnimation(8, -1);
                    int dist = GameState.distanceBetween(this, victim);
                    if(dist > params[11] && params[10] > 0)
                    {
                        headTowards(victim, isHeavy() ? 256 : 512);
                    } else
                    if(params[10] <= 0)
                    {
                        if(testFlag(params[6], 1))
                        {
                            playAnimation(8, 1);
                            params[10] = 10;
                            params[13] = victim.posX;
                            params[14] = victim.posY;
                            onEvent(3);
                        }
                    } else
                    if(GameState.abs(dist - params[11]) <= 5)
                    {
                        // keep distance: strafe sideways around the victim
                        int speed = isHeavy() ? 256 : 512;
                        int heading = GameState.angleTo(victim.posX - posX, victim.posY - posY);
                        if(params[10] % 10 == 0)
                            params[12] = GameState.randomInt() > 0 ? GameState.strafeAngle : -GameState.strafeAngle;
                        int strafe = heading + params[12];
                        velX = GameState.cos(strafe) * speed >> 8;
                        velY = GameState.sin(strafe) * speed >> 8;
                    } else
                    {
                        // too close: back away from the victim
                        int speed = isHeavy() ? 256 : 512;
                        int heading = GameState.angleTo(posX - victim.posX, posY - victim.posY);
                        velX = GameState.cos(heading) * speed >> 8;
                        velY = GameState.sin(heading) * speed >> 8;
                    }
                    // updateBox, tryMoveBoth, moveTowardTarget and move run in this order in
                    // every moving state, so collision is resolved against the box for this frame's
                    // position.
                    updateBox(0);
                    tryMoveBoth(true);
                    moveTowardTarget(false);
                    move();
                    break dispatch;
                }

                case 3:
                {
                    if(animMode == 1 && !model.isAnimFinished())
                    {
                        int currentAnim;
                        if((currentAnim = getAnimId()) >= 8 && currentAnim < 16)
                            return;
                        playAnimation(8, 1);
                        break dispatch;
                    }
                    params[10]--;
                    turnToward(params[13], params[14]);
                    playAnimation(8, -1);
                    int dist = GameState.distance(posX, posY, params[13], params[14]);
                    victim.updateBox(1);
                    if(dist > 15 && params[10] > 0 && !GameState.rectsOverlap(bounds, victim.hurtBox))
                    {
                        headTowards(params[13], params[14], 3840);
                        updateBox(0);
                        tryMoveBoth(true);
                        moveTowardTarget(false);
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
                    if(animMode == -1)
                        setAnimation(getAnimId(), 1);
                    updateBox(2);
                    if(victim == player)
                    {
                        if(GameState.rectsOverlap(attackBox, victim.hurtBox))
                            player.tryDamage(isHeavy() ? 400 : 300, this);
                    } else
                    {
                        victim.updateBox(1);
                    }
                    if(isAnimDone())
                    {
                        if(testFlag(params[6], 16))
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
                    if(isHeavy())
                    {
                        updateBox(2);
                        boolean hit = false;
                        if(victim == player)
                        {
                            if(GameState.rectsOverlap(attackBox, player.hitBox))
                            {
                                player.tryDamage(isHeavy() ? 400 : 300, this);
                                hit = true;
                            }
                            int currentAnim = getAnimId();
                            int frameIndex = getSubFrame();
                            for(int step = 1; step < 4 && !hit; step++)
                            {
                                if(attackBox == null)
                                    attackBox = new int[4];
                                else
                                    GameState.resetArray(attackBox);
                                computeBounds(currentAnim, frameIndex, step + 2, attackBox, flags & 7);
                                if(GameState.rectsOverlap(attackBox, player.hitBox))
                                {
                                    player.tryDamage(isHeavy() ? 400 : 300, this);
                                    hit = true;
                                }
                            }
                        }
                    }
                    if(animMode == -1)
                        setAnimation(getAnimId(), 1);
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
                    GameState.interpolateCurve(GameState.toScreenX(params[10]), GameState.toScreenY(params[11]), GameState.toScreenX(params[10] + params[13] >> 1),
                            GameState.toScreenY((params[11] + params[14] >> 1) - 20480), GameState.toScreenX(params[13]),
                            GameState.toScreenY(params[14]), params[15] * 255 / 8);
                    screenX = GameState.curveX;
                    screenY = GameState.curveY;
                    restorePosition();
                    break dispatch;

                case 13:
                    if(params[9] > 0 && !GameState.isInside(bounds, GameState.zoneBounds))
                        params[9] = 0;
                    if(params[9] > 0)
                    {
                        params[9]--;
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
                    headTowards(victim, 3840);
                    updateBox(0);
                    tryMoveBoth(true);
                    moveTowardTarget(false);
                    move();
                    if(GameState.isInside(bounds, GameState.zoneBounds))
                    {
                        playAnimation(0, -1);
                        onEvent(1);
                        break dispatch;
                    }
                    return;

                case 15:
                    if(animMode != -1 && !isAnimDone())
                        return;
                    playAnimation(32, -1);
                    break dispatch;

                case 21:
                {
                    int dist = GameState.distanceBetween(this, victim);
                    boolean facingVictim;
                    if(dist <= 200 && victim == player)
                    {
                        int diff = GameState.abs(GameState.angleTo(victim.posX - posX, victim.posY - posY) - angle);
                        facingVictim = diff < 16 || diff > 240;
                    } else
                    {
                        facingVictim = false;
                    }
                    boolean spotted = facingVictim || isPathClear(false, posX, posY, victim.posX, victim.posY);
                    if(!spotted && params[9] <= 0)
                    {
                        // patrol along the waypoint chain
                        if(moveTowards(waypoint.posX, waypoint.posY, isHeavy() ? 256 : 512))
                        {
                            waypoint = GameState.findWaypoint(waypoint.nextId);
                            if(waypoint == null)
                            {
                                onEvent(1);
                                break dispatch;
                            }
                            turnToward(waypoint.posX, waypoint.posY);
                            if(isHeavy())
                            {
                                playAnimation(56, -1);
                                break dispatch;
                            }
                            playAnimation(8, -1);
                            break dispatch;
                        }
                        return;
                    }
                    recoilFrom(victim);
                    break dispatch;
                }

                case 27:
                    if(isAnimDone())
                    {
                        if(bubble != null)
                        {
                            bubble.reset();
                            bubble = null;
                        }
                        params[10] = 0;
                        onEvent(2);
                        break dispatch;
                    }
                    return;

                case 28:
                    aimAt(victim);
                    playAnimation(8, 1);
                    if(GameState.distanceBetween(this, victim) <= 20)
                    {
                        playAnimation(16, 1);
                        onEvent(29);
                        break dispatch;
                    }
                    headTowards(victim.posX, victim.posY, 819);
                    updateBox(0);
                    tryMoveBoth(true);
                    moveTowardTarget(true);
                    move();
                    break dispatch;

                case 29:
                    if(animMode != -1 && !isAnimDone())
                        return;
                    GameState.playSound(30);
                    playAnimation(24, 1);
                    onEvent(30);
                    break dispatch;

                case 30:
                    updateBox(2);
                    if(GameState.rectsOverlap(attackBox, player.hitBox))
                        player.tryDamage(50, this);
                    if(animMode != -1 && !isAnimDone())
                        return;
                    playAnimation(8, -1);
                    onEvent(28);
                    break dispatch;

                case 31:
                    if(animMode != -1 && !isAnimDone())
                        return;
                    playAnimation(8, -1);
                    onEvent(28);
                    return;

                default:
                    return;
                }
                if(animMode == -1)
                    setAnimation(getAnimId(), 1);
                if(isAnimDone())
                {
                    if(isHeavy())
                    {
                        playAnimation(16, -1);
                    } else
                    {
                        if(testFlag(params[6], 16))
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
                if(victim == player && GameState.rectsOverlap(attackBox, victim.hurtBox))
                {
                    player.tryDamage(isHeavy() ? 400 : 300, this);
                    break;
                }
            }
            return;
        }

        case 5:
            updateState();
            return;

        case 6:
            if(player.cooldown > 0 && (GameState.roundCount > 0 || !player.isBusy())
                    && (player.state == 3 || player.state == 2 || player.state == 4 || player.state == 5))
            {
                setAnimation(params[0], -1);
                switch(params[0])
                {
                case 0:
                    if(params[2] >= 0)
                    {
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
                            if(GameState.fadePhase == 0)
                            {
                                // params[11] = 1 latches the capture. The params[11] != 1 test
                                // above then keeps it running even after the player has left the
                                // zone, until fadeAlpha reaches 255 and clears the latch.
                                params[11] = 1;
                                GameState.startFadeOut();
                                player.onEvent(4);
                            }
                            if(GameState.fadeAlpha == 255)
                            {
                                params[11] = 0;
                                warpPlayerTo(target);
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
                        // The area settings must be set before switchScreen(AREA) reads them, and
                        // player input is disabled first.
                        GameState.nextArea = params[3];
                        GameState.nextEntry = params[4];
                        GameState.spawnFlag = false;
                        GameState.spawnLayer = 2;
                        GameState.spawnDelay = 20;
                        player.pause();
                        GameState.dropHeldKeys(true);
                        GameState.switchScreen(GameState.AREA);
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
            if((anim = getAnimId()) >= 25 && anim < 33)
            {
                if(!isAnimDone())
                {
                    if(animMode == -1)
                        setAnimation(anim, 1);
                    break;
                }
                if(pendingAction >= 0)
                    setAnimation(pendingAction, 1);
            }
            switch(state)
            {
            case 0:
                markerTable = getMarkerTable(params[0]);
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
                        playerFollower = this;
                        addFlags(4);
                    } else
                    {
                        target = GameState.findActor(params[6]);
                        actorFollower = this;
                        addFlags(4);
                    }
                } else
                {
                    new StringBuffer().append("No Link actor of this:").append(spriteId);
                }
                onEvent(1);
                break dispatch;

            case 1:
                if(player.target != null && !GameState.busy && player.target.effect == null
                        && (player.target.kind == 4 || player.target.kind == 32))
                {
                    playAnimation(61, 1);
                    params[7] = 5;
                    onEvent(3);
                    break dispatch;
                }
                if(target != null)
                {
                    if(playerFollower != this && actorFollower != this || player.state != 5)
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
                if(GameState.distanceBetween(this, target) <= 40)
                {
                    pathCache = null;
                    onEvent(1);
                }
                moveTowards(target.posX, target.posY, 2304);
                break dispatch;

            case 3:
                if(player.target != null && !GameState.busy && player.target.effect == null)
                {
                    aimAt(player.target);
                    if(isAnimDone())
                        playAnimation(61, -1);
                    if(animMode == -1)
                    {
                        // The actor fires only after the params[7] countdown has gone below zero.
                        // A zero marker offset fires nothing and leaves the countdown where it
                        // is.
                        if(params[7] < 0 && player.currentAction != null)
                        {
                            playAnimation(53, 1);
                            locateMarker(0);
                            if(markerOffset[0] == 0 && markerOffset[1] == 0)
                                break;
                            int shotX = posX + (markerOffset[0] << 8);
                            int shotY = posY + (markerOffset[1] << 8);
                            player.currentAction.spawn(shotX, shotY, headingTo(shotX, shotY, player.target), 2, markerOffset[0], markerOffset[1]);
                            playAnimation(8, -1);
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
                // The playerFollower waits until the player leaves state 5. The actorFollower
                // waits until the playerFollower is in state 1 or the player is in state 2.
                if(playerFollower == this ? !((Actor) player).isState(5) : actorFollower == this && (playerFollower.state == 1 || ((Actor) player).isState(2)))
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
            updateProjectile();
            return;

        case 13:
            updateBox(0);
            updateBox(1);
            switch(state)
            {
            case 0:
                onEvent(1 + getAnimId() % 4);
                break;

            case 1:
                if(anyUnitInZone(hurtBox))
                {
                    onEvent(4);
                    GameState.playSound(41);
                    // Door animations come in groups of four, and getAnimId() / 4 << 2 rounds down
                    // to the start of the group. Frame 9 gives 8, and +3 then selects 11. State 0
                    // picks the initial state 1 to 4 from the position within the group.
                    setAnimation((getAnimId() / 4 << 2) + 3, 1);
                }
                break;

            case 2:
                if(isAnimDone())
                {
                    onEvent(1);
                    setAnimation(getAnimId() / 4 << 2, 1);
                }
                break;

            case 3:
                if(!anyUnitInZone(hurtBox))
                {
                    onEvent(2);
                    setAnimation((getAnimId() / 4 << 2) + 1, 1);
                }
                break;

            case 4:
                if(isAnimDone())
                {
                    onEvent(3);
                    setAnimation((getAnimId() / 4 << 2) + 2, 1);
                }
                break;

            default:
                break;
            }
            // push the player out to the nearer side
            if(GameState.rectsOverlap(player.hitBox, hitBox))
            {
                if(GameState.abs(player.posX - hitBox[0]) < GameState.abs(player.posX - hitBox[2]))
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
                    updateQuest();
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
                int dist = GameState.distanceBetween(this, player);
                if(GameState.rectsOverlap(hitBox, player.hitBox) || dist <= 20)
                    player.tryDamage(100, this);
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
                    if(params[1] > 0)
                    {
                        removeAllProjectiles();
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
                if(GameState.rectsOverlap(player.hurtBox, bounds) && (GameState.cameraZone == null || GameState.cameraZone == this || !GameState.isLocked(GameState.cameraZone)))
                {
                    GameState.cameraZone = this;
                    addFlags(4);
                    GameState.resetArray(GameState.cameraBox);
                    // posX >> 8 gives whole units. isPassableAt below takes cells of 20 units, so
                    // posX 25600 gives unit 100, which is cell 5.
                    int playerX = player.posX >> 8;
                    int playerY = player.posY >> 8;
                    if((params[1] & 1) != 0)
                    {
                        GameState.cameraBox[0] = bounds[0] >> 8;
                        if(params[0] == 1 && playerX < GameState.cameraBox[0] + 20)
                            playerX = GameState.cameraBox[0] + 20;
                    }
                    if((params[1] & 2) != 0)
                    {
                        GameState.cameraBox[1] = bounds[1] >> 8;
                        if(params[0] == 1 && playerY < GameState.cameraBox[1] + 50)
                            playerY = GameState.cameraBox[1] + 50;
                    }
                    if((params[1] & 4) != 0)
                    {
                        int right = bounds[2] >> 8;
                        GameState.cameraBox[2] = right - 320;
                        if(params[0] == 1 && playerX > right - 20)
                            playerX = right - 20;
                    }
                    if((params[1] & 8) != 0)
                    {
                        int bottom = bounds[3] >> 8;
                        GameState.cameraBox[3] = bottom - 240;
                        if(params[0] == 1 && playerY > bottom - 20)
                            playerY = bottom - 20;
                    }
                    if(isPassableAt(playerX / 20, playerY / 20))
                    {
                        player.posX = playerX << 8;
                        player.posY = playerY << 8;
                        break;
                    }
                } else
                if(GameState.cameraZone == this)
                {
                    GameState.cameraZone = null;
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
                // matching facing and accX reset. params[1] is handed to the player before
                // the player enters state 10.
                case 5:
                    player.facing = 2;
                    player.accX = 0;
                    player.velX = 0;
                    player.velY = -Player.baseSpeed;
                    player.accY = 0;
                    break;

                case 6:
                    player.facing = 6;
                    player.accX = 0;
                    player.velX = 0;
                    player.velY = Player.baseSpeed;
                    player.accY = 0;
                    break;

                case 7:
                    player.facing = 4;
                    player.accY = 0;
                    player.velY = 0;
                    player.velX = -Player.baseSpeed;
                    player.accX = 0;
                    break;

                case 8:
                    player.facing = 0;
                    player.accY = 0;
                    player.velY = 0;
                    player.velX = Player.baseSpeed;
                    player.accX = 0;
                    break;

                default:
                    break;
                }
                player.pushBackText = params[1];
                player.onEvent(10);
                break;
            }
            if(((Actor) player).isState(10) && player.isAnimDone())
            {
                GameState.clearSelection();
                player.accX = 0;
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
            if(player.target != null)
            {
                // The marker tracks the player's target and keeps the last position in params[0]
                // and params[1]. If the target is frozen and not of kind 11, the marker shows
                // idle frame 0.
                params[0] = player.target.posX;
                params[1] = player.target.posY;
                if(!player.target.isUnfrozen() && player.target.kind != 11)
                {
                    setAnimation(0, -1);
                    posX = params[0];
                    posY = params[1];
                    break;
                }
                if(player.previousTarget != player.target)
                    setAnimation(4, 1);
                else
                if(isAnimDone() && getAnimId() == 4)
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
            updateEffect();
            return;

        default:
            break;
        }
    }


    private void updateQuest() {
        if (this.carrier == null) {
            return;
        }
        switch (this.carrier.params[1]) {
        case 0:
        case 10:
            this.hideMarker();
            break;
        case 1:
            if (enabled && this.spawnAt(0, this.posX, this.bounds[1] - 2560))
                this.showMarker();
            else
                this.hideMarker();
            if (player.target == this && GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
                GameState.triggerStory(this.carrier.params[2], 0);
                this.carrier.params[1] = 2;
                return;
            }
            break;
        case 2:
            if (enabled && this.spawnAt(2, this.posX, this.bounds[1] - 2560)) {
                this.showMarker();
                return;
            }
            this.hideMarker();
            return;
        case 3:
            if (enabled && this.spawnAt(3, this.posX, this.bounds[1] - 2560))
                this.showMarker();
            else
                this.hideMarker();
            if (player.target == this && GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
                this.carrier.params[1] = 0;
                return;
            }
            break;
        case 4:
            if (this.spawnAt(1, this.posX, this.bounds[1] - 2560))
                this.showMarker();
            if (player.target == this && GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
                GameState.triggerStory(this.carrier.params[2], 1);
                this.carrier.params[1] = 2;
                return;
            }
            break;
        case 5:
            if (this.spawnAt(2, this.posX, this.bounds[1] - 2560)) {
                this.showMarker();
                return;
            }
            break;
        case 6:
            if (this.spawnAt(4, this.posX, this.bounds[1] - 2560))
                this.showMarker();
            if (player.target == this && GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
                this.carrier.params[1] = 10;
                return;
            }
            break;
        case 8:
            this.carrier.params[1] = 0;
            return;
        case 9:
            this.carrier.params[1] = 10;
            return;
        }
    }

    private void defeat() {
        this.effect = null;
        this.cooldown = 0;
        this.hideMarker();
        this.removeFlags(536870976);
        this.playAnimation(64, 1);
        this.onEvent(15);
        countDefeat();
    }

    private static void countDefeat() {
        GameState.defeatedCount ++;
    }

    // Applies a hit to a unit; returns true when the hit took effect.
    private boolean takeDamage(int damage, int mode) {
        if (this.kind == 4) {
            this.effect = null;
            if (this.cooldown >= 0 && this.state != 15 && this.state != 16) {
                if (this.isRigid()) {
                    if (this.state != 31 && this.state != 9) {
                        this.cooldown -= damage;
                        if (this.cooldown > 0) {
                            GameState.playSound(18);
                            this.playAnimation(32, 1);
                            this.onEvent(31);
                        }
                        else {
                            GameState.playSound(21);
                            this.playAnimation(40, 1);
                            this.onEvent(9);
                            countDefeat();
                        }
                        return true;
                    }
                    return false;
                }
                if (mode == 1) {
                    GameState.playSound(21);
                    this.cooldown = 0;
                    this.hideMarker();
                    this.removeFlags(536870976);
                    this.playAnimation(64, 1);
                    this.onEvent(15);
                    countDefeat();
                    return false;
                }
                this.cooldown -= damage;
                if (this.cooldown > 0) {
                    GameState.playSound(18);
                    boolean busy = this.state == 3 || this.state == 6 || this.state == 7 || this.state == 5;
                    if (!busy) {
                        int current = this.getAnimId();
                        if (current < 64 || current >= 72) {
                            this.pendingAction = current;
                        }
                        this.playAnimation(64, 1);
                    }
                    this.params[9] = 5;
                    int saved = this.params[10];
                    this.setupKnockback();
                    this.params[10] = saved;
                    this.onEvent(2);
                }
                else {
                    GameState.playSound(21);
                    this.pendingAction = -1;
                    this.playAnimation(40, 1);
                    this.onEvent(9);
                    countDefeat();
                    Actor drop;
                    if (this.params[16] > 0 && (drop = GameState.findActor(this.params[16])) != null) {
                        drop.posX = this.posX;
                        drop.posY = this.posY;
                        drop.unfreeze();
                    }
                    if (this.spriteId == 5002 && spawnCount > 0) {
                        spawnCount --;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private void notifyTarget() {
        if (this.target != null) {
            this.target.updateBox(0);
            if (GameState.isSameGroup(this.target.layer, player.layer)) {
                GameState.showNotice(18);
            }
        }
    }

    private void recoilFrom(Actor other) {
        this.aimAt(other);
        if (this.isHeavy()) {
            this.playAnimation(56, -1);
        }
        this.playAnimation(8, -1);
        this.setupKnockback();
        this.onEvent(2);
    }

    public final boolean isMarked() {
        return testFlag(this.params[6], 32);
    }

    private void drawHealthBar(Graphics graphics, int value, int maxValue, int x, int y) {
        if (GameState.state == GameState.OVERVIEW) {
            return;
        }
        if (this.effect == null && (!GameState.showTaggedBarsOnly || this.hasFlag(65536))) {
            if (y > 0 && y < 240) {
                GameState.sprites[4].drawFrame(graphics, 14, 0, x, y, 0);
                // clip the filled bar to the current share of its 46 pixel width
                GameState.setClip(x - 23, y - 10, GameState.max(5, value * 46 / maxValue), 20);
                GameState.sprites[4].drawFrame(graphics, 15, 0, x, y, 0);
                GameState.setClip(0, 0, 320, 240);
            }
        }
    }

    private boolean isRigid() {
        return testFlag(this.params[6], 128);
    }

    private boolean isHeavy() {
        return testFlag(this.params[6], 2);
    }

    // Mirrors an angle (0..255) around the given axis, nudged by 32 away from it.
    private static int reflectAngle(int angle, int axis) {
        int opposite = (angle + 128) % 256;
        int base = axis % 256;
        int result = base - (opposite - base);
        if (opposite >= base) {
            result -= 32;
        }
        else {
            result += 32;
        }
        return result;
    }

    private void setupKnockback() {
        if (testFlag(this.params[6], 1)) {
            if (testFlag(this.params[6], 16)) {
                this.params[10] = 25;
            }
            else {
                this.params[10] = 20;
            }
            this.params[11] = 80;
        }
        else if (this.isHeavy()) {
            this.params[10] = 40;
            this.params[11] = 70;
        }
        this.params[12] = GameState.randomInt() > 0 ? GameState.pushSpeed : -GameState.pushSpeed;
    }

    private void headTowards(Actor other, int speed) {
        this.headTowards(other.posX, other.posY, speed);
    }

    private void headTowards(int x, int y, int speed) {
        if (!this.isPathClear(true, x, y, this.posX, this.posY)) {
            this.velX = 0;
            this.velY = 0;
            return;
        }
        int theta = GameState.angleTo(x - this.posX, y - this.posY);
        this.velX = GameState.cos(theta) * speed >> 8;
        this.velY = GameState.sin(theta) * speed >> 8;
    }

    public static void killAllUnits() {
        for (int i = 0; i < GameState.actorCount; i++) {
            Actor actor = GameState.actors[i];
            if (actor.kind == 4) {
                actor.addFlags(81924);
                actor.params[9] = 0;
                if (actor.cooldown > 0) {
                    actor.cooldown = 1;
                }
                actor.takeDamage(55555, 0);
            }
        }
    }

    private void updateSpawner() {
        switch (this.state) {
        case 0:
            spawnCount = 0;
            this.addFlags(4);
            if (this.params[2] < 0 || this.params[2] > 3) {
                this.waypoint = GameState.findWaypoint(this.params[2]);
                if (this.waypoint == null)
                    this.remove();
                this.onEvent(3);
                return;
            }
            this.onEvent(1);
            return;
        case 1: {
            this.params[9] = 0;
            int budget = this.params[3];
            int x = 0, y = 0, xstep = 0, ystep = 0;
            switch (this.params[2]) {
            case 0:
                x = GameState.viewBounds[2] + ScreenConstants.baseWidth;
                y = player.posY;
                ystep = ScreenConstants.baseHeight;
                break;
            case 1:
                x = player.posX;
                y = GameState.viewBounds[1] - ScreenConstants.baseHeight;
                xstep = ScreenConstants.baseWidth;
                break;
            case 2:
                x = GameState.viewBounds[0] - ScreenConstants.baseWidth;
                y = player.posY;
                ystep = ScreenConstants.baseHeight;
                break;
            case 3:
                x = player.posX;
                y = GameState.viewBounds[3] + ScreenConstants.baseHeight;
                xstep = ScreenConstants.baseWidth;
                break;
            }
            int back = 0;
            int forward = 0;
            int n = 0;
            int testX = x;
            int testY = y;
            boolean searchBack = true;
            while (budget > 0) {
                int cost;
                // params[12] == 0 always uses cost 5, which creates a kind-32 object. Otherwise a
                // cost of 1..3 is drawn until it fits the remaining budget.
                if (this.params[12] == 0)
                    cost = 5;
                else
                    do
                        cost = spawnCosts[GameState.randomRange(0, spawnCosts.length)];
                    while (cost > budget);
                int cnt = 0;
                if (n > 0) {
                    // search alternately backwards and forwards along the edge for a free spot
                    while (true) {
                        if (++cnt > 36) {
                            testX = x;
                            testY = y;
                            break;
                        }
                        if (searchBack) {
                            back ++;
                            testX -= back * xstep;
                            testY -= back * ystep;
                        }
                        else {
                            forward ++;
                            testX += forward * xstep;
                            testY += forward * ystep;
                        }
                        if (this.isPassableAt((testX >> 8) / 20, (testY >> 8) / 20))
                            break;
                        searchBack = !searchBack;
                        testX = x;
                        testY = y;
                    }
                }
                if (testX == x && testY == y) {
                    new StringBuffer().append("Cannot find Stand pos:").append(testX >> 8).append(",").append(testY >> 8);
                }
                else {
                    if (cost == 5) {
                        short block[] = new short[20];
                        block[0] = 32;
                        block[1] = 5002;
                        block[2] = (short)(testX >> 8);
                        block[3] = (short)(testY >> 8);
                        block[4] = 2;
                        block[5] = 0;
                        block[6] = 68;
                        block[7] = 20;
                        block[8] = -1;
                        block[9] = -1;
                        block[10] = -1;
                        block[11] = 80;
                        block[12] = 300;
                        block[13] = 201;
                        block[14] = 20;
                        block[15] = -1;
                        block[16] = 0;
                        block[17] = -1;
                        block[18] = -1;
                        block[19] = 0;
                        block[17] = 445;
                        Actor obj = Actor.create(32, block);
                        obj.aimAt(player);
                        obj.playAnimation(1, -1);
                    }
                    else
                        spawnEnemy(testX, testY, cost);
                    new StringBuffer().append("create Tmp Enemy(max,cur):").append(budget).append(",").append(cost).append(",")
                    .append(GameState.toTileX(testX))
                    .append(",")
                    .append(GameState.toTileY(testY));
                }
                budget -= cost;
                n ++;
                // spawnCount caps spawns per wave at params[8] whatever budget is left.
                if (++spawnCount >= this.params[8])
                    break;
            }
            spawnCount = 0;
            this.onEvent(2);
            return;
        }
        case 2:
            if (this.params[7] <= 0) {
                this.remove();
                return;
            }
            ++this.params[10];
            if (this.params[10] >= this.params[5]) {
                this.params[10] = 0;
                this.params[3] += this.params[6];
                if (this.params[3] >= this.params[4])
                    this.params[3] = this.params[4];
            }
            ++this.params[9];
            if (this.params[9] >= this.params[7]) {
                if (spawnCount < this.params[8]) {
                    this.params[9] = 0;
                    if (this.waypoint != null) {
                        this.params[11] = 0;
                        this.onEvent(3);
                        return;
                    }
                    this.onEvent(1);
                    return;
                }
                // With the spawn cap reached the interval counter holds at its limit, so a new
                // wave starts on the first tick spawnCount falls below params[8].
                this.params[9] = this.params[7];
                return;
            }
            break;
        case 3:
            this.params[9] = 0;
            ++this.params[11];
            spawnCount ++;
            // The waypoint sequence ends after params[3] spawns or once spawnCount passes params[8].
            if ((this.params[11] > this.params[3]) || spawnCount > this.params[8]) {
                spawnCount = 0;
                this.onEvent(2);
                return;
            }
            spawnEnemy(this.waypoint.posX, this.waypoint.posY, 4);
            new StringBuffer().append("create Tmp Spider:").append(this.params[11]).append(",").append(GameState.toTileX(this.waypoint.posX)).append(",")
            .append(GameState.toTileY(this.waypoint.posY));
            this.onEvent(4);
            return;
        case 4:
            ++this.params[9];
            // Spawns at the waypoint are 10 ticks apart.
            if (this.params[9] >= 10) {
                this.onEvent(3);
            }
            break;
        }
    }

    private static Actor spawnEnemy(int x, int y, int type) {
        short block[] = new short[17];
        block[0] = 4;
        block[1] = 5002;
        block[2] = (short)(x >> 8);
        block[3] = (short)(y >> 8);
        block[4] = 0;
        block[5] = -1;
        block[6] = 0;
        block[7] = 68;
        block[8] = 20;
        block[9] = -1;
        block[10] = -1;
        block[13] = -1;
        block[14] = -1;
        block[15] = -1;
        switch (type) {
        case 1:
            block[11] = 250;
            block[12] = 17;
            block[15] = 326;
            break;
        case 2:
            block[11] = 400;
            block[12] = 1;
            block[15] = 324;
            break;
        case 3:
            block[5] = 1;
            block[11] = 800;
            block[12] = 2;
            block[15] = 325;
            break;
        case 4:
            block[11] = 50;
            block[4] = 4;
            block[12] = 128;
            block[15] = 328;
            break;
        }
        Actor obj = Actor.create(4, block);
        obj.aimAt(player);
        obj.playAnimation(8, -1);
        return obj;
    }

    public final boolean moveTowards(int x, int y, int speed) {
        boolean arrived = false;
        if (this.posX != x || this.posY != y) {
            int theta = GameState.angleTo(x - this.posX, y - this.posY);
            this.velX = (speed * GameState.cos(theta)) >> 8;
            this.velY = (speed * GameState.sin(theta)) >> 8;
            this.posX += this.velX;
            this.posY += this.velY;
            this.velX = 0;
            this.velY = 0;
            // speed is in position units (256 per pixel). Once both axes are within speed >> 8
            // pixels the actor snaps onto the target. Example: speed 512 snaps within 2 pixels.
            speed = speed >> 8;
            if (GameState.abs((this.posX - x) >> 8) <= speed && GameState.abs((this.posY - y) >> 8) <= speed) {
                this.posX = x;
                this.posY = y;
                arrived = true;
            }
        }
        else
            arrived = true;
        return arrived;
    }

    public final void playAnimation(int key, int duration) {
        if (this.kind == 7 && this.params[0] == 9)
            this.setAnimation(this.facing / 2, duration);
        else
            this.setAnimation(key + this.facing, duration);
    }


    private void updateProjectile() {
        // shift the position trail back by one entry and store the current position in front
        if (this.history != null) {
            for (int i = this.history.length / 2 - 1; i > 0; i--) {
                this.history[i << 1] = this.history[i - 1 << 1];
                this.history[(i << 1) + 1] = this.history[(i - 1 << 1) + 1];
            }
            this.history[0] = this.posX;
            this.history[1] = this.posY;
        }
        if (this.target != null) {
            this.target.posX = this.posX;
            this.target.posY = this.posY + GameState.randomInt(50);
        }
        // params[10] is this actor's age in ticks (incremented at the end of updateProjectile). Once it
        // passes the behavior's limit, the actor spawns its effects and removes itself. The early
        // return skips that increment.
        if (this.behavior != null && this.behavior.kind == 213 && this.params[10] > this.behavior.getParam(6)) {
            createSprite(this.posX, this.posY, this.behavior.getParam(2), -1, this.behavior.getParam(5), 103, -1);
            Unit follower;
            if ((follower = this.behavior.findFollower()) != null) {
                GameState.playSound(29);
                follower.spawn(this.posX, this.posY, 0, this.params[5], 0, 0);
            }
            this.remove();
            return;
        }
        if (this.behavior != null && this.behavior.kind == 217 && this.params[10] >= this.behavior.getParam(6) && this.params[5] != 1) {
            this.removeFlags(64);
            if (this.params[10] == this.behavior.getParam(6)) {
                this.setAnimation(this.behavior.getParam(5), 1);
                if (this.target != null && this.behavior.getParam(11) >= 0) {
                    this.target.setAnimation(this.behavior.getParam(11), 1);
                }
            }
            if (this.params[10] % 2 == 0) {
                int step = 256 / (this.behavior.getParam(7) + 1);
                Unit follower;
                if ((follower = this.behavior.findFollower()) != null) {
                    follower.spawn(this.posX, this.posY, this.params[15], this.params[5], 0, 0);
                    this.params[15] += step;
                }
            }
        }
        switch (this.state) {
            case 0:
                if (this.params[7] <= 0 && this.params[14] != 6 && this.params[14] != 8) {
                    this.params[7] = 10;
                }
                if (this.params[5] == 3) {
                    this.onEvent(4);
                    break;
                }
                if (this.params[6] > 0) {
                    this.params[6] += GameState.randomRange(-10, 10) * this.params[6] / 100;
                }
                this.onEvent(1);
                break;
            case 1:
                if (this.params[14] != 6 && this.params[14] != 8 || !this.isAnimDone()) {
                    this.velX = GameState.cos(this.params[4]) * this.params[7];
                    this.velY = GameState.sin(this.params[4]) * this.params[7];
                    this.move();
                    this.updateBox(3);
                    if (this.velX == 0 && this.velY == 0 && this.params[14] != 6 && this.params[14] != 8
                        || !GameState.rectOverlap(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3],
                        GameState.viewBounds[0] - ScreenConstants.baseWidth, GameState.viewBounds[1] - ScreenConstants.baseWidth,
                        GameState.viewBounds[2] + ScreenConstants.baseWidth, GameState.viewBounds[3] + ScreenConstants.baseWidth)) {
                        this.onEvent(3);
                        break;
                    }
                    Actor other = player;
                    this.updateBox(0);
                    // index -1 stands for the player, the others walk the actor list
                    for (int i = -1; i < GameState.actorCount; i++) {
                        if (i >= 0) {
                            other = GameState.actors[i];
                        }
                        if ((other.flags & 32768) == 0 && other != this) {
                            other.updateBox(1);
                            boolean canHit;
                            if (other.kind != 0 && other.kind != 7) {
                                canHit = (other.kind == 4 || other.isSpecialAction() || other.isSpecialUnit()
                                    || other.canAttackTarget() || other.kind == 32 || other.kind == 11)
                                    && (this.params[5] == 1 || this.params[5] == 2);
                            } else {
                                canHit = this.params[5] == 0 || this.params[5] == 3 || this.params[5] == 4;
                            }
                            if (canHit && GameState.intersects(this.hitBox, other.hurtBox)) {
                                boolean critical = GameState.randomRange(0, 100) > 80;
                                if (GameState.bonusTimer > 0) {
                                    critical = true;
                                }
                                if (critical) {
                                    this.params[6] = this.params[6] * 15 / 10;
                                }
                                if (this.params[3] % 2 != 0) {
                                    this.params[6] = this.params[6] << 1;
                                }
                                switch (other.kind) {
                                    case 0:
                                        player.applyDamageWithHit(this.params[6], this, critical);
                                        break;
                                    case 4:
                                        if (other.cooldown > 0) {
                                            if (other.kind == 4 && other.params[0] == 17 && other.params[1] == 2) {
                                                GameState.playSound(18);
                                                break;
                                            }
                                            boolean handled;
                                            if (other.state == 22) {
                                                other.params[9] = 5;
                                                if (testFlag(other.params[6], 64)) {
                                                    other.onEvent(25);
                                                } else {
                                                    other.onEvent(19);
                                                }
                                                handled = true;
                                            } else {
                                                handled = false;
                                            }
                                            if (!handled) {
                                                boolean deflect;
                                                if (deflect = other.kind == 4 && other.params[9] <= 0 && this.params[14] != 1) {
                                                    if (other.isHeavy()) {
                                                        deflect = GameState.randomRange(0, 100) <= 40;
                                                    } else {
                                                        deflect = GameState.randomRange(0, 100) <= 20;
                                                    }
                                                }
                                                // a successful block sends the projectile back
                                                if (deflect && !testFlag(other.params[6], 16)
                                                    && (other.state == 1 || other.state == 2 || other.state == 3)) {
                                                    int current;
                                                    if ((current = other.getAnimId()) < 73 || current >= 81) {
                                                        other.pendingAction = current;
                                                    }
                                                    other.params[9] = 5;
                                                    other.isHeavy();
                                                    GameState.playSound(25);
                                                    other.playAnimation(73, 1);
                                                    this.params[4] = reflectAngle(this.params[4], other.angle);
                                                    this.velX = -this.velX;
                                                    this.velY = -this.velY;
                                                    this.params[7] <<= 1;
                                                    this.move();
                                                    return;
                                                }
                                                other.takeDamage(this.params[6], this.params[14]);
                                                this.posX = other.posX;
                                                this.posY = other.bounds[1] + other.bounds[3] >> 1;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 5:
                                        if (this.behavior != null && this.behavior.isRecruit()) {
                                            GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
                                            int current;
                                            if ((current = other.getAnimId()) % 3 == 0) {
                                                other.setAnimation(current + 1, 1);
                                                other.onEvent(5);
                                            }
                                            continue;
                                        }
                                        if (this.behavior != null && this.behavior.kind == 204) {
                                            break;
                                        }
                                        continue;
                                    case 7:
                                        if (other.params[8] > 0) {
                                            break;
                                        }
                                        if (other.cooldown > 0) {
                                            int current;
                                            if ((current = other.getAnimId()) < 25 || current >= 33) {
                                                other.pendingAction = current;
                                            }
                                            other.playAnimation(25, 1);
                                            other.params[8] = 5;
                                        } else {
                                            other.pendingAction = -1;
                                            other.playAnimation(33, 1);
                                            other.onEvent(5);
                                        }
                                        break;
                                    case 11:
                                        if (this.params[5] == 1 && this.behavior != null) {
                                            other.params[4] = this.params[4];
                                            other.params[7] *= 3;
                                            other.velX = GameState.cos(other.params[4]) * other.params[7];
                                            other.velY = GameState.sin(other.params[4]) * other.params[7];
                                            other.move();
                                            other.params[5] = 1;
                                            other.removeFlags(64);
                                        }
                                        break;
                                    case 17:
                                        if (other.isSpecialUnit()) {
                                            if (other.getAnimId() == other.params[2]) {
                                                other.removeFlags(64);
                                            }
                                            break;
                                        }
                                        if (this.behavior != null && other.canAttackTarget()) {
                                            other.params[14] &= ~1;
                                            int heading = GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
                                            other.velX = GameState.cos(heading) * 5 << 1;
                                            other.velY = GameState.sin(heading) * 5 << 1;
                                            other.params[13] = 8;
                                            other.onEvent(13);
                                        }
                                        break;
                                    case 32:
                                        {
                                            if (other.effect != null) {
                                                other.effect = null;
                                            }
                                            boolean charged = other.params[19] == 1;
                                            boolean reflected;
                                            switch (other.state) {
                                                case 1:
                                                    if (charged) {
                                                        other.cooldown -= this.params[5] == 2 ? 12 : 50;
                                                    } else {
                                                        other.cooldown -= this.params[6];
                                                    }
                                                    if (other.cooldown > 0) {
                                                        GameState.playSound(18);
                                                        other.playAnimation(73, 1);
                                                        other.onEvent(5);
                                                        reflected = false;
                                                        break;
                                                    }
                                                    other.cooldown = 0;
                                                    GameState.playSound(21);
                                                    if (charged) {
                                                        other.addFlags(536870912);
                                                        other.playAnimation(107, 1);
                                                    } else {
                                                        other.playAnimation(81, 1);
                                                    }
                                                    other.onEvent(6);
                                                    countDefeat();
                                                    Actor dropped;
                                                    if (other.params[11] > 0 && (dropped = GameState.findActor(other.params[11])) != null) {
                                                        dropped.posX = other.posX;
                                                        dropped.posY = other.posY;
                                                        dropped.unfreeze();
                                                    }
                                                    reflected = false;
                                                    break;
                                                case 10:
                                                    other.playAnimation(65, 1);
                                                    other.onEvent(9);
                                                    this.params[4] = reflectAngle(this.params[4], other.angle);
                                                    this.velX = -this.velX;
                                                    this.velY = -this.velY;
                                                    this.params[7] <<= 1;
                                                    this.move();
                                                    reflected = true;
                                                    break;
                                                default:
                                                    reflected = false;
                                                    break;
                                            }
                                            if (reflected) {
                                                return;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // Types 3 and 4 and kind 8 keep flying after a hit. All others
                                // spawn the behavior's impact and raise event 2.
                                if (this.params[5] != 3 && this.params[5] != 4 && this.params[14] != 8) {
                                    this.behavior.spawnImpact(this.posX, this.posY, this.params[3]);
                                    this.onEvent(2);
                                }
                                break;
                            }
                        }
                    }
                    if (this.params[4] > 128 && !canPassBetween(((this.posX >> 8) - this.params[8]) / 20,
                        ((this.posY >> 8) - this.params[9]) / 20)) {
                        GameState.startShake(0, 4, 2);
                        if (this.params[5] == 3) {
                            this.onEvent(5);
                            break;
                        }
                        if (this.params[5] == 4) {
                            this.onEvent(5);
                            break;
                        }
                        this.behavior.spawnImpact(this.posX, this.posY, this.params[3]);
                        this.onEvent(2);
                    }
                    break;
                }
                this.remove();
                return;
            case 2:
                this.onEvent(3);
                break;
            case 3:
                this.remove();
                break;
            case 4:
                if (this.animMode != 1) {
                    this.setAnimation(this.getAnimId(), 1);
                }

                if (this.isAnimDone()) {
                    this.onEvent(1);
                }
                break;
            case 5:
                if (this.animMode != 1) {
                    this.setAnimation(this.getAnimId(), 1);
                }

                if (this.isAnimDone()) {
                    this.remove();
                }
                break;
        }

        this.params[10]++;
    }

    public static Actor create(int x, int y, int data4, int data5, int data6, int data7, int data9, int data10, int data11, int data12, int data13, int data14, int data15, int data16, int data17, int data18) {
        short[] spec = new short[19];
        spec[0] = 11;
        spec[1] = -1;
        spec[2] = (short)(x >> 8);
        spec[3] = (short)(y >> 8);
        spec[4] = (short)data4;
        spec[5] = -1;
        spec[6] = (short)data6;
        spec[7] = 100;
        spec[8] = -1;
        spec[9] = (short)data9;
        spec[10] = (short)data10;
        spec[11] = (short)data11;
        spec[12] = (short)data12;
        spec[13] = (short)data13;
        spec[14] = (short)data14;
        spec[15] = (short)data15;
        spec[16] = (short)data16;
        spec[17] = (short)data17;
        spec[18] = (short)data18;
        Actor created = create(11, spec);
        created.history = new int[4];
        return created;
    }

    /**
     * Returns the heading from (x, y), or 0 for null. It aims at the centre of other's hurt box;
     * for example, 100..140 gives 120. A zero-width or zero-height box falls back to other's
     * position on that axis.
     */
    public static int headingTo(int x, int y, Actor other) {
        if (other == null) {
            return 0;
        } else {
            other.updateBox(1);
            int dx = (other.hurtBox[0] + other.hurtBox[2] >> 1) - x;
            int dy = (other.hurtBox[1] + other.hurtBox[3] >> 1) - y;
            if (other.hurtBox[0] == other.hurtBox[2]) {
                dx = other.posX - x;
            }

            if (other.hurtBox[1] == other.hurtBox[3]) {
                dy = other.posY - y;
            }

            return GameState.angleTo(dx, dy);
        }
    }

    public static void warpPlayerTo(Actor source) {
        player.posX = source.posX;
        player.posY = source.posY;
        player.updateBox(0);
        player.updateBox(1);
        player.updateBox(2);
        GameState.clearSelection();

        switch (source.params[1]) {
            case 0:
                player.velX = 1536;
                player.facing = 0;
                break;
            case 1:
                player.velY = -1536;
                player.facing = 2;
                break;
            case 2:
                player.velX = -1536;
                player.facing = 4;
                break;
            case 3:
                player.velY = 1536;
                player.facing = 6;
        }

        GameState.focusedActor = null;
        GameState.leaveCameraZone();
        GameState.closeDialogs();
        GameState.setMode(0);
        player.onEvent(5);
        if (source.params[5] > 0) {
            GameState.pendingSound = 102 + source.params[5];
        } else {
            GameState.pendingSound = -1;
        }
    }

    public final void paint(Graphics graphics) {
        if (GameState.overlay != null || GameState.isPaused()) {
            return;
        }
        if (this.kind != 27 || this.state != 9) {
            // The overlay is drawn only while the top flag bit is set and the model frame is
            // below 97.
            if ((this.flags & Integer.MIN_VALUE) != 0) {
                if (this.model.currentFrame() >= 97) {
                    return;
                }
                int xPos = (this.posX >> 8) - Model.getOffsetX(0);
                int yPos = (this.posY >> 8) - Model.getOffsetY(0);
                GameState.sprites[0].drawFrame(graphics, 99, 0, xPos, yPos, 0);
            }
        }
    }

    private void drawModel() {
        if (this.model.sprite.getSlot(0) == null) {
            if (this.kind == 3) {
                if (this.model.currentFrame() != 73 && this.model.currentFrame() != 88) {
                    if (this.model.currentFrame() != 62 && this.model.currentFrame() != 63) {
                        if (this.model.currentFrame() == 55) {
                            this.model.setPosition(this.screenX, this.screenY);
                        }
                    } else {
                        this.model.setPosition(this.screenX, this.screenY + 60);
                    }
                } else {
                    this.model.setPosition(this.screenX, this.screenY - 10);
                }
            }

            if (this.model.currentFrame() != 72 || this.kind != 3) {
                this.model.draw();
            }
        } else {
            this.model.draw();
        }

    }


    public void draw(Graphics g) {
        // Returns before the model is advanced, so an actor skipped here also keeps its
        // animation frame.
        if (hasFlag(0x48000)) {
            return;
        }
        // Renderer step per draw. In slow motion it is divided with integer truncation, e.g.
        // 60 / 3 = 20, so the divisor must not be zero.
        int delay = GameState.frameTime;
        if (GameState.isSlowMotion()) {
            delay = delay / GameState.slowFactor();
        }
        if (!hasFlag(0x20000)) {
            if (model != null) {
                model.advance(delay);
            }
        }

        paint(g);
        updateScreenPos();
        if (this == player.target) {
            if (player.target != null) {
                player.targetMarker.draw(g);
            }
        }

        switch (kind) {
            case -1:
                new StringBuffer().append("Unknow Actor Type!!!!!...").append(kind);
                break;
            case 1: {
                int palette = model.sprite.getPalette();
                if (params[1] >= 0) {
                    model.sprite.setSkin(params[1]);
                    if (params[0] == 0) {
                        switch (params[1]) {
                            case 1:
                                model.sprite.setPalette(4);
                                break;
                            case 2:
                                model.sprite.setPalette(6);
                                break;
                            case 3:
                                model.sprite.setPalette(9);
                                break;
                            case 4:
                                model.sprite.setPalette(13);
                                break;
                            case 5:
                                model.sprite.setPalette(11);
                                break;
                            case 6:
                                model.sprite.setPalette(12);
                                break;
                            default:
                                break;
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        switch (params[1]) {
                            case 1:
                            case 2:
                            case 3:
                                model.sprite.setPalette(2);
                                break;
                            case 4:
                                model.sprite.setPalette(3);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The overview shifts the drawing by 40 pixels right and 5 up.
                if (GameState.state == GameState.OVERVIEW) {
                    model.setPosition(screenX + 40, screenY - 5);
                } else {
                    model.setPosition(screenX, screenY);
                }
                if (params[4] == -1) {
                    params[4] = 0;
                }
                model.setAction(params[4]);
                drawModel();
                model.sprite.setSkin(-1);
                model.sprite.setPalette(palette);
                GameState.drawBounds(g, GameState.fromFixed(bounds[0]), GameState.fromFixed(bounds[1]), GameState.fromFixed(bounds[2]), GameState.fromFixed(bounds[3]));
                break;
            }
            case 3: {
                if (testFlag(params[10], 1)) {
                    screenX = 10;
                } else if (testFlag(params[10], 4)) {
                    screenX = 310;
                }
                if (testFlag(params[10], 2)) {
                    screenY = 20;
                } else if (testFlag(params[10], 8)) {
                    screenY = 220;
                }
                if (params[7] == 4) {
                    if (hasFlag(32)) {
                        remove();
                        return;
                    }
                    screenX = player.screenX;
                    screenY = player.screenY - 80;
                }
                model.setPosition(screenX, screenY);
                drawModel();
                // map the current action to the hint label that is drawn over it
                int action = model.getAction();
                int label = action >= 13 && action <= 22 ? action - 13
                        : action >= 35 && action <= 44 ? action - 35
                        : action >= 45 && action <= 54 ? action - 45
                        : action >= 55 && action <= 58 ? action + 21 - 55
                        : action != 59 && action != 69
                        ? action != 68 && action != 77 ? action == 72 ? 20 : action != 73 && action != 74 ? action == 59 ? 30 : -1 : action + 50 - 73
                        : 40 : 30;
                if (label >= 0 && label <= 9) {
                    GameState.drawText(GameState.font, "" + label, 0, screenX - 2, screenY - 4, 0);
                    break;
                }
                if (label >= 21 && label <= 24) {
                    GameState.drawText(GameState.font, "RUN", 0, screenX + LABEL_OFFSETS[label << 1], screenY + LABEL_OFFSETS[(label << 1) + 1], 0);
                    break;
                }
                if (label == 30 && GameState.frameCount % 8 < 3) {
                    String text = GameState.getString(1108);
                    GameState.drawText(GameState.font, text, 0, screenX - 20, screenY - 77, 0);
                }
                break;
            }
            case 4:
                if (cooldown > 0 && hasContactDamage()) {
                    removeFlags(0x20000000);
                    updateBox(0);
                    if (GameState.intersects(hitBox, player.hitBox)) {
                        player.tryDamage(100, this);
                    }
                }
                if (params[0] == 17 && params[1] == 2) {
                    model.sprite.setSkin(params[1]);
                    model.setPosition(screenX, screenY);
                    drawModel();
                    model.sprite.setSkin(-1);
                    break;
                }
                // In state 13 the actor is not drawn at all while params[9] is positive or bit 1
                // of params[10] is set.
                if (state == 13 && (params[9] > 0 || testFlag(params[10], 1))) {
                    break;
                }
                if (params[1] >= 0) {
                    model.sprite.setSkin(params[1]);
                }
                model.setPosition(screenX, screenY);
                drawModel();
                model.sprite.setSkin(-1);
                GameState.drawBounds(g, GameState.fromFixed(bounds[0]), GameState.fromFixed(bounds[1]), GameState.fromFixed(bounds[2]), GameState.fromFixed(bounds[3]));
                // && binds tighter than ||, so this is (special unit with params[5] <= 500) or
                // state 15, 9 or 5.
                if (isSpecialUnit() && params[5] <= 500 || state == 15 || state == 9 || state == 5) {
                    break;
                }
                drawHealthBar(g, cooldown, params[5], screenX, screenY - 40);
                break;
            case 5:
                if (state == 18) {
                    int drawX = screenX;
                    int drawY = screenY;
                    // With a waypoint, the effect stays at the waypoint's world position instead
                    // of following the actor.
                    if (waypoint != null) {
                        drawX = GameState.toScreenX(waypoint.posX);
                        drawY = GameState.toScreenY(waypoint.posY);
                    }
                    GameState.sprites[2].drawFrame(g, 75, GameState.frameCount % GameState.sprites[2].getFrameCount(75), drawX, drawY, 0);
                }
                // Draws straight at the world position, bypassing setPosition and drawModel.
                // XOR combines the model's transform with the frame's own.
                if (hasSpecialFrame()) {
                    Model.drawFrame(0, model.sprite, model.currentFrame(), GameState.fromFixed(posX), GameState.fromFixed(posY), model.flagBits ^ model.sprite.getFrameTransform(model.getAction(), model.getFrame()));
                    break;
                }
                if (GameState.state == GameState.OVERVIEW) {
                    model.setPosition(screenX + 40, screenY - 5);
                } else {
                    model.setPosition(screenX, screenY);
                }
                if (params[0] != 60) {
                    drawModel();
                }
                break;
            case 6:
                if (!hasFlag(32)) {
                    model.setPosition(screenX, screenY);
                    drawModel();
                }
                break;
            case 7: {
                int palette = model.sprite.getPalette();
                if (params[1] >= 0) {
                    model.sprite.setSkin(params[1]);
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            model.sprite.setPalette(4);
                        } else {
                            model.sprite.setPalette(6);
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        model.sprite.setPalette(2);
                    }
                }
                if (GameState.state == GameState.OVERVIEW) {
                    model.setPosition(screenX + 40, screenY - 5);
                } else {
                    model.setPosition(screenX, screenY);
                }
                if (params[3] == -1) {
                    params[3] = 0;
                }
                model.setAction(params[3]);
                drawModel();
                model.sprite.setSkin(-1);
                model.sprite.setPalette(palette);
                GameState.drawBounds(g, GameState.fromFixed(bounds[0]), GameState.fromFixed(bounds[1]), GameState.fromFixed(bounds[2]), GameState.fromFixed(bounds[3]));
                break;
            }
            case 11: {
                Sprite sprite = model.sprite;
                if (params[1] >= 0) {
                    model.sprite.setSkin(params[1]);
                }
                if (sprite.image != null) {
                    boolean mirrored = (sprite.flags & 0x4000) != 0;
                    if (mirrored) {
                        sprite.flags &= ~0x4000;
                    }
                    if (mirrored) {
                        sprite.flags |= 0x4000;
                    }
                }
                model.setPosition(screenX, screenY);
                model.setAction(params[3]);
                drawModel();
                model.sprite.setSkin(-1);
                if (behavior != null && (behavior.kind == 217 & params[10] < behavior.getParam(6)) && params[5] != 1) {
                    GameState.sprites[2].drawFrame(g, 77, params[10] % GameState.sprites[2].getFrameCount(77), screenX, screenY, 0);
                }
                break;
            }
            case 13:
            case 17:
            case 151:
                model.setPosition(screenX, screenY);
                drawModel();
                break;
            case 23: {
                int palette = model.sprite.getPalette();
                if (params[1] >= 0) {
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            model.sprite.setPalette(4);
                        } else {
                            model.sprite.setPalette(6);
                        }
                    } else if (params[1] == 0 && params[0] == 9) {
                        model.sprite.setPalette(2);
                    }
                    model.sprite.setSkin(params[1]);
                } else {
                    model.sprite.setPalette(palette);
                }
                model.setPosition(screenX, screenY);
                if (params[4] == -1) {
                    params[4] = 0;
                }
                model.setAction(params[4]);
                drawModel();
                model.sprite.setSkin(-1);
                if (params[1] == 1 && params[0] == 3) {
                    model.sprite.setPalette(palette);
                }
                if (params[0] == 0 || params[0] == 9) {
                    model.sprite.setPalette(palette);
                }
                GameState.drawBounds(g, GameState.fromFixed(bounds[0]), GameState.fromFixed(bounds[1]), GameState.fromFixed(bounds[2]), GameState.fromFixed(bounds[3]));
                break;
            }
            case 24:
                model.setPosition(screenX, screenY);
                drawModel();
                break;
            case 32:
                if (params[0] >= 0) {
                    model.sprite.setSkin(params[0]);
                }
                if (GameState.state == GameState.OVERVIEW) {
                    model.setPosition(screenX + 40, screenY - 5);
                } else {
                    model.setPosition(screenX, screenY);
                }
                drawModel();
                model.sprite.setSkin(-1);
                if (state != 6 && state != 2 && state != 3) {
                    drawHealthBar(g, cooldown, params[6], screenX, screenY - 65);
                }
                if (textLabel != null) {
                    textLabel.advance();
                }
                break;
            case 99:
            case 152:
            case 153:
                if (params[1] >= 0) {
                    model.sprite.setSkin(params[1]);
                }
                model.setPosition(screenX, screenY);
                if (params[0] == 50) {
                    model.setAction(params[3]);
                }
                drawModel();
                model.sprite.setSkin(-1);
                break;
            default:
                break;
        }
        // In play the box is queued on every draw, so GameState.bubbleCount grows by one
        // per call.
        if (bubble != null && GameState.state == GameState.PLAY) {
            GameState.bubbles[GameState.bubbleCount++] = bubble;
            if (hasFlag(32)) {
                bubble.update();
                if (!bubble.isShown()) {
                    bubble = null;
                }
            }
        }
    }


    // Initializes this actor from a data record; the record layout depends on the kind.
    private void initFromRecord(int kind, short params[])
    {
        this.kind = kind;
        spriteId = params[1];
        curFrame = -1;

        posX = params[2]<<8;
        posY = params[3]<<8;

        startX = posX;
        startY = posY;

        updateScreenPos();

        int spriteIndex = -1;
        short startFrame = 0;

        switch (this.kind)
        {
        case 17:
            this.params = new int[17];
            int type = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);

            flags = params[7];
            layer = params[8];

            this.params[3] = params[9];
            this.params[4] = params[10];
            this.params[5] = params[11];
            this.params[6] = params[12];
            this.params[7] = params[13];
            this.params[8] = params[14];

            this.params[14] = params[15];
            this.params[15] = params[16];
            this.params[16] = params[17];

            curFrame = params[18];

            spriteIndex = this.params[0] = GameState.spriteTableE[type];

            if (spriteIndex == 29 && startFrame <= 11)
                flags |= 0x20000000;

            reset(false);
            break;

        case 6:
            this.params = new int[12];

            startFrame = (short)(this.params[0] = params[4]);

            this.params[1] = params[7];
            this.params[2] = params[8];
            this.params[3] = params[9];
            this.params[4] = params[10];
            this.params[5] = params[11];

            flags = params[5];
            layer = params[6];

            spriteIndex = this.params[6] = GameState.spriteTableD[params[12]];
            this.params[7] = params[13]<<8;
            this.params[8] = params[14]<<8;
            this.params[9] = params[15]<<8;
            this.params[10] = params[16]<<8;
            break;

        case 1:
            this.params = new int[15];
            type = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);

            flags = params[7] | 0x80000000 | 0x4 | 0x20000000;
            layer = this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[9] = params[14];
            this.params[10] = params[15];
            this.params[11] = params[16];
            curFrame = params[17];

            facing = 0;

            spriteIndex = this.params[0] = GameState.spriteTableB[type];
            reset(false);
            break;

        case 0:
            this.params = new int[8];
            startFrame = (short)(this.params[0] = params[4]);

            cooldown = params[7];
            loopCount = this.params[1] = params[8] == -1 || params[8] == 100 ? 0 : params[8];

            //Sprite
            spriteIndex = this.params[2] = GameState.spriteByType[params[9]];
            this.params[3] = params[10];

            flags = 0x80000000 | 0x20000000 | params[5];
            layer = params[6];
            facing = 0;

            markerTable = getMarkerTable(this.params[2]);
            onReset();
        setFacing(startFrame);

            cooldown = Player.maxHpTable[0];
            reset(true);
            break;

        case 3:
            this.params = new int[11];
            startFrame = (short)(this.params[0] = params[4]);
            this.params[1] = params[7];
            this.params[2] = params[8];
            this.params[3] = 0x0;
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[9] = params[14];
            this.params[10] = params[15];
            flags = params[5];
            layer = params[6];
            if (this.params[7] != 1)
                flags |= 0x10;
            break;

        case 4:
            this.params = new int[20];
            type = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);
            flags = params[7] | 0x80000000 | 0x0040 | 0x20000000;
            layer = params[8];
            this.params[3] = params[9];
            this.params[4] = params[10];
            cooldown = this.params[5] = params[11];
            this.params[6] = params[12];
            this.params[16] = params[13];
            this.params[17] = params[14];
            this.params[7] = 0;
            this.params[8] = 0;
            this.params[9] = 0;
            this.params[18] = 1;

            curFrame = params[15];
            facing = 0;

            spriteIndex = this.params[0] = GameState.spriteTableC[type];
            if (spriteIndex == 17 && this.params[1] == 2)
            markerTable = getMarkerTable(17);

            // This runs before the default cooldown is chosen, because that choice also tests
            // hasContactDamage.
            if (hasContactDamage())
                addFlags(0x4);

            if (cooldown <= 0)
            {
                cooldown = 400;

                if (isRigid())
                    cooldown = 50;
                else if (hasContactDamage())
                    cooldown = 100;
                else if (isHeavy())
                    cooldown = 800;
                else if (isHeavy())
                    cooldown = 800;
                else if (testFlag(this.params[6], 0x10))
                    cooldown = 250;

                cooldown = this.params[5] = cooldown;
            }

            cooldown = this.params[5] = scaleHealthForDifficulty(cooldown);
            reset(true);
            break;

        case 7:
            this.params = new int[11];
            type = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);
            flags = params[7] | 0x80000000;

            layer = params[8];


            this.params[3] = params[9];
            this.params[4] = params[10];

            cooldown = this.params[5] = params[11];

            this.params[6] = params[12];
            curFrame = params[13];
            facing = 0;

            spriteIndex = this.params[0] = GameState.spriteByType[type];
            reset(true);
            break;

        case 32:
            this.params = new int[20];
            spriteIndex = 0x11;
            this.params[0] = params[4];
            startFrame = (short)(this.params[1] = params[5]);
            flags = this.params[2] = params[6]|0x0040 | 0x80000000;
            layer = this.params[3] = params[7];

            this.params[1] = params[5];
            this.params[5] = params[9];
            cooldown = this.params[6] = params[10];
            this.params[7] = params[11];
            this.params[8] = params[12];
            this.params[13] = this.params[8];
            this.params[9] = params[13];
            this.params[10] = params[14];
            this.params[11] = params[15];
            this.params[12] = params[16];
            curFrame = params[17];
            this.params[19] = params[19];

            if (cooldown <= 0)
                cooldown = this.params[6] = 800;

            cooldown = this.params[6] = scaleHealthForDifficulty(cooldown);
            markerTable = getMarkerTable(0x11);
            break;

        case 102:
            this.params = new int[3];
            flags = params[5];
            this.params[0] = params[4];
            this.params[1] = params[6];
            this.params[2] = params[7];
            if (this.params[2] <= 0)
                this.params[1] = 0;
            break;

        case 101:
            this.params = new int[2];
            this.params[0] = params[4];
            this.params[1] = params[6];
            flags = params[5];
            reset(false);
            break;

        case 104:
            this.params = new int[4];
            this.params[0] = params[4];
            this.params[1] = params[6];
            this.params[2] = params[7];
            this.params[3] = params[8];
            flags = params[5];
            break;

        case 103:
            this.params = new int[4];
            this.params[0] = params[5];
            this.params[1] = params[6];
            this.params[2] = params[7];
            this.params[3] = params[8];
            flags = 0x04000 | params[4]|0x010000;
            break;

        case 100:
            this.params = new int[13];
            flags = params[6];

            this.params[0] = params[7];
            this.params[1] = params[4];
            this.params[2] = params[5];
            this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[9] =
             this.params[10] = params[14];
            this.params[11] = params[15];
            this.params[12] = 0;
            reset(false);
            break;

        case 22:
            this.params = new int[13];
            flags = params[6];

            this.params[0] = params[4];
            this.params[1] = params[5];
            this.params[2] = params[7];
            this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[12] = params[14];
            this.params[9] = 0;
            this.params[10] = 0;
            reset(false);
            break;

        case 19:
            this.params = new int[11];
            flags = params[6];

            this.params[0] = params[4];
            this.params[1] = params[5];
            this.params[2] = params[7];
            this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[10] = params[14];
            reset(false);
            break;

        // Kind 5 is a hazard: [4] type (42 hurts on touch at once), [5] base animation, [6]
        // flags, [7] layer, [8] intro effect, [9] actor it releases, [10] 1 to draw at its world
        // position, [11] waypoint, [12] sprite (-1 the default).
        case 5:
            this.params = new int[8];
            this.params[0] = params[4];
            startFrame = (short)(this.params[1] = params[5]);
            flags = params[6];
            layer = params[7];
            this.params[2] = params[8];
            this.params[3] = params[9];
            this.params[6] = params[10];
            this.params[7] = params[11];
            spriteIndex = params[12];
            reset(false);
            break;

        case 199:
            return;

        case 23:
            this.params = new int[17];
            type = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);
            flags = params[7] | 0x80000000 | 0x4;

            layer = this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];
            this.params[6] = params[11];
            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[9] = params[14];
            this.params[10] = params[15];
            this.params[11] = params[16];
            curFrame = params[17];
            this.params[15] = screenX;
            this.params[16] = screenY;

            facing = 0;

            spriteIndex = this.params[0] = GameState.spriteTableF[type];
            reset(false);
            break;

        case 11:
            this.params = new int[16];

            spriteIndex = this.params[0] = params[4];
            this.params[1] = params[5];

            startFrame = (short)(this.params[2] = params[6]);

            flags = 0x010000|0x004000|0x000004;

            layer = params[7];
            this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];

            if (this.params[5] == 2)
                this.params[6] = params[11]>>2;
            else
                this.params[6] = params[11];

            this.params[7] = params[12];
            this.params[8] = params[13];
            this.params[9] = params[14];
            this.params[11] = params[15];
            this.params[12] = params[16];
            this.params[13] = params[17];
            this.params[14] = params[18];
            facing = 0;

            reset(true);
            break;

        case 24:
            this.params = new int[18];
            spriteIndex = 13;
            startFrame = (short)(this.params[0] = params[4]);
            flags = this.params[1] = params[5];

            this.params[2] = params[6]<<8;
            this.params[3] = params[7]<<8;

            this.params[5] = params[9];
            this.params[6] = params[11];

            this.params[7] = (params[13]<<8)/100;
            this.params[8] = (params[14]<<8)/100;
            layer = params[10];
            reset(false);
            break;

        case 99:
            this.params = new int[11];
            spriteIndex = this.params[0] = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);
            flags = 0;
            layer = params[7];
            facing = 0;

            reset(true);
            break;

        case 13:
            this.params = new int[6];
            spriteIndex = 20;

            startFrame = (short)(this.params[0] = params[4]);

            flags = this.params[1] = (params[5] | 0x20000000);

            this.params[2] = params[6];
            this.params[3] = params[7];
            this.params[4] = params[8];
            this.params[5] = params[9];
            curFrame = params[11];
            layer = params[10];
            break;

        default:
            // An unknown kind becomes -1, so the sprite block below is skipped and no model is
            // created.
            this.kind = -1;
            break;
        }

        animIndex = startFrame;

        try
        {
            // Only kinds from 0 to 99 get a model, and kinds 19 and 22 are left out as well.
            if (this.kind >= 0 && this.kind < 100 && (this.kind != 101 && this.kind != 100 && this.kind != 102 && this.kind != 19 && this.kind != 22))
            {
                //If the specified sprite is unavailable, load the default sprite.
                if (spriteIndex < 0)
                {
                     // Kind 3 never sets spriteIndex, so it always uses its default sprite here.
                     spriteIndex = GameState.defaultSprite[this.kind];
                }
                //If you fail to load the default sprite, delete this character.
                if (GameState.sprites[spriteIndex] != null)
                {
                    new StringBuffer().append("m_type:=").append(this.kind).append("        SpriteID:=").append(spriteIndex).append("        AnimID:=").append(startFrame);
                    model = new Model(GameState.sprites[spriteIndex], screenX, screenY);
                    model.play(startFrame, -1);
                    return;
                } else
                {
                    remove();
                    return;
                }
            }
        } catch (Exception exception)
        {
            new StringBuffer().append("SetAnim fail ... uniID : ").append(spriteId);
        }
    }

    final void updateEffect()
    {
        if (GameState.spriteBank != null && !hasFlag(0x4000))
            return;

        switch(params[1])
        {
    case 7:
        if (this.effect == null)
        {
        int i = Indicator.lookup(params[2]);
        if (i >= 0)
        {
            this.effect = new Indicator();
            this.effect.start(i, null);
            this.effect.begin();
        }
        }
        if (this.effect != null)
        this.effect.forced = true;

        while(this.effect != null)
        {
        if (this.effect.isRunning())
        {
            this.effect.advance();
            continue;
        }
        break;
        }

        if (this.effect != null && this.effect.isFinished())
        this.effect = null;

        GameState.renderPending = false;
        break;
        }
    }

    public static void removeAllProjectiles()
    {
    for (int i = 0; i < GameState.actorCount; i++)
    {
        if (GameState.actors[i].kind == 11)
        GameState.actors[i].remove();
    }
    }


    private void runScript() {
        if (state != 0)//Only in state 0
        {
            return;
        }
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
        boolean noCheck = false;

        if (params[0] == 9) {
            noCheck = true;
        }
        for (int i = 0; noCheck == false && i < 3; i++) {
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
        if (proceed == false && params[0] != 6 && params[0] != 9 && params[0] != 12 && params[0] != 18 && params[0] != 14 && params[0] != 21) {
            return;
        }

        switch (params[0]) {

            case 0://Unfreeze 2 when 1 is unfrozen
            {
                for (int i = 0; i < 3; i++) {
                    if (u1[i] != null) {
                        if (u1[i].isUnfrozen() == true) {
                            if (u2[i] != null) {
                                u2[i].unfreeze();
                            }
                        }
                    }
                }
            }
            break;

            case 1://Freeze 2 when 1 is unfrozen
            {
                for (int i = 0; i < 3; i++) {
                    if (u1[i] != null) {
                        if (u1[i].isUnfrozen() == true) {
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
                if (params[9] <= 0) {
                    player.resume();
                    for (int i = 0; i < GameState.actorCount; i++) {
                        Actor u = GameState.actors[i];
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
                    boolean hasLusliks = false;
                    for (int i = 0; i < GameState.actorCount; i++) {
                        Actor u = GameState.actors[i];
                        if (isIdle(u) == false) {
                            if (GameState.intersects(u.bounds, bounds)) {
                                u.removeFlags(32);
                                hasLusliks = true;
                            }
                        }
                    }
                    if (GameState.stopScripts == false && hasLusliks == true) {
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
                    block.updateBox(0);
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
                GameState.setMode(4);
                player.layer = 100;
                if (GameState.stopScripts == false && params[9] > 0) {
                    if (isIdle(player) == true) {
                        if (target != null) {
                            target.remove();
                            target = null;
                        }
                        if (u2[1] != null) {
                            u2[1].unfreeze();
                        }
                        GameState.setMode(1);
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
                GameState.setMode(1);
                player.layer = 20;
                state = 1;
                ((Actor) player).reset(false);
                return;
            }

            case 15://PickUp Story Item
            {
                if (GameState.intersects(bounds, player.hitBox) == true) {
                    if (u1[0] != null) {
                        player.playAnimation(8, -1);
                        u1[0].carrier.params[2] = params[9];
                        Story s = GameState.triggerStory(params[9], 0);
                        GameState.storyLines[0] = null;
                        GameState.storyLines[0] = s.story;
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
                        b.velX = GameState.cos(player.angle);
                        b.velY = GameState.sin(player.angle);
                        b.updateBox(0);
                        if (b.moveTowardTarget(false) == false) {
                            int nextX = (b.posX + b.velX), nextY = (b.posY + b.velY);
                            // Positions are fixed point with 8 fractional bits, and the grid is 20
                            // pixels wide. For example, nextX 10240 is pixel 40, which is column 2.
                            int bx = (nextX >> 8), by = (nextY >> 8);
                            bx /= 20;
                            by /= 20;
                            if (b.isPassableAt(bx, by)) {
                                //Do a slide
                                b.velX = GameState.cos(player.angle);
                                b.velY = GameState.sin(player.angle);
                                b.accX = 0;
                                b.accY = 0;
                                b.posX += b.velX;
                                b.posY += b.velY;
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
        accX = 0;
        velY = 0;
        velX = 0;
    }

    private void updateState() {
        if (effect != null) {
            effect.update();
            if (effect != null) {
                if (effect.isFinished() == true) {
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
                // waypoint is looked up on every state-0 tick from params[7].
                waypoint = GameState.findWaypoint(params[7]);
                if (params[2] > 0) {
                    effect = new Indicator();
                    effect.start(Indicator.lookup(params[2]), null);
                    effect.begin();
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
                    locateMarker(i);
                }
                break;
            }

            case 4:
            {
                updateBox(1);
                if (GameState.intersects(hurtBox, player.hitBox) == true) {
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
                updateBox(1);
                if (GameState.intersects(hurtBox, player.hitBox) == true) {
                    player.tryDamage(150, null);
                }
                if (isAnimDone() == true)
                {
                    setAnimation(getAnimId() / 3 * 3 + 2, -1);
                    if (spriteId == -1) {
                        remove();
                        return;
                    }
                }
            }
            break;

            case 7: {
                if (isAnimDone() == true) {
                    int frameNo = getAnimId();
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
                    // target has no waypoint.
                    if (target != null && target.waypoint != null || frameNo != params[1] + 2) {
                        break;
                    }
                    setAnimation(params[1], -1);
                    onEvent(1);
                    return;
                }
            }
            break;

            case 13: {
                if (waypoint == null) {
                    remove();
                    return;
                }
                // waypoint positions are fixed point; shifting by 8 gives screen pixels.
                screenX = waypoint.posX >> 8;
                screenY = waypoint.posY >> 8;
                restorePosition();
                addFlags(16);
                if (target != null) {
                    target.posX = posX;
                    target.posY = posY;
                }
                // The target is carried until it holds flag 32768 (removed); then it is released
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
                moveBy(0, 0, 2048, 2560);
                if (GameState.intersects(bounds, player.hurtBox)) {
                    GameState.playSound(43);
                    player.applyFixedDamage(100);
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
                    locateMarker(i);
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
                if (waypoint != null) {
                    if (moveTowards(waypoint.posX, waypoint.posY, (30 << 8)) == true) {
                        GameState.startShake(0, 4, 6);
                        setAnimation(params[1] + 1, 1);
                        onEvent(19);
                        return;
                    }
                } else {
                    GameState.startShake(0, 4, 6);
                    setAnimation(params[1] + 1, 1);
                    onEvent(19);
                    return;
                }
            }
            break;

            case 19: {
                if (params[0] != 5) {
                    updateBox(2);
                    if (GameState.intersects(player.hitBox, attackBox) == true)
                    {
                        angle = GameState.angleTo(player.posX - posX, player.posY - posY);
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

        if (marker == null) {


            {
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
                    marker = b;
                    marker.params[7] = 2;
                    flag = true;
                }
                if (flag == false) {
                    return false;
                }
            }
        }
        if (marker != null) {
            marker.setAnimation(id, -1);
            marker.posX = x;
            marker.posY = y;
            return true;
        }
        return false;

    }

    final void releaseSpawned() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    final void showMarker() {
        if (marker != null) {
            // Clears bit 0x10 and sets bits 8 and 4; hideMarker undoes exactly these three bits.
            marker.flags &= ~0x10;
            marker.flags |= 8;
            marker.flags |= 4;
        }
    }

    final void hideMarker() {
        if (marker != null) {
            marker.flags |= 0x10;
            marker.flags &= ~8;
            marker.flags &= ~4;
        }
    }

    private static boolean anyUnitInZone(int b[]) {
        if (GameState.intersects(player.hitBox, b) == true) {
            return true;
        }
        for (int i = 0; i < GameState.actorCount; i++) {
            Actor u = GameState.actors[i];
            if (u.kind == 4 || u.kind == 0) {
                u.updateBox(0);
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
            if (effect.isFinished() == true) {
                effect = null;
            }
        }
        switch (params[2]) {
            case -1: {
                if (params[8] > 0) {
                    effect = new Indicator();
                    effect.start(Indicator.lookup(params[8]), null);//This player's teleport fx
                    effect.begin();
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
                if (GameState.intersects(target.bounds, bounds) == false && GameState.intersects(player.bounds, bounds) == false) {
                    remove();
                    return;
                }
                boolean ok = GameState.intersects(target.bounds, GameState.viewBounds);
                int x = target.posX;
                int y = target.posY;
                if (ok == true) {
                    params[9] = 70;
                    spawnAt(59, x, y);
                    showMarker();
                    return;
                }
                //Target is off screen: point at it from the screen edge
                facing = (GameState.angleTo(target.posX - player.posX, target.posY - player.posY) + 16) / 32;
                if (facing != 0) {
                    facing = 8 - facing;
                }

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
                marker.updateScreenPos();
                showMarker();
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
                if (isIdle(target) == true || isIdle(owner) == true) {
                    remove();
                    return;
                }
                target.updateBox(0);
                owner.updateBox(0);
                if (GameState.intersects(target.hitBox, owner.hitBox) == true) {
                    // Takes a quarter of the player's maximum health, for example 100 of 400. Only
                    // one of the pair is defeated, preferring the target.
                    player.applyDamage(player.getMaxHealth() >> 2, this);
                    if (target.kind == 4) {
                        if (target.state != 15) {
                            target.defeat();
                        }
                    } else if (owner.kind == 4 && owner.state != 15) {
                        owner.defeat();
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


    private void updateStateMachine() {
        if (hasFlag(1024)) {
            if ( this == player.target ) {
                spawnAt(18, player.posX, player.posY - GameState.toFixed(80));
                showMarker();
            }
            else
                releaseSpawned();
        }


        switch (state) {
            case 0:
                if (params[8] > 0) {
                    target = GameState.findActor(params[8]);
                    if (target != null) {
                        target.removeFlags(4);
                        target.addFlags(16);
                        target.addFlags(32);

                        int j = params[7];
                        Actor actor = target;

                        while ((j > 0) && ((actor = GameState.findActor(actor.params[8])) != null)) {
                            actor.removeFlags(4);
                            actor.addFlags(16);
                            actor.addFlags(32);

                            j--;
                        }
                    }
                }
                switch (params[0]) {
                    default:
                        onEvent(1);
                        break;

                    case 30:
                        onEvent(9);
                        break;
                }
                break;

            case 1:
                if(model != null)
                    setAnimation(animIndex, -1);
                break;

            case 13: // count down while moving by the current velocity
                // params[13] is a tick budget. On reaching 0, velocity is cleared and control
                // returns to previousState.
                params[13]--;
                if (params[13] > 0){
                    moveBy(0, 0, velX, velY);
                }
                else {
                    velX = 0;
                    velY = 0;
                    addFlags(64);
                    onEvent(previousState);
                }
                break;

            case 8:
                if (isAnimDone()) {
                    setAnimation(17, -1);
                }
                break;

            case 2:
                if (isAnimDone() || (animMode == -1)) {
                    setAnimation(getAnimId() / 3 * 3 + 1, 1);
                    removeFlags(64);

                    player.onEvent(1);

                    int count;
                    if ((count = params[7]) >= 0) {
                        int baseFrame = getAnimId() / 3 * 3;
                        if ((params[0] == 29) && (baseFrame == 6)) {
                            player.addHealth( 5 * count * player.getMaxHealth() / 100);
                            player.addStamina( 5 * count * player.getMaxStamina() / 100);
                        } else {
                            // check the end of the queue
                            int queued;
                            if ((target != null) && (queued = target.params[7]) >= 0) {
                                Actor actor = target;
                                if (queued > 0) {
                                    int steps = GameState.randomRange(0, queued);
                                    Actor previous;
                                    do {
                                        previous = actor;
                                        if ((actor = GameState.findActor(actor.params[8])) == null) {
                                            actor = previous;
                                            StringBuffer debugBuf = new StringBuffer();
                                            debugBuf.append("Wrong:");
                                            debugBuf.append(spriteId);
                                            debugBuf.append(",");
                                            debugBuf.append(target.spriteId);
                                            debugBuf.append(",");
                                            debugBuf.append(previous.spriteId);
                                            debugBuf.append(",");
                                            debugBuf.append(actor.spriteId);
                                            break;
                                        }
                                    } while (--steps >= 0);

                                    if (actor.kind == 17) {
                                        previous.params[8] = actor.params[8];
                                    }
                                    target.params[7]--;
                                }

                                actor.posX = posX;
                                actor.posY = posY;

                                actor.removeFlags(16);
                                actor.removeFlags(32);
                                if (actor.kind == 4) {
                                    actor.params[10] = posX;
                                    actor.params[11] = posY;
                                    actor.params[13] = posX + 40 * GameState.cos(GameState.baseAngle);
                                    actor.params[14] = posY + 40 * GameState.sin(GameState.baseAngle);
                                    actor.params[15] = 0;
                                    actor.onEvent(12);
                                }
                                else if (actor.kind == 17) {
                                    actor.addFlags(16384 | 65536);
                                    if(actor.params[0] == 29 && actor.getAnimId() == 15){
                                        actor.removeFlags(64);
                                        actor.setAnimation(16, 1);
                                        actor.onEvent(8);
                                        remove();
                                    } else {
                                        actor.onEvent(4);
                                        int j = 0;
                                        switch (params[6]) {
                                            case 0:
                                                j = 0;
                                                break;

                                            case 1:
                                                j = GameState.wideAngle;
                                                break;

                                            case 2:
                                                j = GameState.midAngle;
                                                break;

                                            case 3:
                                                j = GameState.baseAngle;
                                                break;
                                        }

                                        j += GameState.jitter(30);

                                        actor.params[9] = posX;
                                        actor.params[10] = posY;
                                        actor.params[11] = posX + 40 * GameState.cos(j);
                                        actor.params[12] = posY + 40 * GameState.sin(j);
                                        actor.params[13] = 0;
                                    }
                                }
                            }
                        }
                    }
                    onEvent(3);
                }
                break;

            case 4:
                params[13]++;
                if (params[13] < 8) {
                    GameState.bezier(GameState.toScreenX(params[9]), GameState.toScreenY(params[10]),
                            GameState.toScreenX(params[9] + params[11] >> 1),
                            GameState.toScreenY((params[10] + params[12] >> 1) - 0x5000),
                            GameState.toScreenX(params[11]), GameState.toScreenY(params[12]),
                            params[13] * 255 / 8);
                    screenX = GameState.bezierX;
                    screenY = GameState.bezierY;
                    restorePosition();
                } else {
                    posX = params[11];
                    posY = params[12];
                    addFlags(64);
                    onEvent(5);
                }
                break;

            case 6:
                velX = 0;
                velY = 0;
                params[13]++;
                int targetX = player.screenX;
                int targetY = player.screenY - 40; // the player's centre

                if (params[13] < 8) {
                    GameState.bezier(params[9], params[10], params[9] + targetX >> 1,
                            params[10] + targetY >> 1, targetX, targetY, params[13] * 255 / 8);
                    screenX = GameState.bezierX;
                    screenY = GameState.bezierY;
                    restorePosition();
                } else {
                    onEvent(7);
                }
                break;

            case 3:
                if (isAnimDone()) {
                    setAnimation(getAnimId() / 3 * 3 + 2, -1);
                }
                break;

            case 5:
                if ((params[0] == 34) && (getAnimId() == 1)) break;
                addFlags(64);
                if (GameState.intersects(bounds, player.hitBox)){
                    if( ( params[5] >= 0) && (Player.statusBytes[params[5]] >= 0) ) {
                        GameState.pickUpItem(params[5]);
                        // Statuses 7..11 are also counted in pickedStoneCount.
                        if (params[5] >= 7 && params[5] <= 11) GameState.pickedStoneCount++;
                        if( GameState.isElementStone(params[5]) ){
                            GameState.playSound(13); // pick-up sound of a stone
                        } else {
                            GameState.playSound(14); // pick-up sound
                        }
                    }
                    if ( Player.enemyHealth != -1 ) Player.fightActive = true;

                    onEvent(7);
                    remove();
                }
                else if( (player.target == this) && (player.state == 8) && 
                        (player.currentAction != null) && 
                        (player.currentAction.kind == 211) ){
                        updateAttachment();
                }
                break;

            case 7:
                break;

            case 9:
            case 10:
                int current = getAnimId();
                if (current == current / 3 * 3 + 1 && isAnimDone()) {
                    setAnimation(current / 3 * 3 + 2, -1);
                }
                break;
        }
    }

    private boolean canAttackTarget()
       {
           if( (kind == 17) && 
               (testFlag( params[14], 1 ) ) )
               return true;
           else
               return false;
       }

    private boolean isSpecialUnit(){
    if( (kind == 17) && 
        (params[0] == 30) ){
        return true;
    }
    else {
        return false;
    }
    }

    public final void startAttack() {
        if (state == 1) {
            GameState.playSound(37);
            onEvent(2);
        }
    }

    private void updateSpellState() {
        switch (state) {
            case 0:
                params[10] = (((100 - params[4]) << 8) << 3) / 100;
                params[9] = params[4] << 8;
                removeFlags(16);
                addFlags(65536 | 16384 | 4);
                waypoint = GameState.findWaypoint(params[6]);
                if(waypoint == null){
                    remove();
                    StringBuffer debugBuf = new StringBuffer();
                    debugBuf.append("No Way Of the Fire Ball:");
                    debugBuf.append(spriteId);
                }
                else {
                    updateScreenPos();
                    params[11] = screenX; // start of the flight, screen coordinates
                    params[12] = screenY;
                    params[15] = waypoint.posX >> 8; // end of the flight, screen coordinates
                    params[16] = waypoint.posY >> 8;
                    // control point of the curved flight
                    params[13] = (params[11] + params[15] >> 1) - 40;
                    if(screenY >= params[16])
                        params[14] = (params[12] + params[16] >> 1) + 150;
                    else
                        params[14] = (params[12] + params[16] >> 1) - 150;
                    params[17] = 0;
                    setAnimation(36, -1);
                    onEvent(1);
                }
                break;

            case 1: // interval 1
                params[17]++;
                if (params[17] >= 30) {
                    params[17] = 30;
                    screenX = params[15];
                    screenY = params[16];
                } else {
                    GameState.bezier(params[11], params[12], params[13], params[14], params[15], params[16],
                            params[17] * 255 / 30);
                    screenX = GameState.bezierX;
                    screenY = GameState.bezierY;
                }
                restorePosition();
                if (GameState.inRect(screenX, screenY, 80, 0, 320, 240)) {
                    if ((params[4] != -1) && (params[4] != 100)) {
                        params[9] += params[10];
                        params[4] = params[9] >> 8;
                        if (params[10] > 0) {
                            if (params[4] > 100) {
                                params[4] = -1;
                            }
                        } else {
                            if (params[4] < 100) {
                                params[4] = -1;
                            }
                        }
                    } else {
                        params[4] = -1;
                        onEvent(3);
                    }
                }
                break;

            case 2: // end of attack
                if ((animMode == -1) || isAnimDone()) {
                        remove();
                }
                break;

            case 3: // attack
                screenX = params[15];
                screenY = params[16];
                restorePosition();
                if (getAnimId() != 42) {
                    setAnimation(42, 1);
                } else if (isAnimDone()) {
                    setAnimation(43, 1);
                    onEvent(4);
                }
                break;

            case 4:
                if ((animMode != -1) && !isAnimDone()) {
                    int top = GameState.cameraY << 8;
                    int left = GameState.cameraX << 8;
                    int bottom = GameState.cameraY + 240 << 8;
                    int right = GameState.cameraX + 320 << 8;
                    int outside = 0;
                    if(velX < 0 && posX < left)
                        outside = 1;
                    else if(velX > 0 && posX > right)
                        outside = 1;
                    else if(velY < 0 && posY < top)
                        outside = 1;
                    else if(velY > 0 && posY > bottom)
                        outside = 1;
                    if(outside == 0){
                        break;
                    }
                }
                remove();
                break;
        }

    }

    private void updateAi()
    {
        int i;
        Unit unit;
        int target_i, target_j, target_k, target_l;
        if (effect != null) {
            effect.update();
            if (effect.isFinished()) {
                effect = null;
            }
            return;
        }

        if( (params[12] == 1) && (params[17] == 0) ){
            if(isAnimDone()){
                params[17] = 1;
            }
            else {
                setAnimation(0, 1);
            }
            return;
        }

        if(state != 0){
            params[13]--;
        }

        if(textLabel != null){
            textLabel.advance();
        }

        switch(state){
        case 0: //  Initialize
                {
                if(params[5]> 0){
                    effect = new Indicator();
                    effect.start(Indicator.lookup(params[5]), null);
                    effect.begin();
                    onEvent(1);
                    return;
                }
                            resetMotion();
                playAnimation(1, -1);
                onEvent(1);
                break;
            }
        case 1: // Standby
                params[16]++;

                aimAt(player);
                if (params[13] < 0) { // Repop
                    playAnimation(57, 1);
                    onEvent(10);
                    params[13] = params[8];
                    break;
                }
                int dist = GameState.distance(this, player);
                if ((params[16] >= 16) && (dist <= 200) &&
                   isPathClear(false, posX, posY, player.posX, player.posY)) {
                    params[16] = 0;
                    playAnimation(17, 1);
                    onEvent(2);
                }
                break;

        case 2: // pick a spot around the player
                if (isAnimDone()){
                    updateBox(0);
                    params[14] = posX;
                    params[15] = posY;
                    for(i = 0; i < 20; i++){
                        int t = GameState.randomRange(0, 256);
                        params[14] = player.posX + GameState.cos(t) * params[7];
                        params[15] = player.posY + GameState.sin(t) * params[7];
                        target_i = params[14] - posX + hitBox[0];
                        target_j = params[14] - posX + hitBox[2];
                        target_k = params[15] - posY + hitBox[1];
                        target_l = params[15] - posY + hitBox[3];
                        // Corners are converted from *256 physics units to 20 px cells: 12800 is
                        // 50 px, which is cell 2. All four corners must pass isPassableAt, and the
                        // box must lie inside fieldBounds.
                        if(isPassableAt((target_i >> 8) / 20, (target_k >> 8) / 20) &&
                           isPassableAt((target_j >> 8) / 20, (target_k >> 8) / 20) &&
                       isPassableAt((target_i >> 8) / 20, (target_l >> 8) / 20) &&
                       isPassableAt((target_j >> 8) / 20, (target_l >> 8) / 20) && 
                       GameState.rectInRect(target_i, target_k, target_j, target_l, GameState.fieldBounds[0],
                           GameState.fieldBounds[1], GameState.fieldBounds[2], GameState.fieldBounds[3])){ 
                            break;
                        }
                    }
                    // no free spot found: stay in place
                    if(i == 20){
                        params[14] = posX;
                        params[15] = posY;
                    }

            turnToward(params[14], params[15]);
                    playAnimation(25, -1);
                    onEvent(3);
                }
                break;

        case 3: // move to the spot
                if (moveTowards(params[14], params[15], Constants.moveSpeed)) {
                aimAt(player);
                    playAnimation(33, 1);
                    onEvent(4);
        }
        case 4: // Attack Motion
                if (isAnimDone()){
                    playAnimation(GameState.nextRandom() % 2 == 0 ? 1 : 89, -1);
                    onEvent(1);
                }
        break;

        case 5:
                if(isAnimDone()){
                    params[16] = 0;
                    playAnimation(17, 1);
                    onEvent(2);
                }
                break;

        case 6:
                addFlags(64);
                layer = 0;
                if(isAnimDone()){
                    remove();
                }
                break;

        case 7:
                if(isAnimDone()) {
                    playAnimation(49, 1);
                    onEvent(8);
                    params[4] = 0;
                    locateMarker(1);
                    // markerOffset is in pixels and is shifted into physics units. A zero vector
                    // spawns no unit, and a null from spawn is skipped.
                    target_i = posX + (markerOffset[0] << 8);
                    target_j = posY + (markerOffset[1] << 8);
                    if(!((markerOffset[0] == 0) && (markerOffset[1] == 0)) &&
                       (unit = Unit.find(params[9], params[10])) != null){
                        GameState.playSound(22);
                        unit.spawn(target_i, target_j,
                                   headingTo(target_i, target_j, player), 0, markerOffset[0], markerOffset[1]);
                        unit.setOwner(this);
                    }
                }
                break;

        case 8: // Action
                if(isAnimDone()){
                    playAnimation(17, 1);
                    onEvent(2);
                }
                break;

        case 9: // Repopping
        case 10: // Repopping DirWait
                    if (isAnimDone()) {
                        playAnimation(41, 1);
                        onEvent(7);
                        params[16] = 0;
                    }
                break;

        }
        if(hasFlag(1024)){
            if(state == 6){
                releaseSpawned();
            } else {
                spawnAt(18, posX, posY + GameState.toFixed(-95));
                showMarker();
            }
        }
    }

    final boolean allocSnapshot() {
        // Sprite ids -1, 5001 and 5002 never get a snapshot. Callers must check for false before
        // calling saveSnapshot, which needs the snapshot buffer.
        if ((spriteId != -1 && spriteId != 5001) && spriteId != 5002) {
        if (snapshot == null) {
            if (params != null)
                snapshot = new int[12 + params.length];
            else
                snapshot = new int[12];
        }
        return true;
        } else {
        return false;
        }
    }

    /**
     * Must run only after allocSnapshot has returned true; otherwise snapshot is null.
     */
    final void saveSnapshot() {
        snapshot[0] = spriteId;
        snapshot[1] = posX;
        snapshot[2] = posY;
        snapshot[3] = frameOffsetX;
        snapshot[4] = frameOffsetY;
        snapshot[5] = flags;
        snapshot[6] = state;
        snapshot[7] = waypoint != null ? waypoint.id : -1;
        // Slots 8 and 9 are written only when there is a model. restoreSnapshot reads them
        // under the same condition.
        if (model != null) {
            snapshot[8] = model.getAnimationId();
            snapshot[9] = animMode;
        }
        snapshot[10] = cooldown;
        snapshot[11] = layer;
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                snapshot[i + 12] = params[i];
            }
        }
    }

    void restoreSnapshot() {
        spriteId = snapshot[0];
        posX = snapshot[1];
        posY = snapshot[2];
        frameOffsetX = snapshot[3];
        frameOffsetY = snapshot[4];
        flags = snapshot[5];
        state = snapshot[6];
        waypoint = GameState.findWaypoint(snapshot[7]);
        if (model != null) {
            setAnimation(snapshot[8], snapshot[9]);
        }
        cooldown = snapshot[10];
        layer = snapshot[11];
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                params[i] = snapshot[i + 12];
            }
        }
     if(effect != null){ // Delete Effect
            effect.stop();
            effect = null;
        }

        // Get Special Pointer
        switch(kind){
        // Links are rebuilt from the id in params[6]. The player as target makes this actor the
        // playerFollower; any other target makes it the actorFollower.
        case 7: // Target, Anchor Address
            if(params[6] > 0){ // Target ID
            if(params[6] == player.spriteId){
                target = player;
                playerFollower = this;
                addFlags(4);
            } else {
                target = GameState.findActor(params[6]);
                actorFollower = this;
                addFlags(4);
            }
            }
        if (this == playerFollower || this == actorFollower) {
                addFlags(32);
        }
            break;
        case 20:
            if(owner != null){
                    owner.remove();
            }
            owner = null;
            break;
        default:
            break;
        }
    }

    // Text offsets of the direction labels 21 to 24 (x, y pairs at label * 2): up, right, down, left.
    static final int[] LABEL_OFFSETS = new int[50];

    static {
        int[] directions = {0, -24, 24, 0, 0, 24, -24, 0};
        System.arraycopy(directions, 0, LABEL_OFFSETS, 42, 8);
    }

    // The escort cart follows its waypoint chain; at its end it starts its cutscene (state 3).
    private void updateCarry() {
        if (waypoint == null) {
            if (state == 2) {
                onEvent(3);
            }
            return;
        }
        if (moveTowards(waypoint.posX, waypoint.posY, 512)) {
            waypoint = GameState.findWaypoint(waypoint.nextId);
        }
    }

    static boolean isRemoved(Actor actor) {
        return actor.hasFlag(32768);
    }

    final boolean isTargetable() {
        return hasFlag(64);
    }

    final boolean isProjectile() {
        return kind == 11;
    }

    // Contact-damage enemies carry bit 64 in params[6].
    private boolean hasContactDamage() {
        return testFlag(params[6], 64);
    }

    // Action 211 on a target: an NPC hands over its item, anything else opens from idle.
    final void activate() {
        if (kind == 1) {
            onEvent(5);
        } else {
            startAttack();
        }
    }

    // Directional animations come in banks of eight.
    static int animSetFor(int type) {
        return type << 3;
    }

    // Kind 102 holds its quest state in params[1]; story commands change it, so only its box is kept.
    private void updateCarrier() {
        updateBox(3);
    }
}
