/**
 * Dialog box with two layouts: a speech bubble over an actor when actor is set, or a fixed box at
 * the top of the screen when actor is null. Boxes can nest through child; draw shows the innermost
 * visible child.
 */
final class DialogBox {
  /**
   * Shared by every box; only the tutorial layout reads it, as the frame width at x 20 and, less
   * 24, as the wrap width.
   */
  private static int boxWidth = 280;
  private Actor actor = null;
  private Renderer renderer = null;
  private DialogBox child = null;
  
  /**
   * Number of update calls a page stays up; zero means the page waits for the confirm key (see
   * isInstant).
   */
  private int duration = 0;
  private int elapsed = 0;
  /**
   * First wrapped line shown; paging adds 4 (large bubble), 2 (small bubble) or 3 (top box) to it.
   */
  private int offset = 0;
  private boolean active = false;
  /**
   * Open/close progress: a bubble grows by 20 per draw up to its width (130 or 120) and a small
   * one shrinks back to 0; a top box is moved by update between -53 and 8 in steps of 12.
   */
  private int anim = 0;
  
  /**
   * cursor is the string on screen, index the string paging goes on from, and limit the last
   * string index the box may reach.
   */
  private int limit;
  private int index;
  private int cursor;
  private boolean large = false;
  /**
   * metrics[0] is read as the wrapped line count: paging compares offset with it and the tutorial
   * box multiplies it by the line pitch.
   */
  private short[] metrics = null;
  /**
   * True only between showAt and reset; draw and update do nothing while it is false.
   */
  private boolean ready = false;
  private int lineIndex;
  
  /**
   * Cleared when a box hands its text to the other box of a pair; draw descends only into visible
   * children.
   */
  private boolean visible = true;
  private boolean closing = false;
  private int pendingIndex;
  
  private boolean tutorial;
  private String speaker;
  
  /**
   * Alpha of a closing large bubble: 170 minus 10 per draw, so the fade lasts 17 draws before the
   * box resets.
   */
  private int fade = 0;
  /**
   * Static, so one flag serves all boxes; the next top-box draw skips its text once and clears it.
   */
  private static boolean skipNext = false;
  
  final void show(Actor actor, Renderer renderer, boolean large,
      int index, int limit, int duration) {
    showAt(actor, renderer, large, index, limit, duration, false);
  }
  
  final void showAt(Actor actor, Renderer renderer, boolean large,
      int index, int limit, int duration, boolean tutorial) {
    // Clears any earlier actor, renderer and metrics before the new ones are set.
    reset();
    GameState.playSound(33);
    this.speaker = null;
    this.tutorial = tutorial;
    this.child = null;
    this.actor = actor;
    this.renderer = renderer;
    this.large = large;
    this.index = index;
    this.cursor = index;
    this.limit = limit;
    this.fade = 170;
    
    // Negative durations are clamped to 0, so they also count as key-driven.
    if (duration <= 0) {
      this.duration = 0;
    } else {
      this.duration = duration;
    }
    
    this.elapsed = 0;
    this.offset = 0;
    this.active = true;
    // A top box opens from -53; update adds 12 per call (-41, -29, -17, -5, 7, then clamped to 8),
    // which is six calls before draw shows text.
    this.anim = -53;
    this.visible = true;
    
    if (this.actor != null) {
      // Bubble text wraps at 130 or 96 pixels; anim 0 makes draw run the growth animation first.
      this.metrics = this.renderer.measure(currentText(),
          this.large ? 130 : 96, 0);
      
      this.anim = 0;
    } else {
      this.lineIndex = 0;
      this.closing = false;
      this.metrics = this.renderer.measure(currentText(), 203, 0);
      this.visible = true;
      
      // Key-driven top boxes hold the running script until the key is pressed.
      if (this.duration == 0 && GameState.indicator != null) {
        GameState.indicator.waitingForKey = true;
      }
    }
    
    this.ready = true;
    
    // && binds before ||, and isInstant is already true whenever the given duration was zero or
    // less, so refresh runs for every key-driven box, tutorial ones included.
    if (duration == 0 && !this.tutorial || isInstant()) {
      GameState.refresh();
    }
  }
  
  /**
   * Leaves child, active and anim untouched; only ready gates later draw and update calls.
   */
  final void reset() {
    this.actor = null;
    this.renderer = null;
    this.metrics = null;
    this.ready = false;
  }
  
  /**
   * A string starting with '#' has a three-character header and an optional "Name:" prefix; e.g.
   * content "Ann: Hi" gives colonIdx 3, speaker "Ann" and text "Hi". With no colon, colonIdx is -1
   * and the whole content is returned; a colon at position 0 sets no speaker but drops that colon.
   */
  private String currentText() {
    if (GameState.getString(cursor).startsWith("#")) {
      int metadata = GameState.getString(cursor).charAt(1);
      this.lineIndex = 0;
      
      String content = GameState.getString(cursor).substring(3);
      int colonIdx;
      
      if ((colonIdx = content.indexOf(":")) > 0) {
        this.speaker = content.substring(0, colonIdx);
      } else {
        this.speaker = null;
      }
      
      return content.substring(colonIdx + 1).trim();
    }
    
    return GameState.getString(cursor).trim();
  }
  
  /**
   * Switches text in place, with no closing or opening step, unlike queueClose.
   */
  private final void moveTo(int target) {
    this.offset = 0;
    this.cursor = target;
  }
  
  final boolean isShown() {
    return this.ready;
  }
  
  final boolean isInstant() {
    if (this.duration <= 0) {
      return true;
    }
    return false;
  }
  
  /**
   * True only for the box held directly as rootDialog's child.
   */
  private boolean isRoot() {
    if (this == GameState.rootDialog.child) {
      return true;
    }
    return false;
  }
  
  /**
   * Closes the box now; update reopens it on pendingIndex once the closing animation is done.
   */
  private void queueClose(int targetIndex) {
    this.active = false;
    this.closing = true;
    this.pendingIndex = targetIndex;
  }
  
  private void deactivate() {
    this.active = false;
    this.closing = false;
  }
  
  final void draw() {
    DialogBox tailBox = this;
    
    // walk down to the innermost visible child box
    while (true) {
      // A box that is not ready anywhere along the chain stops drawing altogether.
      if (!tailBox.ready) {
        return;
      }
      tailBox.renderer.setFont(5);
      
      // A tutorial box is drawn alone and returns before any child is looked at.
      if (tailBox.tutorial) {
        tailBox.metrics = tailBox.renderer.measure(tailBox.currentText(),
            boxWidth - 12 - 12, 0);
        int lines = tailBox.metrics[0] * (tailBox.renderer.getLineHeight()
            + tailBox.renderer.getSpacing());
        
        // Shift binds weaker than minus, so this is (240 - lines) / 2, centering the box
        // vertically; 60 pixels of text give y 90.
        int y = 240 - lines >> 1;
        
        GameState.setColor(0);
        GameState.fillRect(20, y, boxWidth, lines);
        
        GameState.setColor(-16777216);
        GameState.drawRect(20, y, boxWidth, lines);
        GameState.screen.requestRedraw();
        
        tailBox.renderer.drawText(GameState.graphics, tailBox.currentText(),
            tailBox.metrics, 20 + (boxWidth >> 1), y, 0, 100, 17);
        
        int savedFont = GameState.fonts[2].getFont();
        GameState.fonts[2].setFont(0);
        
        // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks.
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
          GameState.fonts[2].drawString(GameState.graphics, GameState.getString(GameState.S_PROMPT),
              160, 235, 33);
        }
        
        GameState.fonts[2].setFont(savedFont);
        return;
      }
      
      if (tailBox.child == null || !tailBox.child.visible) {
        break;
      }
      tailBox = tailBox.child;
    }
    
    if (tailBox.actor != null) {
      // The large bubble is centered on the actor (-65 of 130); the small one sits 5 pixels right
      // of center (-55 of 120).
      int w = tailBox.large ? 130 : 120;
      int h = tailBox.large ? 60 : 50;
      
      int x = (tailBox.large ? -65 : -55) + tailBox.actor.screenX;
      int y = (tailBox.large ? -125 : -115) + tailBox.actor.screenY;
      
      // opening animation: the box grows from its bottom center
      if (tailBox.active && tailBox.anim < w) {
        tailBox.anim += 20;
        if (tailBox.anim >= w) {
          tailBox.anim = w;
        }
        int lines = tailBox.anim * h / w;
        GameState.setColor(0);
        GameState.fillRect(x + (w - tailBox.anim >> 1),
            y + h - lines, tailBox.anim, lines);
        GameState.setColor(-16777216);
        GameState.drawRect(x + (w - tailBox.anim >> 1),
            y + h - lines, tailBox.anim, lines);
        return;
      }
      
      // Closing: a large bubble keeps its size and fades, a small one shrinks by 20 per draw, and
      // either one resets at the end.
      if (!tailBox.active) {
        if (tailBox.anim > 0) {
          if (tailBox.large) {
            tailBox.fade -= 10;
            if (tailBox.fade <= 0) {
              tailBox.anim = 0;
              // fade goes back to 170 so the box can be shown again.
              tailBox.fade = 170;
              tailBox.reset();
              return;
            }
          } else {
            tailBox.anim -= 20;
          }
          if (tailBox.anim < 0) {
            tailBox.anim = 0;
            tailBox.reset();
            return;
          }
          int lines = tailBox.anim * h / w;
          
          if (tailBox.large) {
            // fade lands in the top byte as the alpha of black.
            GameState.setColor(tailBox.fade << 24 | 0x0);
            GameState.fillRectWith(GameState.graphics, x + (w - tailBox.anim >> 1),
                y + h - lines, tailBox.anim, lines);
            
            tailBox.metrics = tailBox.renderer.measure(
                tailBox.currentText(), w - 12 - 12, 0);
            tailBox.renderer.setAlpha(tailBox.renderer.getFont(),
                tailBox.fade != 0 ? tailBox.fade : 1);
            tailBox.renderer.drawText(GameState.graphics, tailBox.currentText(),
                tailBox.metrics, x + 12, y, tailBox.offset, 
                tailBox.large ? 4 : 2, 20);
            // Alpha is set back to opaque so text drawn later on this renderer is not faded.
            tailBox.renderer.setAlpha(tailBox.renderer.getFont(), 255);
            return;
          }
          GameState.setColor(0);
          GameState.fillRect(x + (w - tailBox.anim >> 1),
              y + h - lines, tailBox.anim, lines);
          GameState.setColor(-16777216);
          GameState.drawRect(x + (w - tailBox.anim >> 1),
              y + h - lines, tailBox.anim, lines);
          return;
        }
        tailBox.reset();
        return;
      }
      
      GameState.setColor(0);
      GameState.fillRect(x, y, w, h);
      GameState.setColor(-16777216);
      GameState.drawRect(x, y, w, h);
      
      // The tail starts 15 pixels right of the bottom center, is 12 wide and points 10 pixels
      // right of the actor, 12 below the bubble.
      int dialogOriginX = x + (w >> 1);
      dialogOriginX += 15;
      int dialogOriginY = y + h;
      
      int speakerBoundX = tailBox.actor.screenX + 10;
      int speakerBoundY = dialogOriginY + 12;
      
      // The conversation scene draws no tail.
      if(!tailBox.large && GameState.sceneId != GameState.SCENE){
          GameState.setColor(0xAA000000);
          GameState.fillTriangle(dialogOriginX, dialogOriginY, 
                  dialogOriginX + 12, dialogOriginY, speakerBoundX, speakerBoundY);
          GameState.setColor(0xFF000000);
          GameState.drawLine(dialogOriginX, dialogOriginY, 
                  speakerBoundX, speakerBoundY);
          GameState.drawLine(dialogOriginX + 12, dialogOriginY, 
                  speakerBoundX, speakerBoundY);
      }
      
      tailBox.metrics = tailBox.renderer.measure(tailBox.currentText(), w, 0);
      tailBox.renderer.drawText(GameState.graphics, tailBox.currentText(), tailBox.metrics, 
          60 + (x + 12 - 10), y + 25, tailBox.offset, 
          tailBox.large ? 4 : 2, 3);
      return;
    }
      
    // Fixed top frame: four nested outlines of stepped colors around a 300×47 fill.
    tailBox.metrics = tailBox.renderer.measure(tailBox.currentText(), 203, 0);
    
    GameState.setColor(917504);
    GameState.setColor(-13355980);
    GameState.drawRect(6, 4, 307, 52);
    GameState.setColor(-10724260);
    GameState.drawRect(7, 5, 305, 50);
    GameState.setColor(-8421505);
    GameState.drawRect(8, 6, 303, 48);
    GameState.setColor(-5263441);
    GameState.drawRect(9, 7, 301, 46);
    GameState.setColor(-16772828);
    GameState.fillRect(10, 7, 300, 47);
    
    // The key icon shows only for key-driven pages; it uses frame 34 while button 5 is active,
    // else 33.
    if (tailBox.duration == 0) {
      GameState.sprites[0].draw(GameState.graphics, GameState.screen.isButtonActive(5) ? 34 : 33, 23, 217, 0);
    }
    
    int savedFont = GameState.fonts[2].getFont();
    GameState.fonts[2].setFont(0);
    if (tailBox.duration == 0 && (System.currentTimeMillis() & 0x200L) != 0L) {
      GameState.fonts[2].drawString(GameState.graphics, GameState.getString(GameState.S_PROMPT),
          160, 235, 33);
    }
    
    GameState.fonts[2].setFont(savedFont);
    
    // The name goes below the frame in font 4, then font 5 is restored for the body text.
    if (tailBox.speaker != null) {
      tailBox.renderer.setFont(4);
      tailBox.renderer.drawString(GameState.graphics, tailBox.speaker, 6, 58, 20);
      tailBox.renderer.setFont(5);
    }
    // Text stays hidden until the opening step has reached 8.
    if (tailBox.anim < 8) return;
    
    if (!skipNext) {
      tailBox.renderer.drawText(GameState.graphics, tailBox.currentText(),
          tailBox.metrics, 60, 30, tailBox.offset, 3, 6);
    }
    
    if (skipNext) skipNext = false;
  }
  
  final void update() {
    if (!this.ready) {
      return;
    }
    
    // A tutorial box closes on confirm if key-driven, or after duration + 1 updates if timed, and
    // both ways release the indicator's key wait.
    if (this.tutorial) {
      if (isInstant()) {
        // The confirm key is cleared so the same press does nothing more this frame.
        if (GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
          reset();
          GameState.clearKey(GameState.KEY_CONFIRM);
          GameState.playSound(34);
          if (GameState.indicator != null) {
            GameState.indicator.waitingForKey = false;
          }
        }
      } else if (++this.elapsed > this.duration) {
        this.elapsed = 0;
        reset();
        if (GameState.indicator != null) {
          GameState.indicator.waitingForKey = false;
        }
      }
      return;
    } else {
      if (this.child != null) {
        // The child is updated first, so its hand-backs take effect before this box decides this
        // frame.
        this.child.update();
      }
      
      // A hidden parent becomes visible again once its child is hidden; while it is still active
      // it stays paused.
      if (!this.visible && !this.closing) {
        if (this.child != null && !this.child.visible) {
          this.visible = true;
        } else if (this.active) {
          return;
        }
      }
      
    }
    
    if (this.actor != null) {
      int cellWidth = this.large ? 130 : 120;
      // Paging waits while draw runs the growth or closing animation.
      if (this.active && this.anim < cellWidth || (!this.active)
          && this.anim > 0) return;
      
      // elapsed is capped at duration, so the equality check below fires exactly once per page;
      // a duration of zero waits for the key instead.
      if (++this.elapsed > this.duration) {
        this.elapsed = this.duration;
      }
      
      if (this.duration > 0 ? this.elapsed == this.duration : GameState.isKeyPressed(GameState.KEY_CONFIRM)) {
        int step = this.large ? 4 : 2;
        // Large bubble with 9 lines: offsets 0, 4, 8, then 12 ≥ 9 moves on to the next string, and
        // past limit active drops so draw starts closing.
        if (this.offset + step < this.metrics[0]) {
          this.offset += step;
          this.elapsed = 0;
        } else if (this.cursor < this.limit) {
          this.cursor++;
          this.offset = 0;
          this.elapsed = 0;
          // The new page wraps 24 pixels narrower than the bubble.
          this.metrics = this.renderer.measure(currentText(), cellWidth - 12
              - 12, 0);
        } else {
          this.active = false;
        }
      }
      
    } else if (this.active && this.anim < 8) {
      this.anim += 12;
      if (this.anim >= 8) {
        this.anim = 8;
      }
      
    } else if (!this.active) {
      
      if ((this.closing) || this.anim <= -53) {
        // When closing is set, this runs on the first inactive update, so the box reopens fully
        // open on pendingIndex without stepping anim down.
        if (this.closing) {
          this.anim = 8;
          this.active = true;
          this.cursor = this.pendingIndex;
          this.offset = 0;
          this.elapsed = 0;
          return;
        } else if (!isRoot()) {
          reset();
          if (this.child != null) {
            this.child.reset();
          }
          
          this.child = null;
          
          if (this.duration == 0 && GameState.indicator != null) {
            GameState.indicator.waitingForKey = false;
          }
        }
        return;
      }
      // From 8 the steps are -4, -16, -28, -40, -52, -64, so the box clears on the seventh
      // inactive update.
      this.anim -= 12;
      
    } else {
        
      if (++this.elapsed > this.duration) {
        this.elapsed = this.duration;
      }
      
      // A page advances on forceTalk, when the timer reaches duration, or on confirm for
      // key-driven boxes.
      if (!(GameState.forceTalk || (this.duration > 0 && 
              this.elapsed == this.duration) ||           
          (this.duration <= 0 && GameState.isKeyPressed(GameState.KEY_CONFIRM)))) return;    
      if (!this.visible) return;
      // The key is cleared so one press advances only one box.
      GameState.clearKey(GameState.KEY_CONFIRM);
      GameState.playSound(34);    
      this.metrics = this.renderer.measure(currentText(), 203, 0);
      int step = 3;
      if (this.offset + step < this.metrics[0]) {
        this.offset += step;
        this.elapsed = 0;
        return;
      }
      // At the end, the root-level box also ends rootDialog, while a nested box also ends its
      // child.
      if (this.cursor >= this.limit || this.index >= this.limit) {
        if (isRoot()) {
          
          deactivate();
          GameState.rootDialog.deactivate();
        } else {
          deactivate();
          if (this.child != null) {
            this.child.deactivate();
          }
        }        
        return;
      }
    
      // index becomes one past the string resolveIndex returns, so the checks below read the next
      // string while cursor still points at the current one.
      this.index = (this.cursor = GameState.resolveIndex(this.index, this.cursor));
      this.index += 1;
      
      if (isRoot()) {
        // A next string with a header whose second character is not '0' stays in this box.
        if (GameState.getString(this.index).startsWith("#")) {
          if (GameState.getString(this.index).charAt(1) != '0') {           
            this.cursor += 1;
            this.offset = 0;
            this.elapsed = 0;
            this.metrics = this.renderer.measure(currentText(), 203, 0);
            return;
          }         
        }
        
        // Otherwise text goes back to rootDialog: reopened through queueClose when header
        // character 2 differs from its current string, else just moved.
        this.visible = false;
        
        GameState.rootDialog.visible = true;
        if (GameState.getString(this.index).charAt(2) != GameState.getString(GameState.rootDialog.cursor)
                .charAt(2)) {
          GameState.rootDialog.queueClose(this.index);
          GameState.refresh();
        } else {
          GameState.rootDialog.moveTo(this.index);
        }
        
        return;
      
      } else if (GameState.getString(this.index).startsWith("#")) {
          // Strings whose second header character is not '0' go to a child top box, made on first
          // use with this box's renderer, size, limit and duration.
          if (GameState.getString(this.index).charAt(1) != '0') {
              this.visible = false;
              if (this.child == null) {
                  this.child = new DialogBox();
                  this.child.show(null, this.renderer, this.large, this.index,
                          this.limit, this.duration);
                  return;
              } else {  
                  this.child.visible = true;
                  // A changed header character 2 from the previous string reopens the child; an
                  // equal one only moves its text.
                  if (GameState.getString(this.index)
                          .charAt(2) != GameState.getString(this.index - 1)
                             .charAt(2)) {                    
                      this.child.queueClose(this.index);
                      GameState.refresh();
                      System.out.println(
                         "::::::::::::::::::::::::::: Bm_TopOffset " + 0);
                      skipNext = true;
                      return;
                  } else {           
                      this.child.moveTo(this.index);
                      return;
                  }
              }
          } else {
              // A '0' header hands text back from the child to this box, which is reopened if
              // header character 2 changed.
              if (this.child != null) {
                  this.visible = true;
                  this.child.visible = false;
              }
               
              if (GameState.getString(this.index)
                          .charAt(2) != GameState.getString(this.index - 1)
                              .charAt(2)) {               
                  this.visible = true; 
                  queueClose(this.index);
                  return;
              }
          }
      }      
      // Otherwise the next string shows in this same box from its first line.
      this.cursor += 1;
      this.offset = 0;
      this.elapsed = 0;
      this.metrics = this.renderer.measure(currentText(), 203, 0);
    }
  }
  
  public final int getDuration() {
    return this.duration;
  }
}
