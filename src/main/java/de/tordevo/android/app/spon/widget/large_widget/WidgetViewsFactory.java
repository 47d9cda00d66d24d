/*
 * Supplies the rows of a home-screen collection widget, taking the feed item list and image mode
 * from the LargeWidgetController singleton. Each row is built as RemoteViews, either with an image
 * (large or small layout) or as text only. Images are downloaded in background ImageLoadTasks and
 * kept in memory in bitmapCache. They are also written as JPEG files into a mmwidget folder under
 * the app's external files directory, so rows can refer to them by Uri. After a successful
 * download a short timer asks the controller to update the widgets. onDataSetChanged swaps in the
 * new items, drops images no longer referenced and empties the row cache, while text-only mode and
 * onDestroy wipe the image folder and the image caches.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util.FeatureToggle;
import app.util.ScreenUtils;

import java.util.concurrent.ConcurrentHashMap;

import app.widget.BackgroundStyle;
import app.widget.FeedItem;
import app.widget.WidgetThemes;

import app.widget2.ImageSize;
import app.widget2.LargeWidgetController;

import app.session.PushPreferences;

import app.util2.AppInfo;
import app.util2.DarkModeDetector;
import app.util2.ImageLoader;

import app.navigation.UrlBuilder;
import app.navigation.UrlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The image maps are also written by ImageLoadTask on a background worker thread, which is why all
 * caches here are concurrent maps.
 */
class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "b";
    private final Context context;
    private final int appWidgetId;
    /**
     * Replaced as a whole in onDataSetChanged and only cleared in place by onDestroy; getCount and
     * buildRemoteViews index into it.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Built rows keyed by position; emptied whenever the item list changes so rows are rebuilt
     * with current text and images.
     */
    private final ConcurrentHashMap<Integer, RemoteViews> viewCache = new ConcurrentHashMap<Integer, RemoteViews>(30);
    /**
     * Image url to the downloaded bitmap and the Uri of its file copy; the Uri is null when the
     * file could not be written.
     */
    private final ConcurrentHashMap<String, Pair<Bitmap, Uri>> bitmapCache = new ConcurrentHashMap<String, Pair<Bitmap, Uri>>(30);
    /**
     * Holds the number of download attempts made per image url, not a Uri; it survives between
     * tasks, so once a url's count reaches 4, later tasks give up without downloading until the
     * entry is removed.
     */
    private final ConcurrentHashMap<String, Integer> uriCache = new ConcurrentHashMap<String, Integer>(30);
    /**
     * True while an ImageLoadTask is downloading that url; set back to false when the task stores
     * a result or gives up.
     */
    private final ConcurrentHashMap<String, Boolean> loadingFlags = new ConcurrentHashMap<String, Boolean>(30);
    /**
     * Starts true, so the first onCreate skips clearing the image folder; both onDataSetChanged
     * and buildRemoteViews update it from the controller's image size.
     */
    private boolean textOnly = true;
    private ImageSize displayMode;
    /**
     * Pending one-shot timer that triggers a widget update after an image load; only touched
     * inside the synchronized methods.
     */
    private Timer reloadTimer;

    /**
     * Instantiates a new WidgetViewsFactory
     */
    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public int getCount() {
        Log.d(TAG, "count: " + items.size());
        return items.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "getting view at position " + position);
        return buildRemoteViews(position);
    }

    @Override
    public int getViewTypeCount() {
        // The host needs at least as many view types as distinct layouts returned by getViewAt;
        // buildRemoteViews uses three layouts.
        return ImageSize.getLookup().size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // In onCreate() you setup any connections / cursors to your data source. Heavy lifting,
        // for example downloading or creating content etc, should be deferred to onDataSetChanged()
        if (!textOnly) clearImageDirectory();

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
        // on the collection view corresponding to this factory. You can do heaving lifting in
        // here, synchronously. For example, if you need to process an image, fetch something
        // from the network, etc., it is ok to do it here, synchronously. The widget will remain
        // in its current state while work is being done here, so you don't need to worry about
        // locking up the widget.
        Log.d(TAG, "onDataSetChanged");

        // The mode is read before the caches are touched, so the branch below matches the current
        // setting.
        LargeWidgetController controller = LargeWidgetController.getInstance(context);
        displayMode = controller.getImageSize();
        textOnly = displayMode == ImageSize.NONE;

        // new items
        List<FeedItem> newItems = controller.getItemsCopy();

        // Text-only rows need no images, so every file and image cache entry is discarded; attempt
        // counts are forgotten too, so images are tried again after switching back.
        if (textOnly) {
            Log.d(TAG, "text only - clearing all images");

            clearImageDirectory();

            bitmapCache.clear();
            uriCache.clear();
            loadingFlags.clear();
        } else {

            // Iterates over a snapshot of the keys because entries are removed inside the loop and
            // background tasks may add entries meanwhile.
            for (String oldUrl : new HashSet<String>(bitmapCache.keySet())) { // to allow for concurrent modification
                boolean ok = false;

                for (FeedItem newItem : newItems) {
                    // Matching ignores case: a cached key ending in 'A.JPG' is kept for a new item
                    // whose url ends in 'a.jpg' and is otherwise identical.
                    if (oldUrl.equalsIgnoreCase(newItem.getBestImageUrl())) {
                        ok = true;
                        break;
                    }
                }

                if (!ok) {
                    Pair<Bitmap, Uri> oldPair = bitmapCache.get(oldUrl);

                    Bitmap oldBitmap = oldPair != null ? oldPair.first : null;
                    if (oldBitmap != null) {
                        // Recycling frees the pixel memory; the row cache is emptied below, so
                        // rows that held this bitmap get rebuilt.
                        oldBitmap.recycle();
                    }
                    Uri oldUri = oldPair != null ? oldPair.second : null;
                    if (oldUri != null) {
                        deleteImageFile(oldUri);
                    }

                    // The attempt count goes with the image, so the url starts fresh if it
                    // reappears later.
                    bitmapCache.remove(oldUrl);
                    uriCache.remove(oldUrl);

                    Log.d(TAG, "removed and recycled " + oldUrl);
                }
            }
        }

        viewCache.clear(); // images have been removed

        // The new list is assigned only after the caches have been pruned.
        items = newItems;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Cleared in place, so getCount reports 0 from here on.
        items.clear();

        // Image caches and the folder are cleared only when the last known mode used images.
        if (!textOnly) {
            bitmapCache.clear();
            uriCache.clear();
            loadingFlags.clear();

            clearImageDirectory();
        }

        viewCache.clear();

        // In onDestroy() you should tear down anything that was setup for your data source,
        // eg. cursors, connections, etc.
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot in the list, not the item that moves
        // through it.
        return position;
    }

    /**
     * Synchronized like scheduleReload, so cancelling and replacing the timer happen under the
     * same lock.
     */
    private synchronized void cancelTimer() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
    }

    /**
     * Deletes each entry directly inside the image folder, including the .nomedia marker;
     * listFiles returns null when the folder does not exist, which counts as nothing to delete,
     * and failed deletions are only logged.
     */
    private void clearImageDirectory() {
        if (isStorageMounted()) {
            final File imageDir = new File(getImageDirectory());
            File[] children = imageDir.listFiles();

            if (children != null) {
                for (File child : children) {
                    if (!child.delete()) {
                        Log.d(TAG, "Failed to delete " + child);
                    }
                }
            }
        } else {
            Log.d(TAG, "External storage isn't mounted");
        }
    }

    /**
     * The file path is the image folder path followed by the Uri's path; a Uri with an empty path
     * is ignored, so the folder itself is not targeted.
     */
    private void deleteImageFile(Uri uri) {
        if (uri != null && uri.getPath().length() > 0) {
            if (isStorageMounted()) {
                final File imageFile = new File(getImageDirectory() + uri.getPath());
                if (imageFile.exists() && !imageFile.delete()) {
                    Log.d(TAG, "Failed to delete " + imageFile);
                }
            } else {
                Log.d(TAG, "External storage isn't mounted");
            }
        }
    }

    /**
     * A case-sensitive suffix test: 'x.gif' is skipped, but 'x.GIF' is still loaded.
     */
    private boolean isSupportedImageUrl(String imageUrl) {
        // gif images are not loaded into the cache
        return !imageUrl.endsWith("gif");
    }

    /**
     * Starts at most one task per call, and none when the url is empty, already has a bitmap, or
     * is flagged as loading; the task repeats these checks once it runs.
     */
    private void loadImageIfNeeded(String imageUrl, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Pair<Bitmap, Uri> bitmapUri = bitmapCache.get(imageUrl);

            if (bitmapUri == null || bitmapUri.first == null) {
                if (!Boolean.TRUE.equals(loadingFlags.get(imageUrl))) {
                    new ImageLoadTask(this, imageUrl, callback).execute();
                }
            }
        }
    }

    /**
     * Resolved through the application instance; getExternalFilesDir can return null when storage
     * is unavailable, so callers check isStorageMounted first.
     */
    public static String getImageDirectory() {
        return MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/mmwidget";
    }

    /**
     * The configured size is stored as a string in sp and defaults to 14.
     */
    private float getTextSize() {
        String fontSizeString = PushPreferences.getWidgetConfigStringWithDefault("widget_config_textsize", "14");
        float result = Float.parseFloat(fontSizeString);

        return result;
    }

    /**
     * Dark artwork is used for the shaded style in every case and for the classic style only while
     * system dark mode is on; SMALL mode gets the small placeholder, every other mode the big one.
     */
    private int getPlaceholderResource(BackgroundStyle backgroundStyle) {
        boolean dark = (DarkModeDetector.isDarkModeActive(MainApplication.getInstance()) && backgroundStyle == BackgroundStyle.CLASSIC) || backgroundStyle == BackgroundStyle.SHADED;

         if (displayMode == ImageSize.SMALL) {
             return dark ? R.drawable.placeholder_small_dm : R.drawable.placeholder_small;
         }

        return dark ? R.drawable.placeholder_big_dm : R.drawable.placeholder_big;
    }

    /**
     * Label and detail lines are two sp smaller than the headline, e.g. the default 14 gives 12.
     */
    private float getSmallTextSize() {
        return getTextSize() - 2;
    }

    /**
     * A position past the end of items, for example after the list shrank, lands in the
     * IndexOutOfBoundsException handler and gets a loading text row instead.
     */
    private RemoteViews buildRemoteViews(Integer position) {
        try {
            // We construct a remote views item based on our widget item xml file, and set the
            // text based on the position.
            Log.d(TAG, "getRemoteViews: feed items: " + items.size() + " - position: " + position);

            LargeWidgetController controller = LargeWidgetController.getInstance(context);

            // A cached row is reused only when position is below the cache's entry count;
            // otherwise the row is built anew.
            RemoteViews rv = position < viewCache.size() ? viewCache.get(position) : null;

            // The mode is read again for every row, so a setting change takes effect before the
            // next onDataSetChanged.
            displayMode = controller.getImageSize();
            textOnly = displayMode == ImageSize.NONE;

            if (rv == null) {
                // Image rows also need mounted storage; without it the text layout is used even in
                // an image mode.
                if (!textOnly && isStorageMounted()) {
                    Log.d(TAG, "Creating image view for item " + position);

                    // item with image
                    rv = new RemoteViews(context.getPackageName(), displayMode == ImageSize.LARGE ? R.layout.widgetlargeitem : R.layout.widgetsmallitem);
                    rv.setTextViewText(R.id.itemTextSmall, items.get(position).getDisplayLabel());
                    rv.setTextViewText(R.id.itemTextLarge, items.get(position).getHeadline());
                    rv.setTextViewText(R.id.itemTextDetail, items.get(position).buildSubtitle());
                    // Same dark rule as getPlaceholderResource; each badge below has a light view
                    // and a dark view, and at most one of the pair is visible.
                    boolean dark = (DarkModeDetector.isDarkModeActive(MainApplication.getInstance()) && controller.getBackgroundStyle() == BackgroundStyle.CLASSIC) || controller.getBackgroundStyle() == BackgroundStyle.SHADED;

                    // locked
                    boolean locked = items.get(position).isLocked();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemLocked, View.GONE);
                        rv.setViewVisibility(R.id.itemLockedDm, locked ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemLocked, locked ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemLockedDm, View.GONE);
                    }
                    
                    // video
                    boolean showVideo = items.get(position).isVideo();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemVideo, View.GONE);
                        rv.setViewVisibility(R.id.itemVideoDm, showVideo ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemVideo, showVideo ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemVideoDm, View.GONE);
                    }

                    // audio
                    boolean showAudio = items.get(position).isAudio();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemAudio, View.GONE);
                        rv.setViewVisibility(R.id.itemAudioDm, showAudio ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemAudio, showAudio ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemAudioDm, View.GONE);
                    }

                    // gallery
                    boolean showGallery = items.get(position).isGallery();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemGalleryIcon, View.GONE);
                        rv.setViewVisibility(R.id.itemGalleryIconDm, showGallery ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemGalleryIcon, showGallery ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemGalleryIconDm, View.GONE);
                    }

                    float fontSizeSmall = getSmallTextSize();
                    float fontSizeBig = getTextSize();

                    rv.setTextViewTextSize(R.id.itemTextSmall, TypedValue.COMPLEX_UNIT_SP, fontSizeSmall);
                    rv.setTextViewTextSize(R.id.itemTextLarge, TypedValue.COMPLEX_UNIT_SP, fontSizeBig);
                    rv.setTextViewTextSize(R.id.itemTextDetail, TypedValue.COMPLEX_UNIT_SP, fontSizeSmall);

                    // apply theme
                    WidgetThemes.applyTheme(rv, controller.getBackgroundStyle(), displayMode);

                    // sara_ref parameter for click on complete item
                    String link = items.get(position).getSummary();
                    // The tracking parameter is appended to the item's link; the host merges the
                    // resulting fill-in intent into the widget's pending intent template when the
                    // row is tapped.
                    UrlBuilder builder = new UrlBuilder(link);
                    builder.addQueryParameters(new String[]{"sara_ref=re-in-app-wi"});
                    Intent fillInIntent = UrlHelper.createFillInIntent(builder, context);
                    rv.setOnClickFillInIntent(R.id.item, fillInIntent);

                    // Load image, if any.
                    String url = items.get(position).getBestImageUrl();

                    // Padding in dp around the image for the boxed look, converted to pixels
                    // below.
                    final int DP = 3;

                    // The host calls setClipToOutline by name on the image view, so it is only
                    // requested where AppInfo reports support.
                    if (AppInfo.isClipToOutlineSupported()) {
                        rv.setBoolean(R.id.itemImage, "setClipToOutline", true);
                    }

                    // Boxed images apply only to the classic style; LARGE rows then show the
                    // rounded bottom piece, otherwise one of the two plain bottom pieces is picked
                    // by clip-to-outline support.
                    if (AppInfo.showsBoxedImages() && controller.getBackgroundStyle() == BackgroundStyle.CLASSIC) {
                        rv.setViewVisibility(R.id.boxLayer, View.VISIBLE);

                        int dp = ScreenUtils.dpToPx(DP, context);
                        rv.setViewPadding(R.id.itemImage, dp, dp, dp, dp);

                        if (displayMode == ImageSize.LARGE) {
                            rv.setViewVisibility(R.id.boxBottomRounded, View.VISIBLE);
                            rv.setViewVisibility(R.id.boxBottom, View.GONE);
                            rv.setViewVisibility(R.id.boxBottomApi30, View.GONE);;
                        }
                    } else {
                        rv.setViewVisibility(R.id.boxLayer, View.GONE);
                        rv.setViewPadding(R.id.itemImage, 0, 0, 0, 0);

                        if (displayMode == ImageSize.LARGE) {
                            if (AppInfo.isClipToOutlineSupported()) {
                                rv.setViewVisibility(R.id.boxBottomApi30, View.VISIBLE);
                                rv.setViewVisibility(R.id.boxBottom, View.GONE);;
                            } else {
                                rv.setViewVisibility(R.id.boxBottom, View.VISIBLE);
                                rv.setViewVisibility(R.id.boxBottomApi30, View.GONE);;
                            }

                            rv.setViewVisibility(R.id.boxBottomRounded, View.GONE);
                        }
                    }

                    // Empty and GIF urls get the placeholder and no download.
                    if (url != null && !url.isEmpty() && isSupportedImageUrl(url)) {
                        Pair<Bitmap, Uri> bitmapUri = bitmapCache.get(url);

                        // No entry means no finished download yet; the placeholder is shown now,
                        // and a successful load calls scheduleReload to trigger a widget update.
                        if (bitmapUri == null) { // first time
                            loadImageIfNeeded(url, new ImageLoadCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    // trigger reload
                                    if (bitmap != null && context != null) {
                                        scheduleReload();
                                    }
                                }

                                // Failures leave the placeholder in place; retries happen inside
                                // the task itself.
                                @Override
                                public void onLoadFailed() {

                                }
                            });

                            rv.setImageViewResource(R.id.itemImage, getPlaceholderResource(controller.getBackgroundStyle()));
                        } else {
                            Log.d(TAG, "Image found in cache for item " + position);

                            if (bitmapUri != null) {
                                Bitmap b = bitmapUri.first;
                                Uri u = bitmapUri.second;

                                // A cached bitmap without a file gets one written now, named after
                                // the url with every non-word character replaced by '_', e.g.
                                // 'a/b.jpg' becomes 'a_b_jpg'.
                                if (u == null && b != null && isStorageMounted()) {
                                    // derive the file name from the url
                                    String imageFileName = url.replaceAll("\\W", "_");
                                    u = writeBitmapFile(b, imageFileName);

                                    bitmapCache.put(url, new Pair<Bitmap, Uri>(b, u));
                                }

                                // The file Uri is preferred only while the file still exists on
                                // disk; otherwise the in-memory bitmap is sent, and if neither is
                                // available the image view keeps what the layout sets.
                                if (u != null && u.getPath().length() > 0 && isStorageMounted() && new File(getImageDirectory() + u.getPath()).exists()) {
                                    Log.d(TAG, "Setting uri image for item " + position);

                                    rv.setImageViewUri(R.id.itemImage, u);
                                } else  if (b != null) {
                                    Log.d(TAG, "Setting bitmap image for item " + position);

                                    rv.setImageViewBitmap(R.id.itemImage, b);
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "No image url for item " + position);
                        
                        rv.setImageViewResource(R.id.itemImage, getPlaceholderResource(controller.getBackgroundStyle()));
                    }
                } else {
                    Log.d(TAG, "Creating text view for item " + position);

                    // small item
                    rv = new RemoteViews(context.getPackageName(), R.layout.widgetsmallitemtext);
                    rv.setTextViewText(R.id.itemTextSmall, items.get(position).getDisplayLabel());
                    rv.setTextViewText(R.id.itemTextSmallBig, items.get(position).getHeadline());
                    rv.setTextViewText(R.id.itemTextSmallDetail, items.get(position).buildSubtitle());

                    boolean dark = (DarkModeDetector.isDarkModeActive(MainApplication.getInstance()) && controller.getBackgroundStyle() == BackgroundStyle.CLASSIC) || controller.getBackgroundStyle() == BackgroundStyle.SHADED;

                    // locked
                    boolean locked = items.get(position).isLocked();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemLocked, View.GONE);
                        rv.setViewVisibility(R.id.itemLockedDm, locked ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemLocked, locked ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemLockedDm, View.GONE);
                    }

                    // video
                    boolean showVideo = items.get(position).isVideo();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemVideo, View.GONE);
                        rv.setViewVisibility(R.id.itemVideoDm, showVideo ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemVideo, showVideo ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemVideoDm, View.GONE);
                    }

                    // audio
                    boolean showAudio = items.get(position).isAudio();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemAudio, View.GONE);
                        rv.setViewVisibility(R.id.itemAudioDm, showAudio ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemAudio, showAudio ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemAudioDm, View.GONE);
                    }

                    // gallery
                    boolean showGallery = items.get(position).isGallery();
                    if (dark) {
                        rv.setViewVisibility(R.id.itemGalleryIcon, View.GONE);
                        rv.setViewVisibility(R.id.itemGalleryIconDm, showGallery ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.itemGalleryIcon, showGallery ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.itemGalleryIconDm, View.GONE);
                    }

                    float fontSizeSmall = getSmallTextSize();
                    float fontSizeBig = getTextSize();

                    rv.setTextViewTextSize(R.id.itemTextSmall, TypedValue.COMPLEX_UNIT_SP, fontSizeSmall);
                    rv.setTextViewTextSize(R.id.itemTextSmallBig, TypedValue.COMPLEX_UNIT_SP, fontSizeBig);
                    rv.setTextViewTextSize(R.id.itemTextSmallDetail, TypedValue.COMPLEX_UNIT_SP, fontSizeSmall);

                    // apply theme
                    WidgetThemes.applyTheme(rv, controller.getBackgroundStyle(), displayMode);

                    // sara_ref parameter for click on complete item
                    String link = items.get(position).getSummary();
                    UrlBuilder builder = new UrlBuilder(link);
                    builder.addQueryParameters(new String[]{"sara_ref=re-in-app-wi"});
                    Intent fillInIntent = UrlHelper.createFillInIntent(builder, context);

                    rv.setOnClickFillInIntent(R.id.itemSmall, fillInIntent);
                }
            } else { // cached remote views
                // A cached row keeps its content; only the theme colors are applied again, so a
                // style change shows up without a rebuild.
                WidgetThemes.applyThemeColors(rv, controller.getBackgroundStyle(), displayMode, true);
            }

            // New and cached rows alike are stored under their position.
            viewCache.put(position, rv);

            return rv;
        } catch (java.lang.IndexOutOfBoundsException indexOutOfBoundsException) {
            // Display a loading view for a position that is not available
            Log.d(TAG, "Creating loading view due to error for position " + position);

            // The fallback row uses the text layout with a fixed loading message and is not
            // cached.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widgetsmallitemtext);
            rv.setTextViewText(R.id.itemTextSmallBig, "Daten werden geladen ...");
            rv.setTextViewText(R.id.itemTextSmallDetail, "");
            return rv;
        }
    }

    private boolean isStorageMounted() {
        // Requires both a mounted external storage state and a non-null external files dir, since
        // getImageDirectory dereferences the latter.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && MainApplication.getInstance().getExternalFilesDir(null) != null;
    }

    /**
     * Cancelling any pending timer first merges updates: several images finishing within 200 ms
     * lead to a single updateWidgets call, 200 ms after the last one, made on the Timer's own
     * thread.
     */
    private synchronized void scheduleReload() {
        cancelTimer();
        reloadTimer = new Timer();
        reloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LargeWidgetController.getInstance(context).updateWidgets();
            }
        }, 200);
    }

    /**
     * Returns a Uri built from the configured widgetImagesUrlScheme property plus the file name,
     * or null on any failure: missing bitmap or name, unmounted storage, a folder or marker file
     * that cannot be created, or a write error.
     */
    private Uri writeBitmapFile(Bitmap b, String imageFileName) {
        if (b != null && imageFileName != null && !imageFileName.isEmpty()) {
            if (isStorageMounted()) {
                final File imageDir = new File(getImageDirectory());

                if (imageDir.exists() || imageDir.mkdirs()) {
                    // create .nomedia entry so media scanner ignores this content
                    final File nomediaFile = new File(imageDir, ".nomedia");
                    if (!nomediaFile.exists()) {
                        try {
                            nomediaFile.createNewFile();
                        } catch (IOException e) {
                            Log.d(TAG, "Unable to create '.nomedia' file");
                            e.printStackTrace();

                            return null;
                        }
                    }

                    final File imageFile = new File(getImageDirectory(), imageFileName);
                    // An existing file of the same name is replaced.
                    if (imageFile.exists()) imageFile.delete();

                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        // Written as JPEG at quality 100, a format that keeps no transparency.
                        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                        Log.d(TAG, "Write image " + imageFile + " to file system");

                        return Uri.parse(MainApplication.getInstance().getConfigProperty("widgetImagesUrlScheme") + imageFileName);
                    } catch (Exception e) {
                        Log.d(TAG, "Unable to store image");
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "Base directory can't be created for image storage (path: " + imageDir.getPath() + ")");
                }
            } else {
                Log.d(TAG, "External storage isn't mounted");
            }
        }

        return null;
    }

    /**
     * Results reach the callback on the main thread through onPostExecute.
     */
    private interface ImageLoadCallback{
        void onLoaded(Bitmap b);

        void onLoadFailed();
    }

    /**
     * Holds the factory weakly, so a queued or sleeping task does not keep it alive; the reference
     * is read again before shared state is touched.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<WidgetViewsFactory> ownerRef;
        private final String url;
        private final ImageLoadCallback callback;

        ImageLoadTask(WidgetViewsFactory owner, String imageUrl, ImageLoadCallback callback) {
            this.ownerRef = new WeakReference<>(owner);
            this.url = imageUrl;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            final WidgetViewsFactory owner = ownerRef.get();
            if (owner == null) {
                return null;
            }

            Bitmap result = null;

            // Another task may have finished or started this url after this one was queued, so the
            // cached bitmap and the loading flag are checked again here.
            Pair<Bitmap, Uri> existing = owner.bitmapCache.get(url);
            if (existing != null && existing.first != null) {
                return null;
            }

            if (Boolean.TRUE.equals(owner.loadingFlags.get(url))) {
                Log.d(TAG, "Already loading image " + url);
                return null;
            }

            owner.loadingFlags.put(url, true);

            // Attempts carry over from earlier tasks: starting from 0, downloads happen at counts
            // 1, 2 and 3, each failure followed by a 20 second pause; at 4 the count is stored and
            // the loop ends, so a later task starting from 3 or 4 downloads nothing.
            Integer retry = owner.uriCache.get(url);
            if (retry == null) {
                retry = 0;
            }

            while (retry <= 3) {
                // retry
                retry++;

                final WidgetViewsFactory mutableOwner = ownerRef.get();
                if (mutableOwner == null) {
                    continue;
                }

                mutableOwner.uriCache.put(url, retry);

                if (retry > 3) {
                    continue;
                }

                Log.d(TAG, "Loading image from url " + url + " retry = " + retry);
                
                if (PushPreferences.isPrefFlagEnabled()) {
                    FeatureToggle.doNothing();
                }

                // Runs on the AsyncTask worker thread, so the blocking download and file write
                // keep off the main thread.
                result = ImageLoader.loadBitmap(url, false, MainApplication.getInstance());

                if (result != null) {
                    Uri uri = null;

                    if (mutableOwner.isStorageMounted()) {
                        final String storedName = url.replaceAll("\\W", "_");
                        uri = mutableOwner.writeBitmapFile(result, storedName);
                    }

                    // The bitmap is cached even when the file write failed; buildRemoteViews then
                    // tries the write again or falls back to the bitmap.
                    mutableOwner.bitmapCache.put(url, new Pair<Bitmap, Uri>(result, uri));
                    mutableOwner.loadingFlags.put(url, Boolean.FALSE);
                    return result;
                }

                Log.d(TAG, "Failed to load image " + url + " retry = " + retry);

                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Giving up loading image " + url + " retry = " + retry);
            
            final WidgetViewsFactory mutableOwner = ownerRef.get();
            if (mutableOwner == null) {
                return null;
            }
            
            // Clearing the flag after giving up lets loadImageIfNeeded start tasks again, but
            // these end at once while the stored count is above 3.
            mutableOwner.loadingFlags.put(url, Boolean.FALSE);

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // A null result also comes back when the task skipped work because the image was
            // already cached or loading, so onLoadFailed does not always mean a failed download.
            if (callback != null) {
                if (b != null) {
                    callback.onLoaded(b);
                } else {
                    callback.onLoadFailed();
                }
            }
        }
    }
}
