/**
 * Game actor built from a level data record.
 * Holds position, flags, per-kind parameters and the sprite model.
 */
class Actor implements ChangeMonitor {

    int state = 0;

    // Internal references
    private Actor owner;

    static Actor focusedActor;

    // Core properties
    int kind;
    int posX;
    int posY;
    private int startX, startY;
    private int animIndex, curFrame;
    int screenX, screenY;
    int facing = 0;
    int flags;

    // Parameters and stats
    int params[];
    int attackBox[] = null;
    static int attackColors[][][][];
    int hurtBox[][][];
    int loopCount;
    int layer;

    // Rendering
    Model renderer;
    int spriteId = -1;

    // Sub-components
    Indicator effect;
    DialogBox ai;

    int cooldown = 0;

    private int history[];
    private static int defaultSteps[] = { 1, 2, 3 };

    // Initializes this actor from a data record; the record layout depends on the kind.
    private void setAnimation(int kind, short params[])
    {
        this.kind = kind;
        spriteId = params[1];
        curFrame = -1;

        // Positions are fixed point with 8 fractional bits, so a record value of 10 is stored as
        // 2560.
        posX = params[2]<<8;
        posY = params[3]<<8;

        startX = posX;
        startY = posY;

        // This must run before the switch, because kind 23 copies screenX and screenY into its
        // params.
        updateScreenPos();

        // -1 means no sprite has been chosen yet. After the switch a negative value falls back to
        // GameState.defaultSprite for this kind.
        int i = -1;
        // Stays 0 for kinds whose record carries no start frame, and animIndex still receives it
        // after the switch.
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

            // The looked-up sprite index is kept in params[0] and also selects the model after the
            // switch.
            i = this.params[0] = GameState.spriteTableE[type];

            // Only sprite 29 with a start frame of 11 or less gets this extra flag.
            if (i == 29 && startFrame <= 11)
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

            i = this.params[6] = GameState.spriteTableD[params[12]];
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

            // Kind 1 always gets these three flags on top of the record's own flags.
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

            i = this.params[0] = GameState.spriteTableB[type];
            reset(false);
            break;

        case 0:
            this.params = new int[8];
            startFrame = (short)(this.params[0] = params[4]);

            cooldown = params[7];
            // A record value of -1 or 100 becomes 0. Any other value is kept as the loop count.
            loopCount = this.params[1] = params[8] == -1 || params[8] == 100 ? 0 : params[8];

            //Sprite
            i = this.params[2] = GameState.spriteByType[params[9]];
            this.params[3] = params[10];

            flags = 0x80000000 | 0x20000000 | params[5];
            layer = params[6];
            facing = 0;

            hurtBox = getReachTable(this.params[2]);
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

            i = this.params[0] = GameState.spriteTableC[type];
            if (i == 17 && this.params[1] == 2)
                hurtBox = getReachTable(17);

            // This runs before the default cooldown is chosen, because that choice also tests
            // isSelectable.
            if (isSelectable())
                addFlags(0x4);

            // Only a zero or negative record cooldown is replaced. The first matching state wins,
            // and 400 is the fallback.
            if (cooldown <= 0)
            {
                cooldown = 400;

                if (isBlocked())
                    cooldown = 50;
                else if (isSelectable())
                    cooldown = 100;
                else if (isFrozen2())
                    cooldown = 800;
                else if (isFrozen2())
                    cooldown = 800;
                else if (testFlag(this.params[6], 0x10))
                    cooldown = 250;

                // params[5] is kept equal to cooldown so the scaling below sees one value.
                cooldown = this.params[5] = cooldown;
            }

            // Scaling applies to the record value and to the chosen default alike.
            cooldown = this.params[5] = scaleForDisplay(cooldown);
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

            i = this.params[0] = GameState.spriteByType[type];
            reset(true);
            break;

        case 32:
            this.params = new int[20];
            i = 0x11;
            this.params[0] = params[4];
            startFrame = (short)(this.params[1] = params[5]);
            // The combined flags are also kept in params[2].
            flags = this.params[2] = params[6]|0x0040 | 0x80000000;
            layer = this.params[3] = params[7];

            this.params[1] = params[5];
            this.params[5] = params[9];
            cooldown = this.params[6] = params[10];
            this.params[7] = params[11];
            this.params[8] = params[12];
            // params[13] starts as a copy of params[8].
            this.params[13] = this.params[8];
            this.params[9] = params[13];
            this.params[10] = params[14];
            this.params[11] = params[15];
            this.params[12] = params[16];
            curFrame = params[17];
            this.params[19] = params[19];

            // A zero or negative cooldown defaults to 800 before scaling.
            if (cooldown <= 0)
                cooldown = this.params[6] = 800;

            cooldown = this.params[6] = scaleForDisplay(cooldown);
            hurtBox = getReachTable(0x11);
            break;

        case 102:
            this.params = new int[3];
            flags = params[5];
            this.params[0] = params[4];
            this.params[1] = params[6];
            this.params[2] = params[7];
            // A zero or negative params[2] forces params[1] to 0.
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
            // Kind 103 always carries 0x4000, so updateEffect does not return early for it.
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
            // params[9] and params[10] both start from the same record value.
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

        // Kind 199 returns here, so animIndex is not set and no sprite is loaded.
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

            i = this.params[0] = GameState.spriteTableF[type];
            reset(false);
            break;

        case 11:
            this.params = new int[16];

            i = this.params[0] = params[4];
            this.params[1] = params[5];
            
            startFrame = (short)(this.params[2] = params[6]);
            
            // Kind 11 ignores the record's flags. The fixed 0x4000 lets updateEffect run for it.
            flags = 0x010000|0x004000|0x000004;

            layer = params[7];
            this.params[3] = params[8];
            this.params[4] = params[9];
            this.params[5] = params[10];

            // When params[5] is 2, the value is divided by 4, so 100 becomes 25.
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
            i = 13;
            startFrame = (short)(this.params[0] = params[4]);
            flags = this.params[1] = params[5];

            // These are converted to the same 8-bit fixed point as posX and posY.
            this.params[2] = params[6]<<8;
            this.params[3] = params[7]<<8;

            this.params[5] = params[9];
            this.params[6] = params[11];

            // A percentage becomes an 8-bit fixed fraction, so 50 gives 128 and 100 gives 256.
            this.params[7] = (params[13]<<8)/100;
            this.params[8] = (params[14]<<8)/100;
            layer = params[10];
            reset(false);
            break;

        case 99:
            this.params = new int[11];
            i = this.params[0] = params[4];
            this.params[1] = params[5];
            startFrame = (short)(this.params[2] = params[6]);
            flags = 0;
            layer = params[7];
            facing = 0;

            reset(true);
            break;

        case 13:
            this.params = new int[6];
            i = 20;
            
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
            // An unknown kind becomes -1, so the sprite block below is skipped and no renderer is
            // created.
            this.kind = -1;
            break;
        }

        animIndex = startFrame;

        // Only sprite loading is guarded. An index error while reading the record in the switch
        // still propagates.
        try
        {
            // Only kinds from 0 to 99 get a renderer, and kinds 19 and 22 are left out as well.
            if (this.kind >= 0 && this.kind < 100 && (this.kind != 101 && this.kind != 100 && this.kind != 102 && this.kind != 19 && this.kind != 22))
            {
                //If the specified sprite is unavailable, load the default sprite.
                if (i < 0)
                {
                     // Kind 3 never sets i, so it always uses its default sprite here.
                     i = GameState.defaultSprite[this.kind];
                }
                //If you fail to load the default sprite, delete this character.
                if (GameState.spriteModels[i] != null)
                {
                    new StringBuffer().append("m_type:=").append(this.kind).append("        SpriteID:=").append(i).append("        AnimID:=").append(startFrame);
                    // The model is created at the screen position computed before the switch.
                    renderer = new Model(GameState.spriteModels[i], screenX, screenY);
                    renderer.play(startFrame, -1);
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
        return;
    }

    /**
     * Does nothing while a sprite bank is loaded, unless the actor carries flag 0x4000. Only
     * params[1] == 7 is handled.
     */
    final void updateEffect()
    {
        if (GameState.spriteBank != null && !hasFlag(0x4000))
            return;

        switch(params[1])
        {
	case 7:
	    if (this.effect == null)
	    {
		// A negative slot means no indicator is created on this call.
		int i = Indicator.findSlot(params[2]);
		if (i >= 0)
		{
		    this.effect = new Indicator();
		    this.effect.init(i, (Actor) null);
		    this.effect.start();
		}
	    }
	    // forced is set before the loop, so the effect is driven from here.
	    if (this.effect != null)
		this.effect.forced = true;

	    // The effect is advanced repeatedly within this one call, for as long as it reports itself
	    // active.
	    while(this.effect != null)
	    {
		if (this.effect.isActive())
		{
		    this.effect.advance();
		    continue;
		}
		break;
	    }

	    // A finished effect is dropped, so a later call can create a new one.
	    if (this.effect != null && this.effect.isFinished())
		this.effect = null;

	    GameState.renderPending = false;
	    break;
        }
    }

    /**
     * Calls remove() on every actor of kind 11 in GameState.actors, up to actorCount.
     */
    public static void updateType11Sprites()
    {
	for (int i1 = 0; i1 < GameState.actorCount; i1++)
	{
	    if (GameState.actors[i1].kind == 11)
		GameState.actors[i1].remove();
	}
    }
}
