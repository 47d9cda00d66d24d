/*
 * Describes the outline of a rectangle: a corner treatment and a corner size for each of the four
 * corners, and an edge treatment for each side. Models are built through the nested Builder,
 * either from defaults, from a copy of an existing model, or from theme attributes, where a shape
 * style and an optional overlay style are layered and read into per-corner families and sizes. The
 * with and transform methods never change the receiver; they copy it into a Builder, change the
 * sizes and build a new model. isRoundRect reports whether the whole shape comes down to one
 * uniformly rounded rectangle for given bounds.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import app.resources.ResourceIds;

public class ShapeAppearanceModel {
   /**
    * A single shared relative size made from 0.5 in the static initializer.
    */
   public static final CornerSize HALF_CORNER_SIZE;
   /**
    * These package-private fields are set by the constructors from the Builder's object
    * references, not from copies.
    */
   CornerTreatment bottomLeftCorner;
   CornerSize bottomLeftCornerSize;
   CornerTreatment bottomRightCorner;
   CornerSize bottomRightCornerSize;
   EdgeTreatment bottomEdge;
   EdgeTreatment leftEdge;
   EdgeTreatment rightEdge;
   CornerTreatment topLeftCorner;
   CornerSize topLeftCornerSize;
   CornerTreatment topRightCorner;
   CornerSize topRightCornerSize;
   EdgeTreatment topEdge;

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Reads the given shape style, and the overlay style unless it is 0, with zero-pixel corners as
    * the fallback size.
    */
   public static Builder builderFromStyle(Context context, int shapeAppearanceRes, int overlayRes) {
      return builderFromStyleWithDefault(context, shapeAppearanceRes, overlayRes, 0);
   }

   private static Builder builderFromStyleWithDefault(Context context, int shapeAppearanceRes, int overlayRes, int defaultCornerSize) {
      return builderFromStyleRes(context, shapeAppearanceRes, overlayRes, new AbsoluteCornerSize(defaultCornerSize));
   }

   /**
    * Wraps the context in the shape style and then, if given, in the overlay, so the overlay's
    * values win where both styles set an attribute. A general corner family and size are read
    * first, and each corner's own attribute falls back to them. For example, a general size of 8dp
    * with only a top-left size of 50% gives 50% at the top left and 8dp at the other three
    * corners.
    */
   private static Builder builderFromStyleRes(Context context, int shapeAppearanceRes, int overlayRes, CornerSize defaultCornerSize) {
      context = new ContextThemeWrapper(context, shapeAppearanceRes);
      if (overlayRes != 0) {
         context = new ContextThemeWrapper(context, overlayRes);
      }

      TypedArray array = context.obtainStyledAttributes(ResourceIds.ATTRS_116);

      try {
         // The family defaults to 0 when the style sets none; TreatmentFactory.forCornerFamily
         // turns the number into a treatment.
         int cornerFamily = array.getInt(ResourceIds.ATTRS_116_INDEX_0, 0);
         int topLeftFamily = array.getInt(ResourceIds.ATTRS_116_INDEX_3, cornerFamily);
         int topRightFamily = array.getInt(ResourceIds.ATTRS_116_INDEX_4, cornerFamily);
         int bottomRightFamily = array.getInt(ResourceIds.ATTRS_116_INDEX_2, cornerFamily);
         int bottomLeftFamily = array.getInt(ResourceIds.ATTRS_116_INDEX_1, cornerFamily);
         CornerSize cornerSize = readCornerSize(array, ResourceIds.ATTRS_116_INDEX_5, defaultCornerSize);
         CornerSize topLeftSize = readCornerSize(array, ResourceIds.ATTRS_116_INDEX_8, cornerSize);
         CornerSize topRightSize = readCornerSize(array, ResourceIds.ATTRS_116_INDEX_9, cornerSize);
         CornerSize bottomRightSize = readCornerSize(array, ResourceIds.ATTRS_116_INDEX_7, cornerSize);
         CornerSize bottomLeftSize = readCornerSize(array, ResourceIds.ATTRS_116_INDEX_6, cornerSize);
         // The edges are never read from the style, so they keep the fresh Builder's factory
         // defaults.
         return (new Builder()).setTopLeftCorner(topLeftFamily, topLeftSize).setTopRightCorner(topRightFamily, topRightSize).setBottomRightCorner(bottomRightFamily, bottomRightSize).setBottomLeftCorner(bottomLeftFamily, bottomLeftSize);
      } finally {
         // Recycled in finally, so the TypedArray is released even if reading throws.
         array.recycle();
      }
   }

   public static Builder builderFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
   }

   public static Builder builderFromAttributesWithDefault(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultCornerSize) {
      return builderFromAttributesRes(context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
   }

   /**
    * Reads only the two style references from the view's attributes, each defaulting to 0 when
    * absent, and then delegates to builderFromStyleRes.
    */
   public static Builder builderFromAttributesRes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, CornerSize defaultCornerSize) {
      int shapeAppearanceRes;
      TypedArray array;
      array = context.obtainStyledAttributes(attrs, ResourceIds.ATTRS_84, defStyleAttr, defStyleRes);
      shapeAppearanceRes = array.getResourceId(ResourceIds.ATTRS_84_INDEX_0, 0);
      int overlayRes = array.getResourceId(ResourceIds.ATTRS_84_INDEX_1, 0);
      // Recycled before delegating, since only the two ids are needed from it.
      array.recycle();
      return builderFromStyleRes(context, shapeAppearanceRes, overlayRes, defaultCornerSize);
   }

   /**
    * A dimension becomes an absolute size in whole pixels for the current display, so 8dp at
    * density 2 gives 16 px. A fraction is read with a base and a parent base of 1, so both 50% and
    * 50%p give 0.5. An absent value or any other type yields defaultValue.
    */
   private static CornerSize readCornerSize(TypedArray array, int index, CornerSize defaultValue) {
      TypedValue value = array.peekValue(index);
      if (value != null) {
         int type = value.type;
         // TypedValue.TYPE_DIMENSION
         if (type == 5) {
            return new AbsoluteCornerSize((float)TypedValue.complexToDimensionPixelSize(value.data, array.getResources().getDisplayMetrics()));
         }

         // TypedValue.TYPE_FRACTION
         if (type == 6) {
            return new RelativeCornerSize(value.getFraction(1.0F, 1.0F));
         }
      }

      return defaultValue;
   }

   public EdgeTreatment getBottomEdge() {
      return this.bottomEdge;
   }

   public CornerTreatment getBottomLeftCorner() {
      return this.bottomLeftCorner;
   }

   public CornerSize getBottomLeftCornerSize() {
      return this.bottomLeftCornerSize;
   }

   public CornerTreatment getBottomRightCorner() {
      return this.bottomRightCorner;
   }

   public CornerSize getBottomRightCornerSize() {
      return this.bottomRightCornerSize;
   }

   public EdgeTreatment getLeftEdge() {
      return this.leftEdge;
   }

   public EdgeTreatment getRightEdge() {
      return this.rightEdge;
   }

   public EdgeTreatment getTopEdge() {
      return this.topEdge;
   }

   public CornerTreatment getTopLeftCorner() {
      return this.topLeftCorner;
   }

   public CornerSize getTopLeftCornerSize() {
      return this.topLeftCornerSize;
   }

   public CornerTreatment getTopRightCorner() {
      return this.topRightCorner;
   }

   public CornerSize getTopRightCornerSize() {
      return this.topRightCornerSize;
   }

   /**
    * Edges count only if their class is exactly EdgeTreatment; subclasses fail the test. The four
    * sizes are resolved against bounds and compared with float equality, so 8, 8, 8 and 8.0001
    * give false. Every corner must also be a RoundedCornerTreatment.
    */
   public boolean isRoundRect(RectF bounds) {
      boolean result = false;
      boolean defaultEdges;
      if (this.leftEdge.getClass().equals(EdgeTreatment.class) && this.rightEdge.getClass().equals(EdgeTreatment.class) && this.topEdge.getClass().equals(EdgeTreatment.class) && this.bottomEdge.getClass().equals(EdgeTreatment.class)) {
         defaultEdges = true;
      } else {
         defaultEdges = false;
      }

      float topLeftSize = this.topLeftCornerSize.getCornerSize(bounds);
      boolean uniformSizes;
      if (this.topRightCornerSize.getCornerSize(bounds) == topLeftSize && this.bottomLeftCornerSize.getCornerSize(bounds) == topLeftSize && this.bottomRightCornerSize.getCornerSize(bounds) == topLeftSize) {
         uniformSizes = true;
      } else {
         uniformSizes = false;
      }

      boolean roundedCorners;
      if (this.topRightCorner instanceof RoundedCornerTreatment && this.topLeftCorner instanceof RoundedCornerTreatment && this.bottomRightCorner instanceof RoundedCornerTreatment && this.bottomLeftCorner instanceof RoundedCornerTreatment) {
         roundedCorners = true;
      } else {
         roundedCorners = false;
      }

      // result is never changed from false, so roundRect becomes true only when all three
      // conditions hold.
      boolean roundRect = result;
      if (defaultEdges) {
         roundRect = result;
         if (uniformSizes) {
            roundRect = result;
            if (roundedCorners) {
               roundRect = true;
            }
         }
      }

      return roundRect;
   }

   /**
    * The new Builder copies the references of all twelve parts, so a model built from it shares
    * treatment and size objects with this one.
    */
   public Builder toBuilder() {
      return new Builder(this);
   }

   /**
    * Gives every corner the same absolute size and keeps the treatments and edges.
    */
   public ShapeAppearanceModel withUniformCornerSize(float cornerSize) {
      return this.toBuilder().setAllCornerSizes(cornerSize).build();
   }

   public ShapeAppearanceModel withCornerSizes(CornerSize cornerSize) {
      return this.toBuilder().setAllCornerSizes(cornerSize).build();
   }

   /**
    * Applies operator to each corner size separately, in the order top-left, top-right,
    * bottom-left, bottom-right, and builds a new model from the results.
    */
   public ShapeAppearanceModel transformCornerSizes(ShapeAppearanceModel.CornerSizeOperator operator) {
      return this.toBuilder().setTopLeftCornerSize(operator.apply(this.getTopLeftCornerSize())).setTopRightCornerSize(operator.apply(this.getTopRightCornerSize())).setBottomLeftCornerSize(operator.apply(this.getBottomLeftCornerSize())).setBottomRightCornerSize(operator.apply(this.getBottomRightCornerSize())).build();
   }

   private ShapeAppearanceModel(Builder builder) {
      this.topLeftCorner = builder.topLeftCorner;
      this.topRightCorner = builder.topRightCorner;
      this.bottomRightCorner = builder.bottomRightCorner;
      this.bottomLeftCorner = builder.bottomLeftCorner;
      this.topLeftCornerSize = builder.topLeftCornerSize;
      this.topRightCornerSize = builder.topRightCornerSize;
      this.bottomRightCornerSize = builder.bottomRightCornerSize;
      this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
      this.topEdge = builder.topEdge;
      this.rightEdge = builder.rightEdge;
      this.bottomEdge = builder.bottomEdge;
      this.leftEdge = builder.leftEdge;
   }

   /**
    * Produces the same defaults as a fresh Builder: the factory's default treatments and absolute
    * sizes of 0.
    */
   public ShapeAppearanceModel() {
      this.topLeftCorner = TreatmentFactory.createCornerTreatment();
      this.topRightCorner = TreatmentFactory.createCornerTreatment();
      this.bottomRightCorner = TreatmentFactory.createCornerTreatment();
      this.bottomLeftCorner = TreatmentFactory.createCornerTreatment();
      this.topLeftCornerSize = new AbsoluteCornerSize(0.0F);
      this.topRightCornerSize = new AbsoluteCornerSize(0.0F);
      this.bottomRightCornerSize = new AbsoluteCornerSize(0.0F);
      this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0F);
      this.topEdge = TreatmentFactory.createEdgeTreatment();
      this.rightEdge = TreatmentFactory.createEdgeTreatment();
      this.bottomEdge = TreatmentFactory.createEdgeTreatment();
      this.leftEdge = TreatmentFactory.createEdgeTreatment();
   }

   static {
      HALF_CORNER_SIZE = new RelativeCornerSize(0.5F);
   }

   public interface CornerSizeOperator {
      CornerSize apply(CornerSize cornerSize);
   }

   /**
    * A mutable builder. Each setter returns this for chaining, and build can be called repeatedly,
    * each call making a new model from the current values.
    */
   public static final class Builder {
      private CornerTreatment bottomLeftCorner;
      private CornerSize bottomLeftCornerSize;
      private CornerTreatment bottomRightCorner;
      private CornerSize bottomRightCornerSize;
      private EdgeTreatment bottomEdge;
      private EdgeTreatment leftEdge;
      private EdgeTreatment rightEdge;
      private CornerTreatment topLeftCorner;
      private CornerSize topLeftCornerSize;
      private CornerTreatment topRightCorner;
      private CornerSize topRightCornerSize;
      private EdgeTreatment topEdge;

      public Builder() {
         this.topLeftCorner = TreatmentFactory.createCornerTreatment();
         this.topRightCorner = TreatmentFactory.createCornerTreatment();
         this.bottomRightCorner = TreatmentFactory.createCornerTreatment();
         this.bottomLeftCorner = TreatmentFactory.createCornerTreatment();
         this.topLeftCornerSize = new AbsoluteCornerSize(0.0F);
         this.topRightCornerSize = new AbsoluteCornerSize(0.0F);
         this.bottomRightCornerSize = new AbsoluteCornerSize(0.0F);
         this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0F);
         this.topEdge = TreatmentFactory.createEdgeTreatment();
         this.rightEdge = TreatmentFactory.createEdgeTreatment();
         this.bottomEdge = TreatmentFactory.createEdgeTreatment();
         this.leftEdge = TreatmentFactory.createEdgeTreatment();
      }

      // Returns -1 when the treatment carries no size of its own.
      private static float cornerSizeValue(CornerTreatment treatment) {
         // A null treatment also yields -1, since instanceof is false for null.
         if (treatment instanceof RoundedCornerTreatment) {
            return ((RoundedCornerTreatment)treatment).size;
         } else {
            return treatment instanceof CutCornerTreatment ? ((CutCornerTreatment)treatment).size : -1.0F;
         }
      }

      public ShapeAppearanceModel.Builder setTopLeftCornerSize(float cornerSize) {
         this.topLeftCornerSize = new AbsoluteCornerSize(cornerSize);
         return this;
      }

      public ShapeAppearanceModel.Builder setTopLeftCornerSize(CornerSize cornerSize) {
         this.topLeftCornerSize = cornerSize;
         return this;
      }

      /**
       * The treatment is set first and the size second, so the explicit cornerSize always replaces
       * any size the treatment carries.
       */
      public ShapeAppearanceModel.Builder setTopRightCorner(int cornerFamily, CornerSize cornerSize) {
         return this.setTopRightCorner(TreatmentFactory.forCornerFamily(cornerFamily)).setTopRightCornerSize(cornerSize);
      }

      /**
       * When the treatment carries its own size, that size replaces the current one. A carried
       * size of exactly -1 looks the same as no size, and the current size is kept.
       */
      public ShapeAppearanceModel.Builder setTopRightCorner(CornerTreatment treatment) {
         this.topRightCorner = treatment;
         float size = cornerSizeValue(treatment);
         if (size != -1.0F) {
            this.setTopRightCornerSize(size);
         }

         return this;
      }

      public ShapeAppearanceModel.Builder setTopRightCornerSize(float cornerSize) {
         this.topRightCornerSize = new AbsoluteCornerSize(cornerSize);
         return this;
      }

      public ShapeAppearanceModel.Builder setTopRightCornerSize(CornerSize cornerSize) {
         this.topRightCornerSize = cornerSize;
         return this;
      }

      public ShapeAppearanceModel build() {
         return new ShapeAppearanceModel(this);
      }

      /**
       * Each corner gets its own AbsoluteCornerSize object holding the same value.
       */
      public ShapeAppearanceModel.Builder setAllCornerSizes(float cornerSize) {
         return this.setTopLeftCornerSize(cornerSize).setTopRightCornerSize(cornerSize).setBottomRightCornerSize(cornerSize).setBottomLeftCornerSize(cornerSize);
      }

      /**
       * All four corners share this one CornerSize instance.
       */
      public ShapeAppearanceModel.Builder setAllCornerSizes(CornerSize cornerSize) {
         return this.setTopLeftCornerSize(cornerSize).setTopRightCornerSize(cornerSize).setBottomRightCornerSize(cornerSize).setBottomLeftCornerSize(cornerSize);
      }

      public ShapeAppearanceModel.Builder setBottomLeftCorner(int cornerFamily, CornerSize cornerSize) {
         return this.setBottomLeftCorner(TreatmentFactory.forCornerFamily(cornerFamily)).setBottomLeftCornerSize(cornerSize);
      }

      public ShapeAppearanceModel.Builder setBottomLeftCorner(CornerTreatment treatment) {
         this.bottomLeftCorner = treatment;
         float size = cornerSizeValue(treatment);
         if (size != -1.0F) {
            this.setBottomLeftCornerSize(size);
         }

         return this;
      }

      public ShapeAppearanceModel.Builder setBottomLeftCornerSize(float cornerSize) {
         this.bottomLeftCornerSize = new AbsoluteCornerSize(cornerSize);
         return this;
      }

      public ShapeAppearanceModel.Builder setBottomLeftCornerSize(CornerSize cornerSize) {
         this.bottomLeftCornerSize = cornerSize;
         return this;
      }

      public ShapeAppearanceModel.Builder setBottomRightCorner(int cornerFamily, CornerSize cornerSize) {
         return this.setBottomRightCorner(TreatmentFactory.forCornerFamily(cornerFamily)).setBottomRightCornerSize(cornerSize);
      }

      public ShapeAppearanceModel.Builder setBottomRightCorner(CornerTreatment treatment) {
         this.bottomRightCorner = treatment;
         float size = cornerSizeValue(treatment);
         if (size != -1.0F) {
            this.setBottomRightCornerSize(size);
         }

         return this;
      }

      public ShapeAppearanceModel.Builder setBottomRightCornerSize(float cornerSize) {
         this.bottomRightCornerSize = new AbsoluteCornerSize(cornerSize);
         return this;
      }

      public ShapeAppearanceModel.Builder setBottomRightCornerSize(CornerSize cornerSize) {
         this.bottomRightCornerSize = cornerSize;
         return this;
      }

      public ShapeAppearanceModel.Builder setTopLeftCorner(int cornerFamily, CornerSize cornerSize) {
         return this.setTopLeftCorner(TreatmentFactory.forCornerFamily(cornerFamily)).setTopLeftCornerSize(cornerSize);
      }

      public ShapeAppearanceModel.Builder setTopLeftCorner(CornerTreatment treatment) {
         this.topLeftCorner = treatment;
         float size = cornerSizeValue(treatment);
         if (size != -1.0F) {
            this.setTopLeftCornerSize(size);
         }

         return this;
      }

      /**
       * Starts from every part of model, so each setter changes only what it touches.
       */
      public Builder(ShapeAppearanceModel model) {
         this.topLeftCorner = model.topLeftCorner;
         this.topRightCorner = model.topRightCorner;
         this.bottomRightCorner = model.bottomRightCorner;
         this.bottomLeftCorner = model.bottomLeftCorner;
         this.topLeftCornerSize = model.topLeftCornerSize;
         this.topRightCornerSize = model.topRightCornerSize;
         this.bottomRightCornerSize = model.bottomRightCornerSize;
         this.bottomLeftCornerSize = model.bottomLeftCornerSize;
         this.topEdge = model.topEdge;
         this.rightEdge = model.rightEdge;
         this.bottomEdge = model.bottomEdge;
         this.leftEdge = model.leftEdge;
      }
   }
}
