/*
 * Loads drawables with the context's theme, sets them on ImageViews only when the resource
 * changes, and decodes Base64 text into bitmaps. setImageViewDrawable finds a view by id and
 * passes it to setImageIfChanged, which records the applied resource id in the view's tag.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class ImageUtils {
    public static final ImageUtils INSTANCE = new ImageUtils();

    private ImageUtils() {
    }

    // The view's tag holds the last drawable resource set, to skip redundant updates
    public static final void setImageIfChanged(ImageView imageView, int drawableRes, Context context) {
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        Intrinsics.checkNotNullParameter(context, "context");
        Object tag = imageView.getTag();
        Integer num = null;
        // Any tag that is not an Integer, null included, counts as no record, so the drawable is
        // set and the tag is overwritten.
        if (tag instanceof Integer) {
            num = (Integer) tag;
        }
        if (num == null || num.intValue() != drawableRes) {
            imageView.setImageDrawable(INSTANCE.getDrawable(drawableRes, context));
            imageView.setTag(Integer.valueOf(drawableRes));
        }
    }

    public final Drawable getDrawable(int drawableRes, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Passing the theme lets the themed attributes inside the drawable resolve.
        return ResourcesCompat.getDrawable(context.getResources(), drawableRes, context.getTheme());
    }

    public final Bitmap decodeBase64Image(String base64Image) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(base64Image, "base64Image");
        try {
            byte[] bytes = base64Image.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException and ends
            // in the catch, while bytes that are not an image make decodeByteArray return null.
            byte[] decoded = Base64.decode(bytes, 0);
            Intrinsics.checkNotNullExpressionValue(decoded, "decode(...)");
            bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception e) {
            Log.e("ImageUtils", "error decoding base64 encoded image: " + e);
            bitmap = null;
        }
        return bitmap;
    }

    public final void setImageViewDrawable(View view, int imageViewId, int drawableRes, Context context) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(context, "context");
        ImageView imageView = (ImageView) view.findViewById(imageViewId);
        // A missing id fails here with an exception instead of being skipped.
        Intrinsics.checkNotNull(imageView);
        setImageIfChanged(imageView, drawableRes, context);
    }
}
