/*
 * Seek bar that, after its normal drawing, paints one bitmap at each stored position and then
 * draws the thumb again on top. Positions use the same units as getMax and map linearly onto the
 * track width between the paddings. Markers are skipped when max is not positive, when the list is
 * null or empty, or when no bitmap is set. Each setter invalidates the view, so a change shows on
 * the next draw.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;

/**
 * A {@link android.widget.SeekBar} that draws a marker bitmap at the given positions on the track.
 */
public final class MarkerSeekBar extends AppCompatSeekBar {
  private Bitmap markerBitmap;
  private ArrayList<Integer> markerPositionsSeconds;

  public MarkerSeekBar(@NonNull final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);
  }

  // Redraws the thumb so it stays on top of the markers.
  private void drawThumb(@NonNull final Canvas canvas) {
    final Drawable thumb = getThumb();

    if (thumb != null) {
      final float tx = (float) (getPaddingLeft() - getThumbOffset());
      final float ty = (float) (getPaddingTop());
      final int saveCount = canvas.save();
      canvas.translate(tx, ty);
      try {
        getThumb().draw(canvas);
      } finally {
        canvas.restoreToCount(saveCount);
      }
    }
  }

  public boolean hasMarkerBitmap() {
    return markerBitmap != null;
  }

  @Override
  protected synchronized void onDraw(@NonNull Canvas canvas) {
    super.onDraw(canvas);

    if (
      getMax() > 0
      && markerPositionsSeconds != null
      && !markerPositionsSeconds.isEmpty()
      && markerBitmap != null
    ) {
      final float scaleX = (float)(getWidth() - getPaddingLeft() - getPaddingRight()) / (float)getMax();
      final float centerY = (float)getHeight() / 2f;
      final float top = centerY - ((float)markerBitmap.getHeight() / 2f);

      for (final int markerSecond : markerPositionsSeconds) {
        // Positions below 1, and positions at max or above, are not drawn.
        if (markerSecond >= 1 && markerSecond < getMax()) {
          // x is the bitmap's left edge. Example: a 1000 px view with 20 px padding on each side
          // and max 480 gives scaleX = 960 / 480 = 2, so second 120 draws at x = 20 + 240 = 260.
          final float x = (float)getPaddingLeft() + ((float)markerSecond * scaleX);
          canvas.drawBitmap(markerBitmap, x, top, null);
        }
      }

      drawThumb(canvas);
    }
  }

  public void setMarkerBitmap(@NonNull final Bitmap markerBitmap) {
    this.markerBitmap = markerBitmap;
    invalidate();
  }

  public void setMarkerPositionsSeconds(@Nullable final ArrayList<Integer> markerPositionsSeconds) {
    this.markerPositionsSeconds = markerPositionsSeconds;
    invalidate();
  }
}
