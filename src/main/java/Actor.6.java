import javax.microedition.lcdui.Graphics;

class Actor implements Drawable{
    private static int count = 0;
    int id = 0;
    static Player player;
    Actor target;
    private Actor owner;
    static Actor focus;

    private Position anchor;
    int kind;
    int posX;  //整型对应扩大数值
    int posY; 
    int velX;
    int frame;

    int screenX; //像素绘制坐标
    int screenY; //像素绘制坐标

    int[] params;

    int[] bounds = null;	// 显示和碰撞用的边框参数
    int[] hitBox = null;	//判断碰撞时用的当前碰撞盒
    int[] attackBox = null;

    int layer;
    Model renderer;
    boolean dirty = false;

    Indicator effect;
    DialogBox ai;
    Unit behavior;
    int cooldown = 0;
    Label animation;

    public void draw(Graphics g) {
        // Returns before the renderer is advanced, so an actor skipped here also keeps its
        // animation frame.
        if (hasFlag(0x48000)) {
            return;
        }
        // Renderer step per draw. In fast mode it is divided with integer truncation, e.g. 60 / 3
        // = 20, so the multiplier must not be zero.
        int delay = Game.frameTime;
        if (Game.isFastMode()) {
            delay = delay / Game.getSpeedMultiplier();
        }
        // A frozen actor is still painted, but its animation does not move.
        if (!Game.isFrozen(this)) {
            if (renderer != null) {
                renderer.update(delay);
            }
        }

        paint(g);
        // The kind cases below use the screen position refreshed here, not the one paint used.
        updateScreenPos();
        if (this == player.lockedActor) {
            if (player.lockedActor != null) {
                player.companion.render(g);
            }
        }

        switch (kind) {
            case -1:
                new StringBuffer().append("Unknow Actor Type!!!!!...").append(kind);
                break;
            case 1: {
                // Skin and palette are set only for this draw and reset after it, so later users
                // of this sprite see the saved values.
                int palette = renderer.sprite.getPalette();
                if (params[1] >= 0) {
                    renderer.sprite.setSkin(params[1]);
                    if (params[0] == 0) {
                        switch (params[1]) {
                            case 1:
                                renderer.sprite.setPalette(4);
                                break;
                            case 2:
                                renderer.sprite.setPalette(6);
                                break;
                            case 3:
                                renderer.sprite.setPalette(9);
                                break;
                            case 4:
                                renderer.sprite.setPalette(13);
                                break;
                            case 5:
                                renderer.sprite.setPalette(11);
                                break;
                            case 6:
                                renderer.sprite.setPalette(12);
                                break;
                            default:
                                break;
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        switch (params[1]) {
                            case 1:
                            case 2:
                            case 3:
                                renderer.sprite.setPalette(2);
                                break;
                            case 4:
                                renderer.sprite.setPalette(3);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // State 20 shifts the drawing by 40 pixels right and 5 up.
                if (Game.state == 20) {
                    renderer.setPosition(screenX + 40, screenY - 5);
                } else {
                    renderer.setPosition(screenX, screenY);
                }
                // -1 is rewritten into params, so the action stays 0 from now on.
                if (params[4] == -1) {
                    params[4] = 0;
                }
                renderer.setAction(params[4]);
                alignToGrid();
                renderer.sprite.setSkin(-1);
                renderer.sprite.setPalette(palette);
                // Bounds are in scaled units and are converted to pixels before drawing.
                Game.drawBounds(g, Game.toPixel(bounds[0]), Game.toPixel(bounds[1]), Game.toPixel(bounds[2]), Game.toPixel(bounds[3]));
                break;
            }
            case 3: {
                // Bit 1 wins over bit 4, and bit 2 over bit 8, when both are set.
                if (hasBits(params[10], 1)) {
                    screenX = 10;
                } else if (hasBits(params[10], 4)) {
                    screenX = 310;
                }
                if (hasBits(params[10], 2)) {
                    screenY = 20;
                } else if (hasBits(params[10], 8)) {
                    screenY = 220;
                }
                // Follows the player 80 pixels above it. Once flag 32 is set the actor is removed,
                // and the return also skips the dialog handling below.
                if (params[7] == 4) {
                    if (hasFlag(32)) {
                        remove();
                        return;
                    }
                    screenX = ((Actor) player).screenX;
                    screenY = player.screenY - 80;
                }
                renderer.setPosition(screenX, screenY);
                alignToGrid();
                // map the current action to the hint label that is drawn over it
                int action = renderer.getAction();
                // Labels: 13–22, 35–44 and 45–54 give 0–9; 55–58 give 21–24; 73 and 74 give 50 and
                // 51; 72 gives 20; 68 and 77 give 40; 59 and 69 give 30; anything else gives -1.
                // For example, action 37 gives 2 and action 56 gives 22.
                int label = action >= 13 && action <= 22 ? action - 13
                        : action >= 35 && action <= 44 ? action - 35
                        : action >= 45 && action <= 54 ? action - 45
                        : action >= 55 && action <= 58 ? action + 21 - 55
                        : action != 59 && action != 69
                        ? action != 68 && action != 77 ? action == 72 ? 20 : action != 73 && action != 74 ? action == 59 ? 30 : -1 : action + 50 - 73
                        : 40 : 30;
                if (label >= 0 && label <= 9) {
                    Game.drawText(Game.font, "" + label, 0, screenX - 2, screenY - 4, 0);
                    break;
                }
                if (label >= 21 && label <= 24) {
                    // Offsets come in x,y pairs at label*2, so label 24 reads indices 48 and 49;
                    // LABEL_OFFSETS needs at least 50 entries.
                    Game.drawText(Game.font, "RUN", 0, screenX + LABEL_OFFSETS[label << 1], screenY + LABEL_OFFSETS[(label << 1) + 1], 0);
                    break;
                }
                // Blinks: label 30 shows on 3 of every 8 ticks. Labels 20, 40, 50 and 51 draw
                // nothing here.
                if (label == 30 && Game.tickCount % 8 < 3) {
                    String text = Game.getText(1108);
                    Game.drawText(Game.font, text, 0, screenX - 20, screenY - 77, 0);
                }
                break;
            }
            case 4:
                // Contact damage: while cooldown is positive, touching the player's hit box calls
                // tryDamage with 100 on every draw.
                if (cooldown > 0 && isSelectable()) {
                    removeFlags(0x20000000);
                    updateAnimation(0);
                    if (Game.intersects(hitBox, player.hitBox)) {
                        player.tryDamage(100, this);
                    }
                }
                if (params[0] == 17 && params[1] == 2) {
                    if (params[1] >= 0) {
                        renderer.sprite.setSkin(params[1]);
                    }
                    renderer.setPosition(screenX, screenY);
                    alignToGrid();
                    renderer.sprite.setSkin(-1);
                    break;
                }
                // Actor 13 is not drawn at all while params[9] is positive or bit 1 of params[10]
                // is set.
                if (id == 13 && (params[9] > 0 || hasBits(params[10], 1))) {
                    break;
                }
                if (params[1] >= 0) {
                    renderer.sprite.setSkin(params[1]);
                }
                renderer.setPosition(screenX, screenY);
                alignToGrid();
                renderer.sprite.setSkin(-1);
                Game.drawBounds(g, Game.toPixel(bounds[0]), Game.toPixel(bounds[1]), Game.toPixel(bounds[2]), Game.toPixel(bounds[3]));
                // && binds tighter than ||, so this is (special unit with params[5] <= 500) or id
                // 15, 9 or 5.
                if (isSpecialUnit() && params[5] <= 500 || id == 15 || id == 9 || id == 5) {
                    break;
                }
                drawHealthBar(g, cooldown, params[5], screenX, screenY - 40);
                break;
            case 5:
                if (id == 18) {
                    int drawX = screenX;
                    int drawY = screenY;
                    // With an anchor, the effect stays at the anchor's world position instead of
                    // following the actor.
                    if (anchor != null) {
                        drawX = Game.toScreenX(anchor.x);
                        drawY = Game.toScreenY(anchor.y);
                    }
                    Game.effectSprites[2].drawFrame(g, 75, Game.tickCount % Game.effectSprites[2].getFrameCount(75), drawX, drawY, 0);
                }
                // Draws straight at the world position, bypassing setPosition and grid alignment.
                // XOR combines the renderer's transform with the frame's own.
                if (drawsAtWorldPos()) {
                    Model.drawFrame(0, renderer.sprite, renderer.getFrameData(), Game.toPixel(posX), Game.toPixel(posY), renderer.transform ^ renderer.sprite.getFrameTransform(renderer.getAction(), renderer.getFrame()));
                    break;
                }
                if (Game.state == 20) {
                    renderer.setPosition(screenX + 40, screenY - 5);
                } else {
                    renderer.setPosition(screenX, screenY);
                }
                if (params[0] != 60) {
                    alignToGrid();
                }
                break;
            case 6:
                if (!hasFlag(32)) {
                    renderer.setPosition(screenX, screenY);
                    alignToGrid();
                }
                break;
            case 7: {
                int palette = renderer.sprite.getPalette();
                if (params[1] >= 0) {
                    renderer.sprite.setSkin(params[1]);
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            renderer.sprite.setPalette(4);
                        } else {
                            renderer.sprite.setPalette(6);
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        renderer.sprite.setPalette(2);
                    }
                }
                if (Game.state == 20) {
                    renderer.setPosition(screenX + 40, screenY - 5);
                } else {
                    renderer.setPosition(screenX, screenY);
                }
                if (params[3] == -1) {
                    params[3] = 0;
                }
                renderer.setAction(params[3]);
                alignToGrid();
                renderer.sprite.setSkin(-1);
                renderer.sprite.setPalette(palette);
                Game.drawBounds(g, Game.toPixel(bounds[0]), Game.toPixel(bounds[1]), Game.toPixel(bounds[2]), Game.toPixel(bounds[3]));
                break;
            }
            case 11: {
                Sprite sprite = renderer.sprite;
                if (params[1] >= 0) {
                    renderer.sprite.setSkin(params[1]);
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
                renderer.setPosition(screenX, screenY);
                renderer.setAction(params[3]);
                alignToGrid();
                renderer.sprite.setSkin(-1);
                // Uses & rather than &&, so getParam(6) is always evaluated here; behavior is
                // already known to be non-null.
                if (behavior != null && (behavior.typeId == 217 & params[10] < behavior.getParam(6)) && params[5] != 1) {
                    Game.effectSprites[2].drawFrame(g, 77, animationTick() % Game.effectSprites[2].getFrameCount(77), screenX, screenY, 0);
                }
                break;
            }
            case 13:
            case 17:
            case 151:
                renderer.setPosition(screenX, screenY);
                alignToGrid();
                break;
            case 23: {
                int palette = renderer.sprite.getPalette();
                if (params[1] >= 0) {
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            renderer.sprite.setPalette(4);
                        } else {
                            renderer.sprite.setPalette(6);
                        }
                    } else if (params[1] == 0 && params[0] == 9) {
                        renderer.sprite.setPalette(2);
                    }
                    renderer.sprite.setSkin(params[1]);
                } else {
                    renderer.sprite.setPalette(palette);
                }
                renderer.setPosition(screenX, screenY);
                if (params[4] == -1) {
                    params[4] = 0;
                }
                renderer.setAction(params[4]);
                alignToGrid();
                renderer.sprite.setSkin(-1);
                if (params[1] == 1 && params[0] == 3) {
                    renderer.sprite.setPalette(palette);
                }
                // Palette changes above happen only when params[0] is 0 or 9, so those are the
                // cases restored.
                if (params[0] == 0 || params[0] == 9) {
                    renderer.sprite.setPalette(palette);
                }
                Game.drawBounds(g, Game.toPixel(bounds[0]), Game.toPixel(bounds[1]), Game.toPixel(bounds[2]), Game.toPixel(bounds[3]));
                break;
            }
            case 24:
                renderer.setPosition(screenX, screenY);
                alignToGrid();
                break;
            case 32:
                if (params[0] >= 0) {
                    renderer.sprite.setSkin(params[0]);
                }
                if (Game.state == 20) {
                    renderer.setPosition(screenX + 40, screenY - 5);
                } else {
                    renderer.setPosition(screenX, screenY);
                }
                alignToGrid();
                renderer.sprite.setSkin(-1);
                // The health bar uses params[6] as its maximum and sits 65 pixels above the actor.
                if (id != 6 && id != 2 && id != 2 && id != 3) {
                    drawHealthBar(g, cooldown, params[6], screenX, screenY - 65);
                }
                if (animation != null) {
                    animation.advance();
                }
                break;
            case 99:
            case 152:
            case 153:
                if (params[1] >= 0) {
                    renderer.sprite.setSkin(params[1]);
                }
                renderer.setPosition(screenX, screenY);
                if (params[0] == 50) {
                    renderer.setAction(params[3]);
                }
                alignToGrid();
                renderer.sprite.setSkin(-1);
                break;
            default:
                break;
        }
        // In state 14 the box is queued on every draw, so dialogCount grows by one per call.
        if (ai != null && Game.state == 14) {
            Game.dialogQueue[Game.dialogCount++] = ai;
            if (hasFlag(32)) {
                ai.update();
                // It was already queued for this frame, so it drops out only from the next frame
                // on.
                if (!ai.isShown()) {
                    ai = null;
                }
            }
        }
    }
}
