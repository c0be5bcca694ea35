/*
 * Callbacks a Sprite makes during update and tick, on timer expiry and on detachment.
 */
package unnamed;

public interface SpriteListener {
   boolean onUpdate(Sprite caller);

   boolean onTick(Sprite caller);

   boolean onCollide(Sprite caller, int type, int param);

   void onTimer(Sprite caller, int param);

   void onDetached(Sprite caller);
}
