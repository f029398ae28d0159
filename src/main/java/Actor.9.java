class Actor implements Drawable {

     int state = 0;

    private int returnState = 0;
    private Actor owner;

    Label animation;
    static Player player;
    static Actor focus = null;
    static Actor anchor2 = null;

    static boolean enabled = true;
    int kind;

    /* current position. physics coordinate. *256 */
    int posX;
    int posY;
    private int startX;
    private int animIndex;

    /* current velocity */
    int velX;
    int velY;
    int frame;

    /* sprite position, for on screen position */
    int screenX;
    int screenY;
    int flags;
    int[] params;

    /* actor bounding box. effect only to the  posion coordinate. */
    int[] bounds;
    int[] hitBox = null;
    int[] knockbackVec = null;
    int layer;

    Model renderer;
    int      spriteId = -1;
    int animTimer;
    int animTick;
    private int[] tempBuffer = null;

    Indicator   effect;

    DialogBox ai;

    Unit behavior;

    int cooldown = 0;

    Actor leftNeighbour;
    Actor target;       //ターゲットIDのアクター
    private Waypoint anchor;
    int actionState = -1;
    private int lastCommand = -1;
    private int[] pathBuffer;

    private void updateStateMachine() {
        // The marker is shown only while this actor is the player's locked target, 80 px above the
        // player. Otherwise it is released.
        if (hasFlag(1024)) {
            if ( this == player.lockedTarget ) {
                spawnAt(18, player.posX, player.posY - GameState.toFixed(80));
                markSpawnedHidden();
            }
            else
                releaseSpawned();
        }


        switch (state) {
            case 0: // '\0'
                if (params[8] > 0) {
                    target = GameState.findActor(params[8]);
                    if (target != null) {
                        target.removeFlags(4);
                        target.addFlags(16);
                        target.addFlags(32);

                        // 二人目以降もつなぎかえる
                        int j = params[7];
                        Actor actor = target;

                        // params[8] holds the next actor id in a chain, and params[7] holds how
                        // many more links to follow after target. The walk stops early at a
                        // missing id.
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

            case 1: // '\001'
                if(renderer != null)
                    setAnimation(animIndex, -1);
                break;

            case 13: // count down while moving by the current velocity
                // params[13] is a tick budget. On reaching 0, velocity is cleared and control
                // returns to returnState.
                params[13]--;
                if (params[13] > 0){
                    moveBy(0, 0, velX, velY);
                }
                else {
                    velX = 0;
                    velY = 0;
                    addFlags(64);
                    onEvent(returnState);
                }
                break;

            case 8:
                if (isAnimDone()) {
                    setAnimation(17, -1);
                }
                break;

            case 2: // '\002'
                if (isAnimDone() || (actionState == -1)) {
                    setAnimation(getFrame() / 3 * 3 + 1, 1);
                    removeFlags(64);

                    player.onEvent(1);

                    int count;
                    if ((count = params[7]) >= 0) {
                        // Frames come in groups of three: base, base+1 and base+2. Frame 7 or 8
                        // gives base 6.
                        int baseFrame = getFrame() / 3 * 3;
                        if ((params[0] == 29) && (baseFrame == 6)) {
                            // The heal is 5% of max per count. Multiplying before dividing keeps
                            // small values, so count 2 with max HP 300 gives 30.
                            player.addHp( 5 * count * player.getMaxHp() / 100);
                            player.addMp( 5 * count * player.getMaxMp() / 100);
                        } else {
                            // check the end of the queue
                            int queued;
                            if ((target != null) && (queued = target.params[7]) >= 0) {
                                Actor actor = target;
                                if (queued > 0) {
                                    // The chain is walked to a random depth. If a link is missing,
                                    // actor falls back to the last one found and the walk stops.
                                    int steps = GameState.randomRange(0, queued);
                                    Actor previous;
                                    do {
                                        previous = actor;
                                        if ((actor = GameState.findActor(actor.params[8])) == null) {
                                            actor = previous;
                                            StringBuffer debug_buf = new StringBuffer();
                                            debug_buf.append("Wrong:");
                                            debug_buf.append(spriteId);
                                            debug_buf.append(",");
                                            debug_buf.append(target.spriteId);
                                            debug_buf.append(",");
                                            debug_buf.append(previous.spriteId);
                                            debug_buf.append(",");
                                            debug_buf.append(actor.spriteId);
                                            break;
                                        }
                                    } while (--steps >= 0);

                                    // A kind 17 actor is taken out of the chain: its predecessor
                                    // now points past it.
                                    if (actor.kind == 17) {
                                        previous.params[8] = actor.params[8];
                                    }
                                    // One entry fewer remains in the queue.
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
                                    if(actor.params[0] == 29 && actor.getFrame() == 15){
                                        actor.removeFlags(64);
                                        actor.setAnimation(16, 1);
                                        actor.onEvent(8);
                                        remove();
                                    } else {
                                        actor.onEvent(4);
                                        int j = 0;
                                        switch (params[6]) {
                                            case 0: // '\0'
                                                j = 0;
                                                break;

                                            case 1: // '\001'
                                                j = GameState.wideAngle;
                                                break;

                                            case 2: // '\002'
                                                j = GameState.midAngle;
                                                break;

                                            case 3: // '\003'
                                                j = GameState.baseAngle;
                                                break;
                                        }

                                        // Random spread of up to 30 is added to the throw
                                        // direction picked by params[6].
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

            case 4: // '\004'
                params[13]++;
                if (params[13] < 8) {
                    // The + is applied before >> 1, so these are the midpoints of start and end.
                    // 0x5000 is 80 * 256, which lifts the control point 80 px in physics units
                    // into an arc.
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

            case 6: // '\006'
                velX = 0;
                velY = 0;
                params[13]++;
				int target_x = ((Actor) player).screenX;
				int target_y = player.screenY - 40; // プレイヤーの中心

                if (params[13] < 8) {
                    GameState.bezier(params[9], params[10], params[9] + target_x >> 1,
                            params[10] + target_y >> 1, target_x, target_y, params[13] * 255 / 8);
                    screenX = GameState.bezierX;
                    screenY = GameState.bezierY;
                    restorePosition();
                } else {
                    onEvent(7);
                }
                break;

            case 3: // '\003'
                if (isAnimDone()) {
                    setAnimation(getFrame() / 3 * 3 + 2, -1);
                }
                break;

            case 5: // '\005'
                // For params[0] 34, frame 1 holds the actor here, so it cannot hit or be removed.
                if ((params[0] == 34) && (getFrame() == 1)) break;
                addFlags(64);
				if (GameState.intersects(bounds, player.hitBox)){
                    if( ( params[5] >= 0) && (Player.statusBytes[params[5]] >= 0) ) {
                        GameState.showDamage(params[5]); //ダメージのエフェクト表示
						// Statuses 7..11 are also counted in elementHitCount.
						if (params[5] >= 7 && params[5] <= 11) GameState.elementHitCount++;
                        if( GameState.isHeavyHit(params[5]) ){
                            GameState.playSound(13); // damage SE
                        } else {
                            GameState.playSound(14); // damage SE
                        }
                    }
                    if ( Player.enemyHealth != -1 ) Player.fightActive = true;

                    onEvent(7);
                    remove();
                }
                else if( (player.lockedTarget == this) && (((Actor)player).state == 8) && 
                        (player.behavior != null) && 
                        (player.behavior.kind == 211) ){
                        updateAttachment();
                }
                break;

            case 7: // '\007'
                break;

            case 9: // '\t'
            case 10: // '\n'
                int current = getFrame();
                // This advances only from the middle frame of a group, once its animation has
                // finished.
                if (current == current / 3 * 3 + 1 && isAnimDone()) {
                    setAnimation(current / 3 * 3 + 2, -1);
                }
                break;
        }
    }

 private boolean canAttackTarget()
    {
        // True only for kind 17 when bit 1 of params[14] is set.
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
        // An attack can start only from state 1.
        if (state == 1) {
            GameState.playSound(37);
            onEvent(2);
        }
    }

    private void updateSpellState() {
        switch (state) {
            case 0:
                // Speed that carries params[4] to 100, in 1/256 steps. With params[4] = 60:
                // params[9] = 15360 and params[10] = (40 * 2048) / 100 = 819. That is about 3.2
                // per tick, so it passes 100 after about 13 on-screen ticks. A start above 100
                // gives a negative step, and a start of exactly 100 gives a step of 0.
                params[10] = (((100 - params[4]) << 8) << 3) / 100;
                params[9] = params[4] << 8;
                removeFlags(16);
                addFlags(65536 | 16384 | 4);
                anchor = GameState.findWaypoint(params[6]);
                if(anchor == null){
                    remove();
                    StringBuffer debug_buf = new StringBuffer();
                    debug_buf.append("No Way Of the Fire Ball:");
                    debug_buf.append(spriteId);
                }
                else {
                    updateScreenPos();
                    params[11] = screenX; // start of the flight, screen coordinates
                    params[12] = screenY;
                    params[15] = anchor.x >> 8; // end of the flight, screen coordinates
                    params[16] = anchor.y >> 8;
                    // control point of the curved flight
                    params[13] = (params[11] + params[15] >> 1) - 40;
                    // The control point bends the path 150 px down when the start is at or below
                    // the end, and 150 px up otherwise. It is also shifted 40 px left of the
                    // midpoint.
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
                    // The flight takes 30 ticks. The curve parameter runs 0..255, so tick 15 gives
                    // 127.
                    GameState.bezier(params[11], params[12], params[13], params[14], params[15], params[16],
                            params[17] * 255 / 30);
                    screenX = GameState.bezierX;
                    screenY = GameState.bezierY;
                }
                restorePosition();
                if (GameState.inRect(screenX, screenY, 80, 0, 320, 240)) {
                    // Each on-screen tick moves params[4] by params[10]. Once it crosses 100 it is
                    // set to -1. The next on-screen tick, or a value of exactly 100, starts the
                    // attack (state 3).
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
                if ((actionState == -1) || isAnimDone()) {
                        remove();
                }
                break;

            case 3: // attack
                screenX = params[15];
                screenY = params[16];
                restorePosition();
                if (getFrame() != 42) {
                    setAnimation(42, 1);
                } else if (isAnimDone()) {
                    setAnimation(43, 1);
                    onEvent(4);
                }
                break;

            case 4:
                if ((actionState != -1) && !isAnimDone()) {
                    // Camera bounds are in screen pixels and are shifted into the *256 physics
                    // scale. The shift applies to the sum, as in (cameraY + 240) << 8.
                    int top = GameState.cameraY << 8;
                    int left = GameState.cameraX << 8;
                    int bottom = GameState.cameraY + 240 << 8;
                    int right = GameState.cameraX + 320 << 8;
                    int outside = 0;
                    // The actor is removed only when it is past an edge and still moving outward
                    // across it. An actor that is off screen but heading back stays.
                    if(velX < 0 && posX < left)
                        outside = 1;
                    else if(velX > 0 && posX > right)
                        outside = 1;
                    else if(velY < 0 && posY < top)
                        outside = 1;
                    else if(velY > 0 && posY > bottom)
                        outside = 1;
                    if(outside == 0){
                        // This leaves the switch, so the remove() below is skipped.
                        break; /* Out of switch. */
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
    	// A running indicator blocks all other AI until it finishes.
    	if (effect != null) {
            effect.update();
            if (effect.isFinished()) {
                effect = null;
            }
            return;
        }

    	// The intro animation plays once. params[17] records that it is done.
    	if( (params[12] == 1) && (params[17] == 0) ){
            if(isAnimDone()){
                params[17] = 1;
            }
            else {
                setAnimation(0, 1);
            }
            return;
        }

        // params[13] is the repop timer, which counts every tick except the initialise tick.
        if(state != 0){
            params[13]--;
        }

        if(animation != null){
            animation.tick();
        }

        switch(state){
        case 0: //  Intialize
				{
                if(params[5]> 0){
					effect = new Indicator();
					effect.setup(Indicator.idFor(params[5]), null);
					effect.start();
					onEvent(1);
					return;
				}
                        	resetVelocity2();
				playAnimation(1, -1);
				onEvent(1);
				break;
			}
        case 1: // Standby
				params[16]++;

				aimAt(player);
				// When the timer runs out, the actor repops and the timer restarts from params[8].
				if (params[13] < 0) { // Repop
					playAnimation(57, 1);
					onEvent(10);
					params[13] = params[8];
					break;
			  	}
				int dist = GameState.distance(this, player);
                // Attacks need at least 16 standby ticks, the player within 200, and a clear path.
                if ((params[16] >= 16) && (dist <= 200) &&
                   isPathClear(false, posX, posY, player.posX, player.posY)) {
                    params[16] = 0;
                    playAnimation(17, 1);
                    onEvent(2);
                }
                break;

        case 2: // pick a spot around the player
                if (isAnimDone()){
                    updateAnimation(0);
                    params[14] = posX;
                    params[15] = posY;
                    // Up to 20 random angles are tried on a circle of radius params[7] around the
                    // player.
                    for(i = 0; i < 20; i++){
                        int t = GameState.randomRange(0, 256);
	                    params[14] = player.posX + GameState.cos(t) * params[7];
    	                params[15] = player.posY + GameState.sin(t) * params[7];
                        target_i = params[14] - posX + hitBox[0];
                        target_j = params[14] - posX + hitBox[2];
                        target_k = params[15] - posY + hitBox[1];
                        target_l = params[15] - posY + hitBox[3];
                        // Corners are converted from *256 physics units to 20 px cells: 12800 is
                        // 50 px, which is cell 2. All four corners must pass isBlockedAt, and the
                        // box must lie inside fieldBounds.
                        if(isBlockedAt((target_i >> 8) / 20, (target_k >> 8) / 20) &&
	                       isBlockedAt((target_j >> 8) / 20, (target_k >> 8) / 20) &&
		               isBlockedAt((target_i >> 8) / 20, (target_l >> 8) / 20) &&
		               isBlockedAt((target_j >> 8) / 20, (target_l >> 8) / 20) && 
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
                    computeMoveTotals(1);
                    // knockbackVec is in pixels and is shifted into physics units. A zero vector
                    // spawns no unit, and a null from spawn is skipped.
                    target_i = posX + (knockbackVec[0] << 8);
                    target_j = posY + (knockbackVec[1] << 8);
                    if(!((knockbackVec[0] == 0) && (knockbackVec[1] == 0)) &&
                       (unit = Unit.spawn(params[9], params[10])) != null){
                        GameState.playSound(22);
                        unit.launch(target_i, target_j,
                                   directionTo(target_i, target_j, player), 0, knockbackVec[0], knockbackVec[1]);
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
        // The marker follows 95 px above this actor and is released once the actor reaches state
        // 6.
        if(hasFlag(1024)){
            if(state == 6){
                releaseSpawned();
            } else {
                spawnAt(18, posX, posY + GameState.toFixed(-95));
                markSpawnedHidden();
            }
        }
    }

    final boolean allocSnapshot() {
        // Sprite ids -1, 5001 and 5002 never get a snapshot. Callers must check for false before
        // calling saveSnapshot, which needs pathBuffer.
        if ((spriteId != -1 && spriteId != 5001) && spriteId != 5002) {
        // Slots 0..11 hold fixed fields and params follow from slot 12. The buffer is sized once,
        // from params.length at first allocation, so params must not grow afterwards.
        if (pathBuffer == null) {
            if (params != null)
                pathBuffer = new int[12 + params.length];
            else
                pathBuffer = new int[12];
        }
        return true;
        } else {
        return false;
        }
    }

    /**
     * Must run only after allocSnapshot has returned true; otherwise pathBuffer is null.
     */
    final void saveSnapshot() {
        pathBuffer[0] = spriteId;
        pathBuffer[1] = posX;
        pathBuffer[2] = posY;
        pathBuffer[3] = animTimer;
        pathBuffer[4] = animTick;
        pathBuffer[5] = flags;
        pathBuffer[6] = state;
        // -1 stands for no waypoint. Restoring looks the waypoint up again by id rather than
        // keeping the object.
        pathBuffer[7] = anchor != null ? anchor.id : -1;
        // Slots 8 and 9 are written only when there is a renderer. restoreSnapshot reads them
        // under the same condition.
        if (renderer != null) {
            pathBuffer[8] = renderer.getAnimationId();
            pathBuffer[9] = actionState;
        }
        pathBuffer[10] = cooldown;
        pathBuffer[11] = layer;
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                pathBuffer[i + 12] = params[i];
            }
        }
    }

    void restoreSnapshot() {
        spriteId = pathBuffer[0];
        posX = pathBuffer[1];
        posY = pathBuffer[2];
        animTimer = pathBuffer[3];
        animTick = pathBuffer[4];
        flags = pathBuffer[5];
        state = pathBuffer[6];
        anchor = GameState.findWaypoint(pathBuffer[7]);
        if (renderer != null) {
            setAnimation(pathBuffer[8], pathBuffer[9]);
        }
        cooldown = pathBuffer[10];
        layer = pathBuffer[11];
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                params[i] = pathBuffer[i + 12];
            }
        }
 	 // The indicator is not part of the snapshot, so any running one is dropped on restore.
 	 if(effect != null){ // Delete Effect
            effect.release();
            effect = null;
        }

        // Get Special Pointer
        switch(kind){
        // Links are rebuilt from the id in params[6]. The player as target makes this actor focus;
        // any other target makes it anchor2.
        case 7: // Target, Anchor Address
			if(params[6] > 0){ // Target ID
			if(params[6] == player.spriteId){
				target = player;
				focus = this;
				addFlags(4);
			} else {
				target = GameState.findActor(params[6]);
				anchor2 = this;
				addFlags(4);
			}
			}
        if (this == focus || this == anchor2) {
                addFlags(32);
        }
       		break;
        // On restore the owned actor is removed and the link is cleared.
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

}
