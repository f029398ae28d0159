import javax.microedition.lcdui.Graphics;

class Actor implements Drawable
{
	int state = 0;
	static Player player;
	Actor leftNeighbour;
	Actor target;
	private Actor owner;
	static Actor firstSpawned;
	static Actor lastSpawned;
	private Position anchor;
	static boolean enabled = true;
	int kind;
	int posX;
	int posY;
	int velX;
	int velY;
	int frame;
	int screenX;
	int screenY;
	int facing = 0;
	int angle = 0;
	int flags;
	int[] params;
	int[] bounds = null;
	int[] hitBox = null;
	int[] boundsLast = null;
	int[] knockbackVec = null;
	int layer;
	Model renderer;
	private int animTick;
	Indicator effect;
	DialogBox ai;
	Unit behavior;
	int cooldown = 0;
	Label animation;
	private int[] history;
	private int pendingAction;
	int actionState = -1;
	private int pathY = -1;
	private static int count = 0;
	private static int[] frameTables = {1, 2, 3};
	
	private void update() {
		// shift the position trail back by one entry and store the current position in front
		if (this.history != null) {
			// With the four-entry trail that create sets up, this runs once and copies the pair at
			// index 0 into index 2, so the trail holds the current and the previous position. The
			// array length must be even.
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
		// params[10] is this actor's age in ticks (incremented at the end of update). Once it
		// passes the behavior's limit, the actor spawns its effects and removes itself. The early
		// return skips that increment.
		if (this.behavior != null && this.behavior.kind == 213 && this.params[10] > this.behavior.getParam(6)) {
			createSprite(this.posX, this.posY, this.behavior.getParam(2), -1, this.behavior.getParam(5), 103, -1);
			Unit follower;
			if ((follower = this.behavior.findFollower()) != null) {
				GameState.playEffect(29);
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
				// This spreads the follower angles evenly. With param 7 = 3, the step is 64, and
				// each spawn on an even tick adds 64 to params[15].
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
					// This jitters the damage by up to ±10% using integer division. For example,
					// 50 becomes a value from 45 to 55. Zero or negative damage is left as it is.
					this.params[6] += GameState.randomRange(-10, 10) * this.params[6] / 100;
				}
				this.onEvent(1);
				break;
			case 1:
				if (this.params[14] != 6 && this.params[14] != 8 || !this.isAnimDone()) {
					this.velX = GameState.cosFixed(this.params[4]) * this.params[7];
					this.velY = GameState.sinFixed(this.params[4]) * this.params[7];
					this.move();
					this.updateAnimation(3);
					// The actor ends when it stops moving (kinds 6 and 8 excepted) or when its
					// bounds leave the view widened by baseWidth on every side.
					if (this.velX == 0 && this.velY == 0 && this.params[14] != 6 && this.params[14] != 8
						|| !GameState.rectOverlap(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3],
						GameState.viewBounds[0] - ScreenConstants.baseWidth, GameState.viewBounds[1] - ScreenConstants.baseWidth,
						GameState.viewBounds[2] + ScreenConstants.baseWidth, GameState.viewBounds[3] + ScreenConstants.baseWidth)) {
						this.onEvent(3);
						break;
					}
					Actor other = player;
					this.updateAnimation(0);
					// index -1 stands for the player, the others walk the actor list
					for (int i = -1; i < GameState.actorCount; i++) {
						if (i >= 0) {
							other = GameState.actors[i];
						}
						// Actors with flag 32768 set are never hit.
						if ((other.flags & 32768) == 0 && other != this) {
							other.updateAnimation(1);
							boolean canHit;
							// The player and kind 7 are hit only by params[5] values 0, 3 and 4.
							// The qualifying other kinds are hit only by values 1 and 2.
							if (other.kind != 0 && other.kind != 7) {
								canHit = (other.kind == 4 || other.isSpecialAction() || other.isSpecialUnit()
									|| other.canAttackTarget() || other.kind == 32 || other.kind == 11)
									&& (this.params[5] == 1 || this.params[5] == 2);
							} else {
								canHit = this.params[5] == 0 || this.params[5] == 3 || this.params[5] == 4;
							}
							if (canHit && GameState.boundsOverlap(this.hitBox, other.boundsLast)) {
								boolean critical = GameState.randomRange(0, 100) > 80;
								if (GameState.bonusTimer > 0) {
									critical = true;
								}
								if (critical) {
									// Damage is scaled in place, critical first and then doubled
									// for an odd params[3]. For example, 7 becomes 10 and then 20.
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
										// A kind-4 target with no cooldown is skipped by the
										// continue below, so the scan goes on to the next actor.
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
													if (other.isFrozen2()) {
														deflect = GameState.randomRange(0, 100) <= 40;
													} else {
														deflect = GameState.randomRange(0, 100) <= 20;
													}
												}
												// a successful block sends the projectile back
												if (deflect && !testFlag(other.params[6], 16)
													&& (other.state == 1 || other.state == 2 || other.state == 3)) {
													int current;
													if (((current = other.getFrame()) < 73 || current >= 81) && (current < 73 || current >= 81)) {
														this.pendingAction = current;
													}
													other.params[9] = 5;
													other.isFrozen2();
													GameState.playEffect(25);
													other.playAnimation(73, 1);
													// On a block the projectile reverses, doubles its
													// speed and returns at once. That skips the hit
													// handling below and the age increment.
													this.params[4] = angleDelta(this.params[4], other.angle);
													this.velX = -this.velX;
													this.velY = -this.velY;
													this.params[7] <<= 1;
													this.move();
													return;
												}
												other.applyDamage(this.params[6], this.params[14]);
												this.posX = other.posX;
												// This places the projectile at the vertical centre
												// of the target's bounds.
												this.posY = other.bounds[1] + other.bounds[3] >> 1;
											}
											break;
										}
										continue;
									case 5:
										if (this.behavior != null && this.behavior.isRecruit()) {
											GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
											int current;
											if ((current = other.getFrame()) % 3 == 0) {
												other.setAnimation(current + 1, 1);
												other.onEvent(5);
											}
											// Recruit hits and hits without behavior 204 are
											// ignored, and the scan continues.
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
											if ((current = other.getFrame()) < 25 || current >= 33) {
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
											// The kind-11 target takes the projectile's heading at
											// three times its own speed. Setting params[5] to 1
											// makes it count as a projectile of that type from now
											// on.
											other.params[4] = this.params[4];
											other.params[7] *= 3;
											other.velX = GameState.cosFixed(other.params[4]) * other.params[7];
											other.velY = GameState.sinFixed(other.params[4]) * other.params[7];
											other.move();
											other.params[5] = 1;
											other.removeFlags(64);
										}
										break;
									case 17:
										if (other.isSpecialUnit()) {
											int current;
											if ((current = other.getFrame()) == other.params[2]) {
												other.removeFlags(64);
											}
											break;
										}
										if (this.behavior != null && other.canAttackTarget()) {
											other.params[14] &= ~1;
											int heading = GameState.angleTo(other.posX - this.posX, other.posY - this.posY);
											// Shift binds looser than multiply, so this is cos
											// times 10.
											other.velX = GameState.cosFixed(heading) * 5 << 1;
											other.velY = GameState.sinFixed(heading) * 5 << 1;
											other.params[13] = 8;
											other.onEvent(13);
										}
										break;
									case 32:
										{
											Actor shooter = this;
											Actor struck = other;
											if (other.effect != null) {
												struck.effect = null;
											}
											boolean charged = struck.params[19] == 1;
											boolean reflected;
											switch (struck.state) {
												case 1:
													if (charged) {
														// A charged target loses a fixed 12 or 50 regardless
														// of damage.
														struck.cooldown -= shooter.params[5] == 2 ? 12 : 50;
													} else {
														struck.cooldown -= shooter.params[6];
													}
													if (struck.cooldown > 0) {
														GameState.playEffect(18);
														struck.playAnimation(73, 1);
														struck.onEvent(5);
														reflected = false;
														break;
													}
													struck.cooldown = 0;
													GameState.playEffect(21);
													if (charged) {
														struck.addFlags(536870912);
														struck.playAnimation(107, 1);
													} else {
														struck.playAnimation(81, 1);
													}
													struck.onEvent(6);
													countSpawn();
													Actor dropped;
													if (struck.params[11] > 0 && (dropped = GameState.findUnit(struck.params[11])) != null) {
														dropped.posX = struck.posX;
														dropped.posY = struck.posY;
														dropped.unfreeze();
													}
													reflected = false;
													break;
												case 10:
													struck.playAnimation(65, 1);
													struck.onEvent(9);
													shooter.params[4] = angleDelta(shooter.params[4], struck.angle);
													shooter.velX = -shooter.velX;
													shooter.velY = -shooter.velY;
													shooter.params[7] <<= 1;
													shooter.move();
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
								// order the behavior's action and raise event 2.
								if (this.params[5] != 3 && this.params[5] != 4 && this.params[14] != 8) {
									this.behavior.orderAction(this.posX, this.posY, this.params[3]);
									this.onEvent(2);
								}
								// Only the first actor hit in a tick is processed.
								break;
							}
						}
					}
					// This converts to whole units and then to 20-unit cells relative to the
					// origin in params[8] and params[9]. For example, posX 12800 is 50, and with
					// origin 10 that gives cell 2.
					if (this.params[4] > 128 && !canPassBetween(((this.posX >> 8) - this.params[8]) / 20,
						((this.posY >> 8) - this.params[9]) / 20)) {
						GameState.startTransition(0, 4, 2);
						if (this.params[5] == 3) {
							this.onEvent(5);
							break;
						}
						if (this.params[5] == 4) {
							this.onEvent(5);
							break;
						}
						this.behavior.orderAction(this.posX, this.posY, this.params[3]);
						this.onEvent(2);
					}
					break;
				}
				// This is reached only for kinds 6 and 8 once their animation is done.
				this.remove();
				return;
			case 2:
				this.onEvent(3);
				break;
			case 3:
				this.remove();
				break;
			case 4:
				if (this.actionState != 1) {
					this.setAnimation(this.getFrame(), 1);
				}

				if (this.isAnimDone()) {
					this.onEvent(1);
				}
				break;
			case 5:
				if (this.actionState != 1) {
					this.setAnimation(this.getFrame(), 1);
				}

				if (this.isAnimDone()) {
					this.remove();
				}
				break;
		}

		// This ticks the age counter used by the behavior checks above.
		this.params[10]++;
	}

	public static Actor create(int x, int y, int data4, int data5, int data6, int data7, int data9, int data10, int data11, int data12, int data13, int data14, int data15, int data16, int data17, int data18) {
		short[] spec;
		(spec = new short[19])[0] = 11;
		spec[1] = -1;
		// Positions arrive in 8.8 fixed point and are stored as whole units. A short keeps only
		// values up to 32767.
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
		Actor created;
		(created = create(11, spec)).history = new int[4];
		return created;
	}

	/**
	 * This returns a heading from (x, y), not a distance, and returns 0 for null. It aims at the
	 * centre of other's last bounds; for example, 100..140 gives 120. A zero-width or zero-height
	 * box falls back to other's position on that axis.
	 */
	public static int distanceTo(int x, int y, Actor other) {
		if (other == null) {
			return 0;
		} else {
			other.updateAnimation(1);
			int dx = (other.boundsLast[0] + other.boundsLast[2] >> 1) - x;
			int dy = (other.boundsLast[1] + other.boundsLast[3] >> 1) - y;
			if (other.boundsLast[0] == other.boundsLast[2]) {
				dx = other.posX - x;
			}

			if (other.boundsLast[1] == other.boundsLast[3]) {
				dy = other.posY - y;
			}

			return GameState.angleTo(dx, dy);
		}
	}

	public static void beginAction(Actor source) {
		player.posX = source.posX;
		player.posY = source.posY;
		player.updateAnimation(0);
		player.updateAnimation(1);
		player.updateAnimation(2);
		GameState.clearSelection();

		// Directions 0 to 3 give a speed of 1536 (6 whole units) and facings 0, 2, 4 and 6. Any
		// other value leaves velocity and facing unchanged.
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
		GameState.clearTargets();
		GameState.resetState();
		GameState.setMode(0);
		player.onEvent(5);
		if (source.params[5] > 0) {
			// A positive params[5] selects sound 102 + params[5], and anything else clears the
			// pending sound.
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
			// The overlay is drawn only while the top flag bit is set and the renderer frame is
			// below 97.
			if ((this.flags & Integer.MIN_VALUE) != 0) {
				if (this.renderer.currentFrame() >= 97) {
					return;
				}
				int xPos = (this.posX >> 8) - Model.frameX(0);
				int yPos = (this.posY >> 8) - Model.frameY(0);
				GameState.sprites[0].drawFrame(graphics, 99, 0, xPos, yPos, 0);
			}
		}
	}

	private void alignToGrid() {
		if (this.renderer.sprite.getSlot(0) == null) {
			if (this.kind == 3) {
				if (this.renderer.currentFrame() != 73 && this.renderer.currentFrame() != 88) {
					if (this.renderer.currentFrame() != 62 && this.renderer.currentFrame() != 63) {
						if (this.renderer.currentFrame() == 55) {
							this.renderer.setOffset(this.screenX, this.screenY);
						}
					} else {
						this.renderer.setOffset(this.screenX, this.screenY + 60);
					}
				} else {
					this.renderer.setOffset(this.screenX, this.screenY - 10);
				}
			}

			// Frame 72 of kind 3 is held and not advanced while slot 0 is empty.
			if (this.renderer.currentFrame() != 72 || this.kind != 3) {
				this.renderer.advance();
			}
		} else {
			this.renderer.advance();
		}

	}
}
