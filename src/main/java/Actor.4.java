import javax.microedition.lcdui.Graphics;

class Actor implements Drawable {
	int state = 0;
	
	static Player player;
	
	Actor carrier, leftNeighbour, target;
	
	private Actor owner;
	
	static Actor focus;
	
	private Position anchor;
	
	static boolean enabled = true;
	
	int kind;
	int posX, posY;
	
	private int curFrame;
	int velX, velY, frame;
	
	int facing = 0;
	
	int params[];
	
	int bounds[] = null;
	int attackBox[] = null;
	
	int layer, spriteId = -1;
	
	private int animTimer, animTick;
	
	Indicator effect;
	
	DialogBox ai;
	
	Unit behavior;
	
	public int targetIndex = -1;
	
	int cooldown = 0;
	
	Label animation;
	
	private int pendingAction;
	
	private int actionArg = -1;
	
	private int lastCommand = -1;
	
	private static int count = 0;
	
	private static int[] cameraBounds = new int[]{
			1, 2, 3
	};
	
	private void updateTarget() {
		if (this.carrier == null) {
			return;
		}
		switch (this.carrier.params[1]) {
		case 0:
		case 10:
			this.markSpawnedVisible();
			break;
		case 1:
			// 2560 is 10 pixels in position units. Cases 4..6 ignore the enabled switch.
			if (enabled && this.spawnAt(0, this.posX, this.bounds[1] - 2560))
				this.markSpawnedHidden();
			else
				this.markSpawnedVisible();
			if (player.interactTarget == this && GameState.isKeyPressed(16416)) {
				// Confirming in state 1 sets the trigger to 0, and in state 4 to 1. Both then move
				// to state 2.
				GameState.setTrigger(this.carrier.params[2], 0);
				this.carrier.params[1] = 2;
				return;
			}
			break;
		case 2:
			if (enabled && this.spawnAt(2, this.posX, this.bounds[1] - 2560)) {
				this.markSpawnedHidden();
				return;
			}
			this.markSpawnedVisible();
			return;
		case 3:
			if (enabled && this.spawnAt(3, this.posX, this.bounds[1] - 2560))
				this.markSpawnedHidden();
			else
				this.markSpawnedVisible();
			if (player.interactTarget == this && GameState.isKeyPressed(16416)) {
				this.carrier.params[1] = 0;
				return;
			}
			break;
		case 4:
			if (this.spawnAt(1, this.posX, this.bounds[1] - 2560))
				this.markSpawnedHidden();
			if (player.interactTarget == this && GameState.isKeyPressed(16416)) {
				GameState.setTrigger(this.carrier.params[2], 1);
				this.carrier.params[1] = 2;
				return;
			}
			break;
		case 5:
			if (this.spawnAt(2, this.posX, this.bounds[1] - 2560)) {
				this.markSpawnedHidden();
				return;
			}
			break;
		case 6:
			if (this.spawnAt(4, this.posX, this.bounds[1] - 2560))
				this.markSpawnedHidden();
			if (player.interactTarget == this && GameState.isKeyPressed(16416)) {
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

	private void resetState() {
		if (this.effect != null) {
			this.effect = null;
		}
		this.cooldown = 0;
		this.markSpawnedVisible();
		this.removeFlags(536870976);
		this.playAnimation(64, 1);
		this.onEvent(15);
		countSpawn();
	}

	private static void countSpawn() {
		GameState.defeatedCount ++;
	}

	// Applies a hit to a unit; returns true when the hit took effect.
	private boolean takeDamage(int damage, int mode) {
		if (this.kind == 4) {
			if (this.effect != null) {
				this.effect = null;
			}
			if (this.cooldown >= 0 && this.state != 15 && this.state != 16) {
				if (this.isRigid()) {
					// Rigid units ignore hits while in state 31 or 9 and never take the knockback
					// path.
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
							countSpawn();
						}
						return true;
					}
					return false;
				}
				// Mode 1 defeats the unit at once but still returns false.
				if (mode == 1) {
					GameState.playSound(21);
					this.cooldown = 0;
					this.markSpawnedVisible();
					this.removeFlags(536870976);
					this.playAnimation(64, 1);
					this.onEvent(15);
					countSpawn();
					return false;
				}
				this.cooldown -= damage;
				if (this.cooldown > 0) {
					GameState.playSound(18);
					boolean busy = this.state == 3 || this.state == 6 || this.state == 7 || this.state == 5;
					if (!busy) {
						int current = this.getFrame();
						// Frames 64..71 are the hit animation (key 64 plus a facing of 0..7), so
						// only a frame from outside that range is kept as the one to resume.
						if (current < 64 || current >= 72) {
							this.pendingAction = current;
						}
						this.playAnimation(64, 1);
					}
					this.params[9] = 5;
					// setupKnockback overwrites params[10], so it is saved and restored here; only
					// params[11] and params[12] change on an ordinary hit.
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
					countSpawn();
					Actor drop;
					// params[16] names an actor that is moved to the defeat spot and unfrozen.
					if (this.params[16] > 0 && (drop = GameState.findActor(this.params[16])) != null) {
						drop.posX = this.posX;
						drop.posY = this.posY;
						drop.unfreeze();
					}
					// Spawned units are created with sprite 5002, so their defeat lowers the live
					// spawn count.
					if (this.spriteId == 5002 && count > 0) {
						count --;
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
			this.target.updateAnimation(0);
			if (GameState.isSameGroup(this.target.group, player.group)) {
				GameState.signal(18);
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
		if (GameState.mode == 20) {
			return;
		}
		if (this.effect == null && (!GameState.showTaggedBarsOnly || this.hasFlag(65536))) {
			if (y > 0 && y < 240) {
				GameState.sprites[4].draw(graphics, 14, 0, x, y, 0);
				// clip the filled bar to the current share of its 46 pixel width
				GameState.setClip(x - 23, y - 10, GameState.max(5, value * 46 / maxValue), 20);
				GameState.sprites[4].draw(graphics, 15, 0, x, y, 0);
				// Restores the full 320x240 clip so later drawing is not cut to the bar.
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
		// The push direction is random, with magnitude GameState.pushSpeed.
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
		int theta = GameState.angleOf(x - this.posX, y - this.posY);
		this.velX = GameState.cos(theta) * speed >> 8;
		this.velY = GameState.sin(theta) * speed >> 8;
	}

	public static void killAllUnits() {
		for (int i = 0; i < GameState.actorCount; i++) {
			Actor actor = GameState.actors[i];
			if (actor.kind == 4) {
				actor.addFlags(81924);
				actor.params[9] = 0;
				// Any positive cooldown drops to 1 so the 55555 hit always takes the death branch.
				// A negative cooldown makes takeDamage return false, so such units are skipped.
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
			count = 0;
			this.addFlags(4);
			// Values 0..3 pick a screen edge to spawn along; any other value names a spawn point.
			if (this.params[2] < 0 || this.params[2] > 3) {
				this.anchor = GameState.findSpawnPoint(this.params[2]);
				if (this.anchor == null)
					this.remove();
				this.onEvent(3);
				return;
			}
			this.onEvent(1);
			return;
		case 1: {
			this.params[9] = 0;
			int cur = this.params[3];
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
			boolean test = true;
			while (cur > 0 && cur >= 1) {
				int hlevel;
				// params[12] == 0 always uses cost 5, which creates a kind-32 object. Otherwise a
				// cost of 1..3 is drawn until it fits the remaining budget cur.
				if (this.params[12] == 0)
					hlevel = 5;
				else
					do
						hlevel = cameraBounds[GameState.randomRange(0, cameraBounds.length)];
					while (hlevel > cur);
				int cnt = 0;
				if (n > 0) {
					// search alternately backwards and forwards along the edge for a free spot
					while (true) {
						if (++cnt > 36) {
							testX = x;
							testY = y;
							break;
						}
						if (test) {
							back ++;
							testX -= back * xstep;
							testY -= back * ystep;
						}
						else {
							forward ++;
							testX += forward * xstep;
							testY += forward * ystep;
						}
						// Positions are converted to pixels and then to 20-pixel tiles.
						if (this.isBlockedAt((testX >> 8) / 20, (testY >> 8) / 20))
							break;
						test = !test;
						testX = x;
						testY = y;
					}
				}
				if (testX == x && testY == y) {
					new StringBuffer().append("Cannot find Stand pos:").append(testX >> 8).append(",").append(testY >> 8);
				}
				else {
					if (hlevel == 5) {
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
						spawnEnemy(testX, testY, hlevel);
					new StringBuffer().append("create Tmp Enemy(max,cur):").append(cur).append(",").append(hlevel).append(",")
					.append(GameState.toTileX(testX))
					.append(",")
					.append(GameState.toTileY(testY));
				}
				cur -= hlevel;
				n ++;
				// The static count caps spawns per wave at params[8] whatever budget is left.
				if (++count >= this.params[8])
					break;
			}
			count = 0;
			this.onEvent(2);
			return;
		}
		case 2:
			if (this.params[7] <= 0) {
				this.remove();
				return;
			}
			// Every params[5] ticks the budget params[3] grows by params[6], up to params[4].
			++this.params[10];
			if (this.params[10] >= this.params[5]) {
				this.params[10] = 0;
				this.params[3] += this.params[6];
				if (this.params[3] >= this.params[4])
					this.params[3] = this.params[4];
			}
			++this.params[9];
			if (this.params[9] >= this.params[7]) {
				if (count < this.params[8]) {
					this.params[9] = 0;
					if (this.anchor != null) {
						this.params[11] = 0;
						this.onEvent(3);
						return;
					}
					this.onEvent(1);
					return;
				}
				// With the spawn cap reached the interval counter holds at its limit, so a new
				// wave starts on the first tick count falls below params[8].
				this.params[9] = this.params[7];
				return;
			}
			break;
		case 3:
			this.params[9] = 0;
			++this.params[11];
			count ++;
			// The anchor sequence ends after params[3] spawns or once count passes params[8].
			if ((this.params[11] > this.params[3]) || count > this.params[8]) {
				count = 0;
				this.onEvent(2);
				return;
			}
			spawnEnemy(this.anchor.x, this.anchor.y, 4);
			new StringBuffer().append("create Tmp Spider:").append(this.params[11]).append(",").append(GameState.toTileX(this.anchor.x)).append(",")
			.append(GameState.toTileY(this.anchor.y));
			this.onEvent(4);
			return;
		case 4:
			++this.params[9];
			// Spawns at the anchor are 10 ticks apart.
			if (this.params[9] >= 10) {
				this.onEvent(3);
			}
			break;
		}
	}

	/**
	 * type picks health, stats and block[15]. Any other type keeps the defaults, with block[11]
	 * and block[12] left at 0.
	 */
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

	public final boolean moveTowards(int x, int y, int factor) {
		boolean arrived = false;
		if (this.posX != x || this.posY != y) {
			int theta = GameState.angleOf(x - this.posX, y - this.posY);
			this.velX = (factor * GameState.cos(theta)) >> 8;
			this.velY = (factor * GameState.sin(theta)) >> 8;
			this.posX += this.velX;
			this.posY += this.velY;
			// Velocity is cleared after the step so no motion carries into the next frame.
			this.velX = 0;
			this.velY = 0;
			// factor is in position units (256 per pixel). Once both axes are within factor >> 8
			// pixels the actor snaps onto the target. Example: factor 512 snaps within 2 pixels.
			factor = factor >> 8;
			if (GameState.abs((this.posX - x) >> 8) <= factor && GameState.abs((this.posY - y) >> 8) <= factor) {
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
}
