/*
 * Holds child sprites in a doubly linked list sorted by ascending depth, and updates, ticks and
 * paints them as one unit. addAt links a child in; when no fixed bounds were given, it also
 * recomputes the group's bounds as the union of the children's rectangles. paint narrows the
 * shared GameEngine.clipRect to the group's clip and optionally fills it. It then renders each
 * child, drops any child whose render returns false, and restores the previous clip. draw runs
 * update and then paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Group extends Sprite implements Drawable {
   public static boolean hidden;

   /**
    * Read by paint once fadeCountdown reaches zero: drawing continues only while this and
    * GameEngine.showExpired are both true.
    */
   private boolean active;
   boolean dirty;
   /**
    * Head of the child list, linked through next and prev; children with equal depth keep their
    * insertion order.
    */
   public Sprite firstChild;

   private boolean ended = false;
   public static int defaultFadeCountdown = 1;

   // 804001 means the countdown never runs
   public int fadeCountdown = 804001;

   /**
    * Red, green and blue for Graphics.setColor; null means no background fill.
    */
   public int[] fillColor = null;

   /**
    * Fixed rectangle from the four-int constructor; while set, addAt skips updateBounds and
    * applyOffset uses it as the origin.
    */
   private int[] baseBounds;
   /**
    * Union of child bounds from updateBounds, used by applyOffset only when baseBounds is null.
    */
   private int[] sumBounds;
   /**
    * Relative to the point the group is painted at; paint adds the draw x and y before clipping.
    */
   public int[] clipRect = null;
   private int[] lastClip;
   /**
    * Reused every paint for the intersected clip, and installed as GameEngine.clipRect while the
    * children paint.
    */
   private int[] clipScratch = new int[4];

   private int[] bounds = null;
   /**
    * Returned while bounds is null, that is, for a no-argument group before its first child is
    * added.
    */
   static final int[] EMPTY_BOUNDS = new int[]{0, 0, 0, 0};
   /**
    * Difference between the paint position and the group's own position; it shifts getBounds
    * results, which already include the position, into screen space.
    */
   private int offsetX;
   private int offsetY;
   private byte frameCounter;

   public final void setClip(int x, int y, int w, int h) {
      this.clipRect = new int[]{x, y, w, h};
   }

   /**
    * The children are placed around the group's position, which is the anchor point.
    */
   public final void setAnchor(int anchor) {
   }

   public final Sprite getHead() {
      return this.firstChild;
   }

   public Group() {
      GameEngine.instance.getLevelCount();
   }

   /**
    * One rectangle becomes the fixed bounds, the reported bounds, the clip and the collision box.
    * Each is a separate array, so applyOffset writing into bounds leaves the clip and baseBounds
    * alone.
    */
   public Group(int x, int y, int w, int h) {
      super(Animation.EMPTY);
      this.baseBounds = new int[]{x, y, w, h};
      this.bounds = new int[]{x, y, w, h};
      this.clipRect = new int[]{x, y, w, h};
      this.applyBounds(new int[]{x, y, w, h});
      GameEngine.instance.getLevelCount();
   }

   /**
    * Writing into the shared Animation.EMPTY would affect every sprite using it, so the first call
    * installs a fresh Animation, keeping the listener aside across the swap.
    */
   private void applyBounds(int[] b) {
      if (this.animation == Animation.EMPTY) {
         SpriteListener savedListener = this.listener;
         this.listener = null;
         this.setAnimation(new Animation());
         this.listener = savedListener;
      }

      this.animation.setCollisionBox(b);
      System.arraycopy(b, 0, this.animation.bounds, 0, 4);
   }

   /**
    * With only the empty animation there are no frame bounds, so the layout bounds stand in.
    */
   public final int[] getBaseBounds() {
      return this.animation == Animation.EMPTY ? this.getBounds() : super.getBaseBounds();
   }

   /**
    * x and y are refreshed from the current position on every call; width and height stay as last
    * computed.
    */
   public final int[] getBounds() {
      this.applyOffset(this.position[0], this.position[1]);
      return this.bounds != null ? this.bounds : EMPTY_BOUNDS;
   }

   /**
    * Links the child before the first child with a greater depth, or at the tail. Example: with
    * depths 1 and 5, adding 3 gives 1, 3, 5, and adding another 5 puts it after the existing 5.
    * The child's next and prev are overwritten, so it should not still be in another list.
    */
   public final void addAt(Sprite child, int sortKey) {
      child.depth = sortKey;
      if (this.firstChild != null) {
         for(Sprite cursor = this.firstChild; cursor != null; cursor = cursor.next) {
            if (cursor.depth > sortKey) {
               child.next = cursor;
               child.prev = cursor.prev;
               if (child.prev != null) {
                  child.prev.next = child;
               }

               cursor.prev = child;
               if (this.firstChild == cursor) {
                  this.firstChild = child;
               }
               break;
            }

            if (cursor.next == null) {
               cursor.next = child;
               child.prev = cursor;
               child.next = null;
               break;
            }
         }
      } else {
         this.firstChild = child;
         child.next = null;
         child.prev = null;
      }

      if (this.baseBounds == null) {
         this.updateBounds();
      }

      // Flag 2048 marks list membership; remove clears it.
      child.flagBits |= 2048;
   }

   public final void add(Sprite child) {
      // A fresh Sprite has depth Integer.MAX_VALUE, so it lands at the tail.
      this.addAt(child, child.depth);
   }

   /**
    * Detaches the group, then each child with its own listener. next is read before remove, which
    * clears it.
    */
   final void detach(SpriteListener callback) {
      super.detach(callback);

      Sprite next;
      for(Sprite cur = this.firstChild; cur != null; cur = next) {
         next = cur.next;
         cur.detach(cur.listener);
         this.remove(cur);
      }

   }

   public final void remove(Sprite child) {
      if (child.prev != null) {
         child.prev.next = child.next;
      }

      if (child.next != null) {
         child.next.prev = child.prev;
      }

      if (this.firstChild == child) {
         this.firstChild = child.next;
      }

      child.next = null;
      child.prev = null;
      // -2049 is the complement of 2048, so only the membership flag is cleared.
      child.flagBits &= -2049;
   }

   public void setFillColor(int[] fillColor) {
      this.fillColor = fillColor;
   }

   public final boolean tick(byte param) {
      for(Sprite cursor = this.firstChild; cursor != null; cursor = cursor.next) {
         // Only children carrying both flags 256 and 1024 are ticked.
         if ((cursor.flagBits & 256) > 0 && (cursor.flagBits & 1024) > 0) {
            cursor.tick(param);
         }
      }

      return super.tick(param);
   }

   public final boolean update(byte delta) {
      // Child results are ignored here; a child killed during update has flag 64 cleared, so its
      // render fails in paint and it is removed there.
      for(Sprite cursor = this.firstChild; cursor != null; cursor = cursor.next) {
         if ((cursor.flagBits & 1024) > 0) {
            cursor.update(delta);
         }
      }

      return super.update(delta);
   }

   public void clear() {
      // Only the links are cleared: children keep flag 2048 and are not detached.
      Sprite gs = this.firstChild;

      while(gs != null) {
         Sprite child = gs;
         gs = gs.next;
         child.prev = null;
         child.next = null;
      }

      this.firstChild = null;
   }

   public boolean paint(int x, int y, Graphics g) {
      // Example: fadeCountdown 3 lets three paints draw while it counts to zero; the fourth
      // returns early unless active and showExpired hold.
      if (!GameEngine.flagV2) {
         if (this.fadeCountdown == 0) {
            if (!this.active) {
               return true;
            }

            if (!GameEngine.showExpired) {
               return true;
            }
         }

         if (this.fadeCountdown != 804001 && this.fadeCountdown > 0) {
            --this.fadeCountdown;
         }
      }

      this.offsetX = x - this.position[0];
      this.offsetY = y - this.position[1];
      int[] prevClip = GameEngine.clipRect;
      if (this.clipRect != null) {
         // own clip moved to the draw position and intersected with the current clip
         int[] clip = this.clipScratch;
         clip[0] = this.clipRect[0] + x;
         clip[1] = this.clipRect[1] + y;
         clip[2] = this.clipRect[2];
         clip[3] = this.clipRect[3];
         int[] outer = GameEngine.clipRect;
         // Intersection: the start is the larger of the two starts and the size runs to the
         // smaller end. Example: clip 10,10,50,50 inside outer 0,0,40,100 gives 10,10,30,50.
         int left = clip[0] > outer[0] ? clip[0] : outer[0];
         int top = clip[1] > outer[1] ? clip[1] : outer[1];
         int width = clip[0] + clip[2] < outer[0] + outer[2] ? clip[0] + clip[2] - left : outer[0] + outer[2] - left;
         int height = clip[1] + clip[3] < outer[1] + outer[3] ? clip[1] + clip[3] - top : outer[1] + outer[3] - top;
         // A clip outside the outer area gives negative values, which are clamped to zero so
         // setClip gets an empty area.
         clip[0] = left > 0 ? left : 0;
         clip[1] = top > 0 ? top : 0;
         clip[2] = width > 0 ? width : 0;
         clip[3] = height > 0 ? height : 0;
         GameEngine.clipRect = clip;
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
         this.lastClip = null;
         if (this.fillColor != null) {
            g.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
            g.fillRect(clip[0], clip[1], clip[2], clip[3]);
         }
      }

      if (this.fillColor != null && this.bounds != null && this.clipRect == null) {
         int[] fb = this.getBounds();
         g.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
         g.fillRect(fb[0] + this.offsetX, fb[1] + this.offsetY, fb[2], fb[3]);
      }

      // Once applyBounds has installed an Animation, it is painted beneath the children.
      if (this.animation != Animation.EMPTY) {
         super.paint(x, y, g);
      }

      Sprite next;
      // next is saved first because remove clears child.next.
      for(Sprite child = this.firstChild; child != null; child = next) {
         next = child.next;
         if (!child.render(x, y, g)) {
            child.kill();
            this.remove(child);
         }
      }

      if (this.clipRect != null) {
         // GameEngine.clipRect now points at clipScratch, so the array saved before is put back.
         GameEngine.clipRect = prevClip;
         g.setClip(prevClip[0], prevClip[1], prevClip[2], prevClip[3]);
      }

      return true;
   }

   public final void updateBounds() {
      if (this.sumBounds == null) {
         this.sumBounds = new int[4];
         this.bounds = new int[4];
      }

      Sprite first;
      if ((first = this.firstChild) == null) {
         return;
      }

      // Seeding from the first child keeps the earlier contents of sumBounds out of the union.
      System.arraycopy(first.getBounds(), 0, this.sumBounds, 0, 4);

      for(Sprite cur = first.next; cur != null; cur = cur.next) {
         this.sumBounds = GameEngine.unionRect(this.sumBounds, cur.getBounds());
      }

      System.arraycopy(this.sumBounds, 0, this.bounds, 0, 4);
      this.applyBounds(GameEngine.createRect(this.sumBounds[0], this.sumBounds[1], this.sumBounds[2], this.sumBounds[3]));
      // Child rectangles are relative to the group, so the group's position is added to place
      // bounds in the parent's coordinates.
      this.applyOffset(this.position[0], this.position[1]);
   }

   private void applyOffset(int x, int y) {
      if (this.baseBounds != null) {
         this.bounds[0] = this.baseBounds[0] + x;
         this.bounds[1] = this.baseBounds[1] + y;
      } else if (this.sumBounds != null) {
         this.bounds[0] = this.sumBounds[0] + x;
         this.bounds[1] = this.sumBounds[1] + y;
      }
   }

   public final void flush() {
      // Nested groups are flushed first; every child stays linked, only its animation is cleared.
      for(Sprite cursor = this.firstChild; cursor != null; cursor = cursor.next) {
         if (cursor instanceof Group) {
            ((Group)cursor).flush();
         }

         cursor.animation.clear();
      }

   }

   public final boolean draw(Graphics g, int x, int y) {
      // frameCounter is a byte and wraps around.
      ++this.frameCounter;
      this.update(GameEngine.instance.tick);
      // Children receive the parent offset plus the group's position as their origin.
      return this.paint(x + this.position[0], y + this.position[1], g);
   }
}
