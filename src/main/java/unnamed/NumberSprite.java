/*
 * Draws an integer as a row of digit frames from one animation, optionally followed by a suffix
 * frame picked from the last digit. The digit count sets maxValue to a power of ten, which fixes
 * how many digits paint emits. The step between digits is the frame width plus extraSpacing.
 * getBounds reuses cachedBounds, refreshing only x and y, and recomputes the width only after the
 * cache is cleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberSprite extends Sprite {
   private int digitCount;
   /**
    * Ten to the digit count, e.g. 1000 for three digits; paint starts dividing at a tenth of it.
    */
   public int maxValue;
   public int value = 0;
   private int digitWidth;
   private int extraSpacing;
   public int[] cachedBounds;
   private int padding = 0;
   private Animation suffixAnimation;
   private Sprite suffixSprite;
   /**
    * Nonzero skips leading zeros and shifts later digits left; getBounds shrinks the width to the
    * real digit count only when this is exactly 1.
    */
   public int blankLeadingZeros = 0;
   public int displayMode = 2;

   public NumberSprite(int digits, Animation animation) {
      this(0, 0, digits, animation);
   }

   private NumberSprite(int x, int y, int digitCount, Animation animation) {
      super(0, 0);
      this.setAnimation(animation);
      // single stops Sprite.update from advancing frames, so the digit frame set in paint stays in
      // place.
      this.animation.single = true;
      this.maxValue = GameEngine.intPow(10, digitCount);
      this.digitCount = digitCount;
      this.value = 0;
      this.animation.initBounds();
      this.digitWidth = this.animation.getBounds()[2];
      // setAnimation ends in setExtraSpacing, which nulls the cache, so it is allocated again
      // here.
      if (this.cachedBounds == null) {
         this.cachedBounds = new int[4];
      }

      this.cachedBounds[2] = this.digitWidth * digitCount;
      this.cachedBounds[3] = this.animation.getBounds()[3];
      // With flag 1024 clear, a parent Group neither updates nor ticks this sprite.
      this.setFlag(1024, false);
   }

   public final void setAnimation(Animation animation) {
      super.setAnimation(animation);
      animation.initBounds();
      this.digitWidth = animation.getBounds()[2];
      // Called so cachedBounds exists before its width and height are written.
      this.getBounds();
      this.cachedBounds[2] = this.digitWidth * this.digitCount;
      this.cachedBounds[3] = animation.getBounds()[3];
      this.setExtraSpacing(this.extraSpacing);
   }

   public final void setExtraSpacing(int spacing) {
      // Clearing the cache makes the next getBounds recompute the width as digits times the step,
      // minus one spacing. Example: frame width 8, spacing 2 and four digits give 4*10-2=38.
      this.cachedBounds = null;
      this.extraSpacing = spacing;
      this.digitWidth = this.animation.getBounds()[2];
      this.digitWidth += spacing;
      Animation suffix;
      if ((suffix = this.suffixAnimation) != null) {
         this.suffixAnimation = suffix;
         this.suffixSprite = new Sprite(this.suffixAnimation);
         this.suffixSprite.setY(this.getBounds()[1]);
         // getBounds on the line above rebuilt the cache, so the suffix width can be added to it.
         this.cachedBounds[2] = this.digitWidth * this.digitCount + suffix.getBounds()[2];
      }

   }

   public final boolean paint(int x, int y, Graphics g) {
      int drawX = x;
      // Digits are peeled from the most significant down. Example: maxValue 1000 and value 42 give
      // 0, 4, 2; with blankLeadingZeros set, the 0 is skipped and 4 is drawn at x.
      int divisor = this.maxValue / 10;
      int rest = this.value;
      int digit = 0;

      Animation digits = this.animation;
      for(; divisor > 0; divisor /= 10) {
         digit = rest / divisor;
         rest -= digit * divisor;
         // The divisor != 1 test keeps a single 0 visible when value is 0.
         if (this.blankLeadingZeros != 0 && divisor != 1 && this.value < divisor * 10 && digit <= 0) {
            // leading zero stays blank
         } else {
            digits.setFrame(digit);
            digits.draw(g, drawX, y);
            drawX += this.digitWidth;
         }
      }

      if (this.suffixAnimation != null) {
         this.suffixSprite.setY(this.getBounds()[1]);
         // digit now holds the ones digit; 1, 2 and 3 select suffix frames 0 to 2, and every other
         // digit selects frame 3.
         switch(digit) {
         case 1:
            this.suffixAnimation.setFrame(0);
            break;
         case 2:
            this.suffixAnimation.setFrame(1);
            break;
         case 3:
            this.suffixAnimation.setFrame(2);
            break;
         default:
            this.suffixAnimation.setFrame(3);
         }

         // Centres the suffix vertically against the digit height.
         this.suffixAnimation.draw(g, drawX, y - (digits.getBounds()[3] - this.suffixAnimation.getBounds()[3]) / 2);
      }

      return true;
   }

   public final int[] getBounds() {
      int digits;
      int rest;
      // While cached, only x and y follow the position; changing value does not resize the box
      // until the cache is cleared.
      if (this.cachedBounds != null) {
         this.cachedBounds[0] = this.position[0] + this.animation.getBounds()[0];
         this.cachedBounds[1] = this.position[1] + this.animation.getBounds()[1];
         return this.cachedBounds;
      } else {
         this.cachedBounds = new int[4];
         this.cachedBounds[0] = this.position[0] + this.animation.getBounds()[0];
         this.cachedBounds[1] = this.position[1] + this.animation.getBounds()[1];
         digits = this.digitCount;
         if (this.blankLeadingZeros == 1) {
            digits = 1;

            // Example: value 305 counts 3 digits, so with step 10 and spacing 2 the width is
            // 3*10-2=28.
            for(rest = this.value; rest >= 10; ++digits) {
               rest /= 10;
            }
         }

         this.cachedBounds[2] = digits * this.digitWidth - this.extraSpacing;
         this.cachedBounds[3] = this.animation.getBounds()[3];
         return this.cachedBounds;
      }
   }
}
