/*
 * Base drawable with an integer position, an Animation, optional x and y Behavior bindings,
 * countdown timers and a SpriteListener. A parent calls update once per frame, which runs the
 * timers, bindings, listener, frame advance and edge handling against limits. The parent then
 * calls render, which paints with optional blinking. A failing step calls kill, which detaches the
 * sprite and clears flag 64; after that, render, update and tick return false, which a Group uses
 * to drop the sprite. next and prev link sprites into a Group's child list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   /**
    * Index 0 and 1 select the x and y edge modes, 2 and 3 hold the blink counter and period, 5
    * stores the last update parameter, and 6 stores the id passed to onTimer.
    */
   public byte[] animState;
   /**
    * Index 0 counts down to kill, 1 counts down to listener.onTimer, and 2 holds the value of
    * getType and setType.
    */
   public short[] timers;
   public Sprite next;
   public Sprite prev;
   public Animation animation;
   /**
    * Updated each frame while flag 65536 is set; yBinding uses flag 131072.
    */
   public Behavior xBinding;
   public Behavior yBinding;
   private int[] tempBounds;
   /**
    * Left, top, right and bottom, read by edge modes 7, 9 and 19 in update.
    */
   public int[] limits;
   public final int[] position;
   /**
    * Position at the start of the last update; wrapping moves it by the same amount as position.
    */
   private int[] lastPosition;
   /**
    * Sort key for a Group's child order.
    */
   public int depth;
   /**
    * Bit field: bit 1 lets render paint, 64 is cleared by detach and gates render, update, tick
    * and collidesWith, and 1024 lets a Group update the sprite.
    */
   int flagBits;
   public int[] extras;
   public Sprite tag;
   public SpriteListener listener;
   private int[] savedPosition;
   /**
    * getBounds and getBaseBounds return these same arrays on every call, so a caller must copy
    * them to keep a value past the next call.
    */
   private int[] boundsCache;
   private int[] parentBoundsCache;

   /**
    * extras starts with three slots and grows to exactly index+1 when needed, keeping the old
    * values; index 5 on a length-3 array gives length 6.
    */
   public final void setExtra(int index, int value) {
      if (this.extras == null) {
         this.extras = new int[3];
      }

      if (index >= this.extras.length) {
         int[] tmp = new int[index + 1];
         System.arraycopy(this.extras, 0, tmp, 0, this.extras.length);
         this.extras = tmp;
      }

      this.extras[index] = value;
   }

   public Sprite() {
      this(0, 0, Animation.EMPTY);
   }

   public Sprite(Animation animation) {
      this(0, 0, animation);
   }

   public Sprite(int x, int y) {
      this(x, y, Animation.EMPTY);
   }

   /**
    * animation must not be null, since initBounds is called on it.
    */
   public Sprite(int x, int y, Animation animation) {
      this.animState = new byte[7];
      this.timers = new short[3];
      this.tempBounds = new int[]{0, 0, 0, 0};
      this.position = new int[]{0, 0};
      this.lastPosition = new int[]{0, 0};
      this.depth = Integer.MAX_VALUE;
      this.flagBits = 4396353;
      this.savedPosition = new int[2];
      this.boundsCache = new int[]{0, 0, 0, 0};
      this.parentBoundsCache = new int[4];
      this.position[0] = x;
      this.position[1] = y;
      this.lastPosition[0] = x;
      this.lastPosition[1] = y;
      this.animation = animation;
      this.xBinding = null;
      this.yBinding = null;
      this.animation.initBounds();
   }

   public void setAnimation(Animation animation) {
      this.animation = animation;
   }

   public final void setFlag(int mask, boolean enable) {
      if (enable) {
         this.flagBits |= mask;
      } else {
         // -mask - 1 equals ~mask, so only the mask bits are cleared.
         this.flagBits &= -mask - 1;
      }

   }

   public final boolean hasFlag(int mask) {
      return (this.flagBits & mask) > 0;
   }

   /**
    * The parent offset is added to the position before paint. A positive animState[3] toggles bit
    * 1 whenever the counter is a multiple of it: blink(4) paints on calls 1 to 3, hides on 4 to 7
    * and paints again from 8.
    */
   public final boolean render(int x, int y, Graphics g) {
      boolean result = true;
      if ((this.flagBits & 64) == 0) {
         return false;
      } else {
         if (this.animState[3] > 0) {
            ++this.animState[2];
            if (this.animState[2] % this.animState[3] == 0) {
               if ((this.flagBits & 1) > 0) {
                  this.flagBits &= -2;
               } else {
                  this.flagBits |= 1;
               }
            }
         }

         if ((this.flagBits & 1) > 0) {
            result = this.paint(this.position[0] + x, this.position[1] + y, g);
         }

         if (!result) {
            this.detach(this.listener);
         }

         return result;
      }
   }

   public boolean paint(int x, int y, Graphics g) {
      // kill detaches and returns false, so a failed draw reports false up to render.
      boolean drawn = this.animation.draw(g, x, y);
      if (!drawn) {
         return this.kill();
      } else {
         return true;
      }
   }

   boolean update(byte param) {
      this.animState[5] = param;
      if ((this.flagBits & 64) == 0) {
         return false;
      } else {
         // Refreshes the cached base bounds before anything moves.
         this.getBaseBounds();
         this.lastPosition[0] = this.position[0];
         this.lastPosition[1] = this.position[1];
         // setDelay(3) lets two updates pass and kills on the third.
         if (this.timers[0] > 0 && --this.timers[0] <= 0) {
            return this.kill();
         } else {
            // Fires onTimer once when the count reaches zero, passing the id from setExpiry; it
            // then stays at zero.
            if (this.listener != null && this.timers[1] > 0 && --this.timers[1] <= 0) {
               this.listener.onTimer(this, this.animState[6]);
            }

            if (this.xBinding != null && (this.flagBits & 65536) > 0) {
               this.xBinding.update();
            }

            if (this.yBinding != null && (this.flagBits & 131072) > 0) {
               this.yBinding.update();
            }

            // A listener returning false from onUpdate, or canUpdate returning false, ends the
            // sprite.
            if (this.listener != null && !this.listener.onUpdate(this)) {
               return this.kill();
            } else if (!this.canUpdate()) {
               return this.kill();
            } else {
               // When an animation finishes, its next animation takes over with frame, loopStart
               // and tick reset; with no next animation, the sprite is killed.
               if (!this.animation.single) {
                  // advance the animation by one tick
                  Animation anim = this.animation;
                  boolean running;
                  advance: {
                     // The lastTick check keeps the same tick value from advancing the animation
                     // twice, and a nonzero frameCountdown freezes it.
                     if (GameEngine.frameCountdown == 0 && anim.lastTick != param) {
                        anim.lastTick = param;
                        // Example: speed 3 moves one frame every third accepted tick.
                        if (++anim.frameTimer >= anim.speed) {
                           anim.frameTimer = 0;
                           // A lastFrame of zero or more caps the range below the full frame list.
                           int end = anim.frames.length - 1;
                           if (anim.lastFrame >= 0) {
                              end = anim.lastFrame;
                           }

                           switch(anim.mode) {
                           case 0:
                              // forward, wrapping around
                              anim.frame++;
                              if (anim.frame > end) {
                                 anim.frame = 0;
                                 // A loopLimit of 65535 loops forever; any other value stops after
                                 // that many completed cycles.
                                 if (++anim.tick >= anim.loopLimit && anim.loopLimit != 65535) {
                                    anim.frame = 65535;
                                    anim.playing = false;
                                    running = false;
                                    break advance;
                                 }
                              }
                              break;
                           case 1:
                              // back and forth
                              switch(anim.direction) {
                              case 3:
                                 if (anim.frame >= end) {
                                    // Reversing starts at the frame before the end frame so the
                                    // end frame is not shown twice in a row.
                                    anim.frame = end - 1 > 0 ? end - 1 : 0;
                                    anim.direction = 4;
                                    break;
                                 }

                                 anim.frame++;
                                 break;
                              case 4:
                                 if (anim.frame <= 0) {
                                    // Turning at frame 0 goes on to frame 1 so frame 0 is not
                                    // shown twice, unless the range is a single frame.
                                    anim.frame = end + 1 >= 2 ? 1 : 0;
                                    anim.direction = 3;
                                    if (++anim.tick >= anim.loopLimit && anim.loopLimit != 65535) {
                                       anim.frame = 65535;
                                       anim.playing = false;
                                       running = false;
                                       break advance;
                                    }
                                    break;
                                 }

                                 anim.frame--;
                                 break;
                              default:
                                 break;
                              }
                              break;
                           case 2:
                              // follows the frame sequence
                              anim.loopStart++;
                              if (anim.loopStart >= anim.sequence.length) {
                                 anim.loopStart = 0;
                                 if (++anim.tick >= anim.loopLimit && anim.loopLimit != 65535) {
                                    anim.frame = 65535;
                                    anim.playing = false;
                                    running = false;
                                    break advance;
                                 }
                              }

                              anim.frame = anim.sequence[anim.loopStart];
                              break;
                           default:
                              break;
                           }
                        }

                        running = true;
                     } else {
                        // Without an advance this tick, the previous playing state decides.
                        running = anim.playing;
                     }
                  }

                  if (!running) {
                     Animation next = this.animation.next;
                     if (next == null) {
                        return this.kill();
                     }

                     next.frame = 0;
                     next.loopStart = 0;
                     next.tick = 0;
                     this.setAnimation(next);
                  }
               }

               // x edge mode: 7 wraps by the limits width, 9 clamps and 19 kills when outside.
               // Example: with limits 0 to 100, x -5 becomes 95 under mode 7 and 0 under mode 9.
               switch(this.animState[0]) {
               case 7:
                  if (this.position[0] < this.limits[0]) {
                     this.position[0] += this.limits[2] - this.limits[0];
                     this.lastPosition[0] += this.limits[2] - this.limits[0];
                  } else if (this.position[0] > this.limits[2]) {
                     this.position[0] -= this.limits[2] - this.limits[0];
                     this.lastPosition[0] -= this.limits[2] - this.limits[0];
                  }
                  break;
               case 9:
                  if (this.position[0] < this.limits[0]) {
                     this.position[0] = this.limits[0];
                  } else if (this.position[0] > this.limits[2]) {
                     this.position[0] = this.limits[2];
                  }
                  break;
               case 19:
                  if (this.position[0] < this.limits[0] || this.position[0] > this.limits[2]) {
                     return this.kill();
                  }
               }

               // Same rules on y using limits[1] and limits[3].
               switch(this.animState[1]) {
               case 7:
                  if (this.position[1] < this.limits[1]) {
                     this.position[1] += this.limits[3] - this.limits[1];
                     this.lastPosition[1] += this.limits[3] - this.limits[1];
                  } else if (this.position[1] > this.limits[3]) {
                     this.position[1] -= this.limits[3] - this.limits[1];
                     this.lastPosition[1] -= this.limits[3] - this.limits[1];
                  }
                  break;
               case 9:
                  if (this.position[1] < this.limits[1]) {
                     this.position[1] = this.limits[1];
                  } else if (this.position[1] > this.limits[3]) {
                     this.position[1] = this.limits[3];
                  }
                  break;
               case 19:
                  if (this.position[1] < this.limits[1] || this.position[1] > this.limits[3]) {
                     return this.kill();
                  }
               }

               return true;
            }
         }
      }
   }

   /**
    * Always returns false, so callers can return its result as the update or paint outcome.
    */
   final boolean kill() {
      this.detach(this.listener);
      return false;
   }

   /**
    * Returning false here from an override makes update kill the sprite.
    */
   public boolean canUpdate() {
      return true;
   }

   public final Behavior getXBinding() {
      return this.xBinding;
   }

   public final void setExtraBehavior(Behavior binding) {
      // Throws NullPointerException for an invalid binding. The old x binding is invalidated, and
      // the new one is updated once right away.
      if (binding != null && !binding.isValid()) {
         throw new NullPointerException();
      } else {
         if (this.xBinding != null) {
            this.xBinding.invalidate();
         }

         this.xBinding = binding;
         if (this.xBinding != null) {
            this.xBinding.update();
         }

      }
   }

   public final void setBehavior(Behavior binding) {
      // Same as setExtraBehavior but for the y binding.
      if (binding != null && !binding.isValid()) {
         throw new NullPointerException();
      } else {
         if (this.yBinding != null) {
            this.yBinding.invalidate();
         }

         this.yBinding = binding;
         if (this.yBinding != null) {
            this.yBinding.update();
         }

      }
   }

   /**
    * Moves the sprite so the left edge of getBounds lands at posX. Example: bounds start 4 left of
    * the position, so setX(10) sets the position to 14.
    */
   public final void setX(int posX) {
      int offset = this.getBounds()[0] - this.position[0];
      this.position[0] = posX - offset;
   }

   public final void setRight(int rightEdge) {
      // Places the right edge of the bounds at rightEdge; setBottom does the same for the bottom
      // edge.
      int offset = this.getBounds()[0] + this.getBounds()[2] - this.position[0];
      this.position[0] = rightEdge - offset;
   }

   public final void setY(int posY) {
      int offset = this.getBounds()[1] - this.position[1];
      this.position[1] = posY - offset;
   }

   public final void setBottom(int bottomEdge) {
      int offset = this.getBounds()[1] + this.getBounds()[3] - this.position[1];
      this.position[1] = bottomEdge - offset;
   }

   public final void setLimits(int left, int top, int right, int bottom) {
      if (this.limits == null) {
         this.limits = new int[4];
      }

      this.limits[0] = left;
      this.limits[1] = top;
      this.limits[2] = right;
      this.limits[3] = bottom;
   }

   /**
    * Builds tempBounds from the rectangle placed at binding parameter 1 to the one at parameter 0
    * on each axis; an axis without a binding keeps getBounds. Example: position 50, bounds x 46
    * and width 10, with parameters 20 and 80, give x 16 and width 70.
    */
   public final void layoutBounds() {
      int left = this.position[0];
      int right = this.position[0];
      if (this.xBinding != null) {
         left = this.xBinding.getParam(1);
         right = this.xBinding.getParam(0);
      }

      int top = this.position[1];
      int bottom = this.position[1];
      if (this.yBinding != null) {
         top = this.yBinding.getParam(1);
         bottom = this.yBinding.getParam(0);
      }

      int dx = this.position[0] - this.getBounds()[0];
      int dy = this.position[1] - this.getBounds()[1];
      int dw = this.getRight() - this.position[0];
      int dh = this.getBottom() - this.position[1];
      this.tempBounds[0] = left - dx;
      this.tempBounds[1] = top - dy;
      this.tempBounds[2] = (right + dw - this.tempBounds[0]);
      this.tempBounds[3] = (bottom + dh - this.tempBounds[1]);
      if (this.xBinding == null) {
         this.tempBounds[0] = this.getBounds()[0];
         this.tempBounds[2] = this.getBounds()[2];
      }

      if (this.yBinding == null) {
         this.tempBounds[1] = this.getBounds()[1];
         this.tempBounds[3] = this.getBounds()[3];
      }

      this.savedPosition[0] = this.position[0];
      this.savedPosition[1] = this.position[1];
   }

   boolean tick(byte param) {
      if ((this.flagBits & 64) == 0) {
         return false;
      } else {
         // The value returned by onTick is ignored.
         if (this.listener != null) {
            this.listener.onTick(this);
         }

         return true;
      }
   }

   /**
    * The listener is cleared before cb.onDetached runs, so the callback sees an already detached
    * sprite; callers pass the old listener in.
    */
   void detach(SpriteListener cb) {
      this.listener = null;
      if (this.xBinding != null) {
         this.xBinding.invalidate();
         this.xBinding = null;
      }

      if (this.yBinding != null) {
         this.yBinding.invalidate();
         this.yBinding = null;
      }

      // -65 clears only bit 64.
      this.flagBits &= -65;
      if (cb != null) {
         cb.onDetached(this);
      }

   }

   /**
    * Falls back to getBaseBounds when the animation reports no bounds.
    */
   public int[] getBounds() {
      int[] animBounds;
      if ((animBounds = this.animation.getBounds()) == null) {
         return this.getBaseBounds();
      } else {
         this.boundsCache[0] = animBounds[0] + this.position[0];
         this.boundsCache[1] = animBounds[1] + this.position[1];
         this.boundsCache[2] = animBounds[2];
         this.boundsCache[3] = animBounds[3];
         return this.boundsCache;
      }
   }

   public final int getRight() {
      return this.getBounds()[0] + this.getBounds()[2];
   }

   public final int getBottom() {
      return this.getBounds()[1] + this.getBounds()[3];
   }

   public final int getBaseRight() {
      return this.getBaseBounds()[0] + this.getBaseBounds()[2];
   }

   public final void setClampMode(byte mode) {
      if (this.limits == null) {
         this.limits = new int[4];
      }

      this.animState[0] = 19;
   }

   /**
    * Uses the animation's frameBounds rather than the current frame's bounds.
    */
   public int[] getBaseBounds() {
      int[] frameBounds = this.animation.frameBounds;
      this.parentBoundsCache[0] = frameBounds[0] + this.position[0];
      this.parentBoundsCache[1] = frameBounds[1] + this.position[1];
      this.parentBoundsCache[2] = frameBounds[2];
      this.parentBoundsCache[3] = frameBounds[3];
      return this.parentBoundsCache;
   }

   /**
    * Compares base bounds; a sprite with flag 64 cleared never collides.
    */
   public final boolean collidesWith(Sprite other) {
      if ((this.flagBits & 64) != 0 && (other.flagBits & 64) != 0) {
         return GameEngine.intersects(this.getBaseBounds(), other.getBaseBounds());
      } else {
         return false;
      }
   }

   /**
    * Turns painting on and stops blinking.
    */
   public final void show() {
      this.flagBits |= 1;
      this.animState[3] = 0;
      this.flagBits |= 4096;
   }

   /**
    * frames is cast to byte: 1 to 127 blink, while larger values turn negative and leave the
    * sprite steadily shown.
    */
   public final void blink(int frames) {
      this.animState[2] = 0;
      this.animState[3] = (byte)frames;
      this.flagBits |= 1;
   }

   public final void hide() {
      this.flagBits &= -2;
      this.animState[3] = 0;
      this.flagBits &= -4097;
   }

   public void release() {
      this.detach(this.listener);
      this.flagBits |= 1024;
   }

   public final short getType() {
      return this.timers[2];
   }

   public final void setType(short value) {
      this.timers[2] = value;
   }

   public void onKeyDown(int key) {
   }

   public void onAction(int code) {
   }

   public final void setDelay(short delay) {
      // Zero is stored as 1, so the sprite dies on the next update; a zero count would never fire.
      if (delay == 0) {
         this.timers[0] = 1;
      } else {
         this.timers[0] = delay;
      }

   }

   public final void setExpiry(int interval, byte id) {
      // interval is cast to short, and zero or negative values never fire.
      this.timers[1] = (short)interval;
      this.animState[6] = id;
   }
}
