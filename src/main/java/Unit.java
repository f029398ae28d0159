/**
 * Templates for spawned actors, read from a byte table. parse fills a static registry keyed by
 * kind and variant, and find returns the first match. spawnByKind and spawnImpact create actors or
 * sprites from per-kind slots of params, so the layout of params depends on kind. findFollower
 * pairs kind 213 with 214 and kind 217 with 218 of the same variant.
 */
public final class Unit {
    int kind;
    int variant;
    private String label;
    private int[] params;
    /**
     * Fixed at 50 slots. parse resets count, so a second parse overwrites earlier entries.
     */
    private static Unit[] registry = new Unit[50];
    private static int count;
    private Actor owner;

    /**
     * Each record is a length byte, a 2-byte id, six skipped bytes, then len-4 little-endian
     * shorts. Any read past the end or a 51st record ends parsing through the catch, keeping the
     * units already registered.
     */
    public static void parse(byte[] data) {
        try {
            short pos = 0;
            // A length byte below 4 makes the array size negative, and the resulting exception
            // ends parsing too.
            count = 0;

            while (pos < data.length) {
                short idx = (short) (pos + 1);
                // The length byte is read unsigned. A record with length 8 spans 1 + 2 + 6 + 2 × 4
                // = 17 bytes.
                int len = data[pos] & 0xFF;
                short id = GameState.readShort(data, idx);
                // Skips the id (2 bytes) and six more bytes: pos = idx + 2 + 6, so a record
                // starting at 0 has its values at 9.
                pos = (short) (idx + 2 + 6);
                len -= 4;

                short[] vals = new short[len];
                for (int i = 0; i < len; i++) {
                    // Each value is little-endian and sign-extended by the cast to short.
                    vals[i] = (short) (data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;
                }

                Unit unit = new Unit();
                unit.kind = id;
                // Value 0 is the variant and value 1 a string id, with a negative id leaving label
                // null. params are copied from value 2 onward.
                unit.variant = vals[0];

                if (vals[1] >= 0) {
                    unit.label = GameState.getString(vals[1]);
                }

                // The array size depends on kind, and unknown kinds get no params. A record
                // holding fewer than params.length + 2 values throws during the copy, so that unit
                // is not registered.
                switch (unit.kind) {
                    case 201:
                    case 203:
                    case 204:
                    case 205:
                        unit.params = new int[21];
                        break;
                    case 202:
                        unit.params = new int[5];
                        break;
                    case 213:
                        unit.params = new int[10];
                        break;
                    case 214:
                    case 218:
                        unit.params = new int[9];
                        break;
                    case 217:
                        unit.params = new int[12];
                        break;
                    default:
                        unit.params = new int[0];
                        break;
                }

                for (int i = 0; i < unit.params.length; i++) {
                    unit.params[i] = vals[i + 2];
                }

                // A unit is stored only after all its params are copied.
                registry[count++] = unit;
            }
        } catch (Exception e) {
        }
    }

    final void setOwner(Actor actor) {
        owner = actor;
    }

    public final int getParam(int index) {
        // An index beyond the size chosen for this kind throws ArrayIndexOutOfBoundsException.
        return params[index];
    }

    public final void setParam(int index, int value) {
        params[index] = value;
    }

    public static Unit find(int kind, int variant) {
        // Linear search, so with duplicate kind and variant, the earliest parsed unit wins.
        for (int i = 0; i < count; i++) {
            if (kind == registry[i].kind && variant == registry[i].variant) {
                return registry[i];
            }
        }

        return null;
    }

    public final void spawn(int x, int y, int dx, int dy, int ox, int oy) {
        spawnByKind(x, y, dx, dy, ox, oy);
    }

    public final void spawnByKind(int x, int y, int dx, int dy, int ox, int oy) {
        switch (kind) {
            case 201:
            case 203:
            case 204:
            case 205: {
                // Kinds 201 to 205: slot 4 is the start animation, slot 3 the sprite, slot 2 plus
                // 5 the speed, and slots 18 to 20 are passed through unchanged. Kind 205 alone
                // passes 1 as the last argument.
                int anim = params[4];
                int damage;
                if ((damage = params[0]) <= 0) {
                    // Slot 0 is floored at 1, so a value of 0 or -3 becomes 1.
                    damage = 1;
                }
                int sprite = params[3];
                int speed = params[2] + 5;
                Actor actor;
                (actor = Actor.create(x, y, sprite, -1, anim, -1, dx, dy, damage, speed, ox, oy, params[18], params[19], params[20], kind == 205 ? 1 : 0)).behavior = this;
                // Only kinds 201, 203 and 204 carry a charge parity; 205 passes -1.
                actor.setAttribute(3, this.getChargeParity());
                break;
            }
            case 213: {
                Actor actor;
                (actor = Actor.create(x, y, params[2], -1, params[3], -1, dx, dy, params[0], params[1], ox, oy, params[7], params[8], params[9], 0)).behavior = this;
                break;
            }
            case 214: {
                // Spreads params[5] actors evenly over 256 values passed in place of dx. For
                // example, a count of 4 from base 10 gives 10, 74, 138 and 202. A count of 0
                // throws ArithmeticException.
                int baseX = GameState.random(0, 256);
                int count = params[5];
                int step = 256 / count;

                for (int i = 0; i < count; i++) {
                    Actor actor;
                    (actor = Actor.create(x, y, params[2], -1, params[3], -1, baseX, dy, params[0], params[1], ox, oy, params[6], params[7], params[8], 0)).behavior = this;
                    baseX += step;
                }
                break;
            }
            case 217: {
                Actor actor;
                (actor = Actor.create(x, y, params[2], -1, params[3], -1, dx, dy, params[0], params[1], ox, oy, params[8], params[9], params[10], 0)).behavior = this;
                actor.addFlags(64);
                break;
            }
            case 218: {
                // The start animation is params[3] plus the facing index of the heading dx.
                int anim = params[3] + Actor.toFacingIndex(dx);
                Actor actor;
                (actor = Actor.create(x, y, params[2], -1, anim, -1, dx, dy, params[0], params[1], ox, oy, params[6], params[7], params[8], 0)).behavior = this;
                break;
            }
        }
    }

    public final Unit findFollower() {
        // Kinds other than 213 and 217 have no follower. A follower that was never parsed also
        // gives null.
        if (kind == 213) {
            return find(214, variant);
        } else {
            return kind == 217 ? find(218, variant) : null;
        }
    }

    public final void spawnImpact(int x, int y, int z) {
        switch (kind) {
            case 201:
            case 204:
            case 205: {
                int impactAnim = params[5];
                // Kind 204 plays sound 29. Variant 10 of kind 204 creates a full actor with
                // cooldown 100 and the charge parity instead of a plain sprite.
                if (kind == 204) {
                    GameState.playSound(29);
                }

                if (kind == 204 && variant == 10) {
                    Actor actor;
                    (actor = Actor.create(x, y, params[3], -1, impactAnim, -1, 0, 1, params[0], 0, 0, 0, -1, -1, -1, 8)).setAnimation(actor.getAnimId(), 1);
                    actor.cooldown = 100;
                    actor.behavior = this;
                    actor.setAttribute(3, this.getChargeParity());
                    break;
                }

                Actor.createSprite(x, y, params[3], -1, impactAnim, 103, z);
                break;
            }
            case 213: {
                GameState.playSound(29);
                Actor.createSprite(x, y, params[2], -1, params[4], 103, -1);
                // The second sprite needs both slot 7 and slot 9 to be non-negative, and it lands
                // up to random(50) below y.
                if (params[7] >= 0) {
                    if (params[9] >= 0) {
                        int y2 = y + GameState.random(50);
                        Actor.createSprite(x, y2, params[7], -1, params[9], 0, -1);
                    }
                }
                break;
            }
            case 214:
            case 218: {
                // Kinds 214 and 218 draw nothing when slot 4 is negative, and use slots 6 and 8
                // for the second sprite. Kind 217 uses slots 8 and 10 instead.
                if (params[4] >= 0) {
                    Actor.createSprite(x, y, params[2], -1, params[4], 103, -1);
                    if (params[6] >= 0) {
                        if (params[8] >= 0) {
                            int y2 = y + GameState.random(50);
                            Actor.createSprite(x, y2, params[6], -1, params[8], 0, -1);
                        }
                    }
                }
                break;
            }
            case 217: {
                if (params[4] >= 0) {
                    Actor.createSprite(x, y, params[2], -1, params[4], 103, -1);
                    if (params[8] >= 0) {
                        if (params[10] >= 0) {
                            int y2 = y + GameState.random(50);
                            Actor.createSprite(x, y2, params[8], -1, params[10], 0, -1);
                        }
                    }
                }
            }
        }
    }

    private int getChargeParity() {
        // Reads slot 6 for kinds 201, 203 and 204, and returns -1 for every other kind.
        switch (kind) {
            case 201:
            case 203:
            case 204:
                return params[6];
            default:
                return -1;
        }
    }

    public final int getStaminaCost() {
        // Slot 1 for kinds 201 to 205, and 0 for any other kind.
        switch (kind) {
            case 201:
            case 203:
            case 204:
            case 205:
                return params[1];
            default:
                return 0;
        }
    }

    public static void sayRandomLine(Actor actor, int x, int y) {
        // Does nothing while the actor already has a bubble. The same px is passed for both
        // position arguments.
        if (actor.bubble == null) {
            int span = GameState.randomRange(1, y);
            int px = x + GameState.randomInt() % span;
            actor.bubble = new DialogBox();
            actor.bubble.show(actor, GameState.renderers[1], false, px, px, 16);
        }
    }

    public final void createLabel(Actor actor) {
        // createWith ignores its other arguments and uses a limit of 16. A unit without a label
        // gets null from Label.create, which clears textLabel.
        actor.textLabel = Label.createWith(actor, GameState.renderers[1], true, this.label, 16);
    }

    /**
     * Uses unit (201, 20); if that unit is not registered, shot is null and spawn throws.
     */
    static void spawnNear(int unused) {
        Unit shot = find(201, 20);
        // bounds holds left, top, right and bottom, as the width and height passed to intersects
        // below show, so this is the centre of that rectangle.
        int cx = (GameState.bounds[0] + GameState.bounds[2]) / 2;
        int cy = (GameState.bounds[1] + GameState.bounds[3]) / 2;

        // The loop body runs exactly once.
        for (int i = 0; i < 1; i++) {
            int angle = GameState.random(0, GameState.angleRange);
            int dist = GameState.random(0, 320);
            int px = cx + GameState.cos(angle) * dist;
            int py = cy + GameState.sin(angle) * dist;

            // A result of 2 from intersects moves the spawn to the point in exitPoint.
            if (GameState.intersects(cx, cy, px, py, GameState.bounds[0], GameState.bounds[1], GameState.bounds[2] - GameState.bounds[0], GameState.bounds[3] - GameState.bounds[1]) == 2) {
                // Both paths aim the spawn at Actor.player with 3 as the dy argument.
                shot.spawn(GameState.exitPoint[0][0], GameState.exitPoint[0][1], Actor.headingTo(px, py, Actor.player), 3, 0, 0);
            } else {
                shot.spawn(px, py, Actor.headingTo(px, py, Actor.player), 3, 0, 0);
            }
        }
    }

    final boolean isRecruit() {
        // Variants 3 to 10 of kind 201. This never overlaps isCivilian, which takes variants below
        // 3.
        return this.kind == 201 && this.variant >= 3 && this.variant <= 10;
    }

    final boolean isCivilian() {
        return this.kind == 201 && this.variant < 3;
    }
}
