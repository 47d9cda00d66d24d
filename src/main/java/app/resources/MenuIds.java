package app.resources;

/**
 * Holds one menu resource id, assigned in a static initializer.
 */
public abstract class MenuIds {
   public static final int resourceId;

   static {
      resourceId = 2131755010;
   }
}
