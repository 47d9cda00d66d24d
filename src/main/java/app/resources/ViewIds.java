package app.resources;

/**
 * Holds three view resource ids; since they are assigned in a static block, they are not
 * compile-time constants.
 */
public abstract class ViewIds {
   public static final int idFirst;
   public static final int idSecond;
   public static final int idThird;

   static {
      idFirst = 2131361794;
      idSecond = 2131361834;
      idThird = 2131361846;
   }
}
