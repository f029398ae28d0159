class Actor implements Drawable {
    int state = 0;
    private int idleState = 0;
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
    /**
     * Positions are fixed point with 8 fractional bits; >> 8 gives pixels, and a further / 20
     * gives the tile.
     */
    int posX;
    int posY;

    private int startX;
    private int startY;
    private int animIndex;
    private int curFrame;

    int velX;
    int velY;
    /**
     * Horizontal acceleration, added to velX by move and then cleared.
     */
    int frame;
    int accY;
    int screenX;
    int screenY;

    // Facing in eighths of a turn; angle in 1/256 of a turn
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

    int loopCount;

    int layer;
    Model renderer;
    int spriteId = -1;
    boolean dirty = false;
    private int animTimer;
    private int animTick;
    private int[] tempBuffer = null;
    Indicator effect;
    DialogBox ai;
    Unit behavior;
    Unit secondaryBehavior;
    public int targetIndex = -1;
    int cooldown = 0;
    Label animation;
    private int[] history;
    private int pendingAction;
    int actionState = -1;
    private int actionArg = -1;
    private boolean checking = false;
    private int lastCommand = -1;
    private int pathY = -1;
    private static int count = 0;
    private static int[] cameraBounds = {1, 2, 3};
    private Position pathCache;
    private int[] pathBuffer;

    public final void aimAt(Actor other) {
        if (other == null) return;
        turnToward(other.posX, other.posY);
    }

    private void setFacing(int dir) {
        if (dir < 0) return;
        this.facing = dir % 8;
        // Angle is the start of the facing's eighth, half an eighth before its centre: dir 2 gives
        // 2 * 32 - 16 = 48.
        this.angle = (this.facing << 5) - 16;
    }

    private void turnToward(int xa, int ya) {
        this.angle = GameState.angleTo(xa - this.posX, ya - this.posY);
        // Rounds the angle to the nearest eighth, then mirrors it so facing runs the other way
        // round: angle 64 gives (64 + 16) / 32 = 2, stored as 6. Angles from 240 up give 8, which
        // mirrors to 0.
        this.facing = (this.angle + 16) / 32;
        if (this.facing != 0) {
            this.facing = 8 - this.facing;
        }
    }

    public final boolean isOutOfView(Actor other) {
        int bearing = GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
        int diff = GameState.abs(bearing - this.angle);
        // True when the bearing lies within a quarter turn of the current angle on either side;
        // the test above 192 covers the wrap past 0.
        return diff < 64 || diff > 192;
    }

    public final void setAngle(int dir) {
        int value = dir;
        if (dir != 0) {
            // Mirrors like turnToward, but with no half-eighth offset: dir 2 gives 6, so angle
            // 192.
            value = 8 - dir;
        }

        this.angle = value << 5;
    }

    static int toFacingIndex(int angle) {
        // Each bin is a sixteenth of a turn, and bins pair up into eighths numbered the mirrored
        // way, as in turnToward: angle 40 is bin 2, giving 7. A negative angle keeps its sign
        // through %, so it falls to -1.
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
        // Steps are one per tile along the longer axis; integer division drops any remainder of dx
        // or dy.
        int stepX = dx / steps;
        int stepY = dy / steps;
        // The start tile is never tested, since each step moves before checking. The loop ends
        // once the longer axis reaches the end tile.
        while (alongX ? tileX != endTileX : tileY != endTileY) {
            x += stepX;
            y += stepY;
            tileX = (x >> 8) / 20;
            tileY = (y >> 8) / 20;
            if (strict) {
                // Despite the name, isBlockedAt returns true for the tile ids that may be crossed,
                // so the path fails on any other id. Ids 70 and 71 count only while checking is
                // set.
                if (!isBlockedAt(tileX, tileY)) {
                    return false;
                }
            } else if (!canPassBetween(tileX, tileY)) {
                return false;
            }
        }

        return true;
    }

    private static Actor tryStep(int x, int y, int arg4, int arg5, int arg6, int arg7, int arg8) {
        short[] data = new short[9];
        data[0] = 99;
        data[1] = -1;
        // Coordinates go from fixed point to whole pixels to fit in a short. 81920 sets bits 65536
        // and 16384.
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) arg4;
        data[5] = (short) arg5;
        data[6] = (short) arg6;
        data[7] = (short) arg7;
        data[8] = (short) arg8;
        Actor actor = create(99, data);
        actor.addFlags(81920);
        return actor;
    }

    final void move() {
        if (GameState.isScaled()) {
            // Acceleration is added to velocity before velocity moves the position. Each term is
            // divided separately, so small values can truncate to zero.
            this.velX += this.frame / GameState.scaleFactor();
            this.velY += this.accY / GameState.scaleFactor();
            this.posX += this.velX / GameState.scaleFactor();
            this.posY += this.velY / GameState.scaleFactor();
        } else {
            this.velX += this.frame;
            this.velY += this.accY;
            this.posX += this.velX;
            this.posY += this.velY;
            this.stepDirection();
        }

        // Accelerations apply for one call only and must be set again each tick.
        this.frame = 0;
        this.accY = 0;
    }

    private void moveBy(int ax, int ay, int vx, int vy) {
        int stepX;
        int stepY;
        if (GameState.isScaled()) {
            // Unlike move, the combined step is used once and velocity is not stored.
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
                // A kind 11 actor takes its target down with it. The reference is cleared so a
                // later call does not remove it twice.
                this.target.remove();
                this.target = null;
            }
        } else if (this.kind == 103) {
            if (GameState.focusedActor == this) {
                GameState.focusedActor = null;
                GameState.releaseBuffer(GameState.spareBuffer);
            }
        }

        // Spawned actors are marked visible before they are released. Bit 32768 then flags this
        // actor as removed.
        this.markSpawnedVisible();
        this.releaseSpawned();
        this.flags |= 32768;
        GameState.updateRequested = true;
    }

    final void release() {
        this.renderer = null;
        if (GameState.focusedActor != null && GameState.focusedActor == this) {
            GameState.focusedActor = null;
            GameState.releaseBuffer(GameState.spareBuffer);
        }

        if (this.ai != null) {
            // ai is cleared after dispose, so a second release does not dispose it again.
            this.ai.dispose();
            this.ai = null;
        }
    }

    final void updateScreenPos() {
        if (GameState.mode != 20) {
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
        // Addition binds tighter than the shift, so this is (x + offset) << 8: x = 10 with offset
        // 30 gives 10240, the fixed-point form of pixel 40.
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
            ((Actor) newPlayer).init(type, data);
            // Register actor in the global list
            GameState.register(newPlayer);
            // Registration follows init, so the flags set there decide whether the companion is
            // made.
            if ((((Actor) newPlayer).flags & 512) == 0) {
                // Companion actor that accompanies the player
                Actor companion;
                (companion = new Actor()).params = new int[2];
                // The companion gets kind 151, model entry 10 and layer -1, and is reachable only
                // through the player.
                companion.kind = 151;
                companion.flags |= 81920;
                companion.layer = -1;
                companion.renderer = new Model(GameState.modelTable[10], 0, 0);
                companion.renderer.setAnim(0, -1);
                newPlayer.companion = companion;
            }

            return newPlayer;
        } else {
            Actor actor = new Actor();
            actor.init(type, data);
            // Register actor in the global list
            GameState.register(actor);
            return actor;
        }
    }

    final void updateAnimation(int boxType) {
        if (this.renderer != null && this.renderer.sprite != null && this.kind != 3 && this.kind != 14) {
            // An out-of-range animation id falls back to animation 0 in mode 1, and no box is
            // computed this call.
            if (this.renderer.getAnimId() >= this.renderer.sprite.getSlotCount()) {
                (new StringBuffer()).append("Wrong Anim(type,uniID,Anim):").append(this.kind).append(",").append(this.spriteId).append(",").append(this.getFrame());
                this.setAnimation(0, 1);
                return;
            }

            if (this.getFrame() >= 0 && this.getLastFrame() >= 0) {
                int index = this.renderer.sprite.frameIndices[this.getFrame()] + this.getLastFrame();
                this.animTimer = this.renderer.sprite.getOffsetX(index) << 8;
                if ((this.flags & 1) != 0) {
                    this.animTimer = -this.animTimer;
                }

                this.animTick = this.renderer.sprite.getOffsetY(index) << 8;
                if ((this.flags & 2) != 0) {
                    this.animTick = -this.animTick;
                }
            }

            int anim = this.getFrame();
            int subFrame = this.getSubFrame();
            int frameCount = this.getFrameCount();
            // Box types 0 to 3 select hitBox, boundsLast, attackBox and bounds. An existing array
            // is handed to releaseBuffer and then written again. Any other type returns before
            // touching a box.
            switch (boxType) {
                case 0:
                    if (this.hitBox == null) {
                        this.hitBox = new int[4];
                    } else {
                        GameState.releaseBuffer(this.hitBox);
                    }
                    break;
                case 1:
                    if (this.boundsLast == null) {
                        this.boundsLast = new int[4];
                    } else {
                        GameState.releaseBuffer(this.boundsLast);
                    }
                    break;
                case 2:
                    if (this.attackBox == null) {
                        this.attackBox = new int[4];
                    } else {
                        GameState.releaseBuffer(this.attackBox);
                    }
                    break;
                case 3:
                    if (this.bounds == null) {
                        this.bounds = new int[4];
                    } else {
                        GameState.releaseBuffer(this.bounds);
                    }
                    break;
                default:
                    return;
            }

            // The box is written only for a valid frame. hitBox needs at least one part unless the
            // kind is listed, boundsLast needs two and attackBox needs three.
            if (anim >= 0 && subFrame >= 0 && subFrame <= frameCount - 1) {
                int frameIndex = this.renderer.sprite.getFrameIndex(anim, subFrame);
                switch (boxType) {
                    case 0:
                        if (this.renderer.sprite.getPartCount(frameIndex) > 0 || this.kind == 1
                                || this.kind == 0 || this.kind == 4 || this.kind == 23 || this.kind == 32) {
                            this.computeBounds(anim, subFrame, 0, this.hitBox, this.flags & 7);
                        }
                        break;
                    case 1:
                        if (this.kind == 13) {
                            this.boundsLast[0] = this.posX + (this.params[2] << 8);
                            this.boundsLast[1] = this.posY + (this.params[3] << 8);
                            this.boundsLast[2] = this.boundsLast[0] + (this.params[4] << 8);
                            this.boundsLast[3] = this.boundsLast[1] + (this.params[5] << 8);
                        } else if (this.renderer.sprite.getPartCount(frameIndex) > 1) {
                            this.computeBounds(anim, subFrame, 1, this.boundsLast, this.flags & 7);
                        }
                        break;
                    case 2:
                        if (this.renderer.sprite.getPartCount(frameIndex) > 2) {
                            this.computeBounds(anim, subFrame, 2, this.attackBox, this.flags & 7);
                        }
                        break;
                    case 3:
                        // fillBounds works in pixels, so the position is added in pixels and the
                        // result is shifted to fixed point last.
                        this.renderer.sprite.fillBounds(this.bounds, anim, subFrame, 0, 0, this.flags & 1);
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
                    GameState.releaseBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[1] << 8);
                this.bounds[3] = this.posY + (this.params[2] << 8);
            }

            // Not chained to the kind 100 test, so kind 100 also runs through these checks, though
            // none match it.
            if (this.kind == 19 || this.kind == 22) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (this.kind == 102) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
                }

                // A 20 by 20 pixel box centred on the position: 2560 is 10 pixels in fixed point.
                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.bounds[0] + 5120;
                this.bounds[3] = this.bounds[1] + 5120;
            } else if (this.kind == 3) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
                }

                this.bounds[0] = this.posX + (this.params[8] << 8);
                this.bounds[1] = this.posY + (this.params[9] << 8);
                this.bounds[2] = this.bounds[0] + (this.params[1] << 8);
                this.bounds[3] = this.bounds[1] + (this.params[2] << 8);
            } else if (this.kind == 103) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[2] << 8);
                this.bounds[3] = this.posY + (this.params[3] << 8);
            } else if (this.kind == 104) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
                }

                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[2] << 8);
                this.bounds[3] = this.posY + (this.params[3] << 8);
            } else if (this.kind == 198) {
                if (this.bounds == null) {
                    this.bounds = new int[4];
                } else {
                    GameState.releaseBuffer(this.bounds);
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
        // animTimer and animTick hold the frame offset set by updateAnimation, already negated for
        // flipped sprites.
        if (this.kind != 0 || part != 0) {
            this.renderer.sprite.computeRect(anim, subFrame, part, rect, flip & 7);
            rect[0] += this.animTimer >> 8;
            rect[1] += this.animTick >> 8;
        }

        // For kinds 1, 4, 23 and 32 the rectangle from computeRect is discarded. Kind 0 never
        // calls it for part 0.
        if (part == 0 && (this.kind == 0 || this.kind == 1 || this.kind == 4 || this.kind == 23 || this.kind == 32)) {
            rect[0] = -8;
            rect[1] = -5;
            rect[2] = 16;
            rect[3] = 10;
        }

        rect[0] += this.posX >> 8;
        rect[1] += this.posY >> 8;
        // computeRect yields left, top, width and height, so adding left turns width into right.
        // The fixed player box for pixel position (100, 100) ends as {92, 95, 108, 105} before
        // shifting.
        rect[2] += rect[0];
        rect[3] += rect[1];
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
    }

    final void setAnimation(int anim, int mode) {
        if (this.actionState == -1 && mode != -1 && anim == this.getFrame()) {
            // Passing -1 first means the following call never repeats the current id, even when
            // anim is unchanged.
            this.renderer.setAnim(-1, 1);
        }

        this.renderer.setAnim(anim, mode);
        this.actionState = mode;
    }

    final boolean isAnimDone() {
        // && binds tighter than ||: done either when a mode 1 animation has finished, or when any
        // animation has run out of time.
        return this.actionState == 1 && this.renderer.isAnimFinished() || this.renderer.getAnimId() >= 0 && this.renderer.getAnimTime() <= 0;
    }

    final int getFrame() {
        return this.renderer != null && this.renderer.sprite != null ? this.renderer.getAnimId() : -1;
    }

    private int getSubFrame() {
        return this.renderer != null && this.renderer.sprite != null ? this.renderer.getAnimFrame() : -1;
    }

    private int getFrameCount() {
        return this.renderer != null && this.renderer.sprite != null ? this.renderer.getFrameTotal() : 0;
    }

    private int getLastFrame() {
        int subFrame = this.getSubFrame();
        // Clamps to the last frame; with no sprite the result stays -1.
        return subFrame >= this.getFrameCount() ? this.getFrameCount() - 1 : subFrame;
    }

    final void syncAnimFlag() {
        if (this.renderer != null) {
            if ((this.flags & 1) != 0) {
                this.renderer.flagBits |= 1;
            } else if ((this.flags & 1) == 0) {
                // -2 clears only bit 0, the horizontal flip bit.
                this.renderer.flagBits &= -2;
            }
        }
    }

    private void reset(boolean keepFacing) {
        if (keepFacing) {
            // The current animation id serves as the direction; with no animation it is -1, which
            // setFacing ignores.
            this.setFacing(this.getFrame());
        }

        this.idleState = 0;
        this.state = 0;
        // Restores the spawn position and restarts the start animation with mode -1.
        this.posX = this.startX;
        this.posY = this.startY;
        if (this.effect != null) {
            this.effect.stop();
            this.effect = null;
        }

        if (this.renderer != null && this.renderer.sprite != null) {
            this.setAnimation(this.animIndex, -1);
        }
    }

    final void onEvent(int event) {
        if (event == 0) {
            // A reset event restores the actor before any kind-specific handling.
            this.reset(false);
        }

        switch (this.kind) {
            case 0:
                if (event == 18) {
                    // confirmPressed is true only while the latest player event is 18.
                    GameState.confirmPressed = true;
                } else {
                    GameState.confirmPressed = false;
                }

                switch (event) {
                    case 1:
                        ((Actor) player).clearCombo();
                        player.handleEvent(event);
                        break;
                    case 9:
                    case 21:
                        // Returning here also skips the state bookkeeping at the end, so an
                        // ignored move event leaves state and idleState untouched.
                        if (player.targetX == -1 || player.targetY == -1 || !this.isPathClear(true, this.posX, this.posY, player.targetX, player.targetY)) {
                            return;
                        }

                        ((Actor) player).turnToward(player.targetX, player.targetY);
                        ((Actor) player).flags |= 65536;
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

        // The previous state is kept in idleState before the new event replaces it.
        this.idleState = this.state;
        this.state = event;
    }

    private boolean isState(int value) {
        return this.state == value;
    }

    private void sampleTiles() {
        // Sample the 13 collision tiles around the actor ([8] = centre)
        this.updateAnimation(0);
        int tileX = (this.posX >> 8) / 20;
        int tileY = (this.posY >> 8) / 20;
        int top = (this.hitBox[1] >> 8) / 20;
        int bottom = (this.hitBox[3] >> 8) / 20;
        int left = (this.hitBox[0] >> 8) / 20;
        int right = (this.hitBox[2] >> 8) / 20;
        if (this.tempBuffer == null) {
            this.tempBuffer = new int[13];
        }

        // Slots 0 to 3 are the left, top, right and bottom edge midpoints, 4 to 7 the corners, 8
        // the centre, and 9 to 12 the tiles directly up, left, right and down.
        this.tempBuffer[1] = GameState.tileAt(tileX, top);
        this.tempBuffer[4] = GameState.tileAt(left, top);
        this.tempBuffer[5] = GameState.tileAt(right, top);
        this.tempBuffer[6] = GameState.tileAt(left, bottom);
        this.tempBuffer[7] = GameState.tileAt(right, bottom);
        this.tempBuffer[3] = GameState.tileAt(tileX, bottom);
        this.tempBuffer[0] = GameState.tileAt(left, tileY);
        this.tempBuffer[2] = GameState.tileAt(right, tileY);
        this.tempBuffer[8] = GameState.tileAt(tileX, tileY);
        this.tempBuffer[10] = GameState.tileAt(tileX - 1, tileY);
        this.tempBuffer[11] = GameState.tileAt(tileX + 1, tileY);
        this.tempBuffer[9] = GameState.tileAt(tileX, tileY - 1);
        this.tempBuffer[12] = GameState.tileAt(tileX, tileY + 1);
    }

    private boolean isBlockedAt(int index) {
        int id = this.tempBuffer[index];
        // Records the slot of a tile outside the passable set in actionArg, and clears it to -1
        // otherwise.
        if (id != 0 && id != 2 && id != 68 && id != 1 && id != 3 && !this.isSpecialTile(id)) {
            this.actionArg = index;
            return false;
        } else {
            this.actionArg = -1;
            return true;
        }
    }

    private boolean isSpecialTile(int id) {
        if (!this.checking) {
            return false;
        }

        return id == 70 || id == 71;
    }

    private boolean isBlockedAt(int x, int y) {
        int id = GameState.tileAt(x, y);
        return id == 0 || id == 2 || id == 68 || id == 1 || id == 3 || this.isSpecialTile(id);
    }

    private static boolean canPassBetween(int x, int y) {
        int id = GameState.tileAt(x, y);
        // Unlike the strict check, ids 70 and 71 always pass here.
        return id == 0 || id == 2 || id == 68 || id == 1 || id == 3 || id == 70 || id == 71;
    }

    private boolean isFrozen() {
        // True when bit 32 is clear. unfreeze acts only when the bit is set, and freeze sets it.
        return (this.flags & 32) == 0;
    }

    final void unfreeze() {
        if (!this.isFrozen()) {
            this.flags &= -33;
            if (this.kind == 32) {
                // Kind 32 also clears bit 16. Kinds 101, 22 and 103 regain bit 4, which freeze
                // clears.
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

        // A frozen actor gives up focus and its shared buffer.
        if (GameState.focusedActor != null && GameState.focusedActor == this) {
            GameState.focusedActor = null;
            GameState.releaseBuffer(GameState.spareBuffer);
        }
    }

    static boolean isIdle(Actor a) {
        // A null actor, or one with bit 262144 set, always counts as idle.
        if (a == null || a.hasFlag(262144)) {
            return true;
        }

        Actor actor = a;
        if (a == null) {
            return true;
        }

        switch (actor.kind) {
            case 0:
                // Kind 0 is judged on the static player, not on the actor passed in.
                if (player.cooldown <= 0 && (((Actor) player).isAtCharge() || ((Actor) player).isResting())) {
                    return true;
                }
                break;
            case 4:
            case 7:
            case 32:
                if (actor.cooldown <= 0) {
                    return true;
                }
                break;
            case 5:
                // Idle only on every third animation id, those leaving remainder 2.
                if (actor.state == 5 && actor.getFrame() % 3 == 2) {
                    return true;
                }
                break;
            case 100:
                if (actor.state == 1) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

}
