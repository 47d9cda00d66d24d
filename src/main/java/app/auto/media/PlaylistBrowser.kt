/*
 * Serves a car media browser with a single playlist tab and fills that tab asynchronously. Loading
 * a playlist detaches the result, reads all audio entries in a coroutine on the tree's scope,
 * builds media items and audio requests from them, then asks an image provider for artwork. When
 * the images arrive, the callback converts the items, stores them in the tree's tab map and sends
 * the list back.
 */
package app.auto.media

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.audio.session.AudioPlaylistRepository
import app.auto.AutoBrowseTree
import app.auto.AutoImageProvider
import app.auto.ImagesListener
import app.auto.MediaItemModel
import app.auto.browse.BrowseStrategy
import app.auto.browse.StringsWrapper
import app.auto.playlist.PlaylistBrowseStrategy
import app.auto.url.UrlWrapper
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.launch

class PlaylistBrowser(
  urlWrapper: UrlWrapper, stringsWrapper: StringsWrapper,
) : AutoBrowseTree(urlWrapper, stringsWrapper, PlaylistBrowserConfig.create()) {

  override fun getBaseUrl(): String = "utm_source=CustomPlayer4"

  override fun addTabs(mediaItemData: ArrayList<MediaItemModel>) {
    with(MainApplication.getInstance()) {
      mediaItemData += MediaItemModel(
        "playlist", getString(R.string.playlist),
        null, "poster_playlist_id", 1
      )
    }
  }

  override fun getMetadataProvider(): BrowseStrategy = PlaylistBrowseStrategy()

  override fun loadPlaylist(
    parentId: String,
    result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    context: Context,
  ) {
    // Detaching lets the result be sent after this method returns; without it, the media browser
    // library expects sendResult before the return.
    result.detach()
    val tree = this
    tree.scope.launch {
      val entries = AudioPlaylistRepository.getAllAudioEntries()
      val (items, map) = AudioPlayback.buildItems(parentId, entries)
      // Copies each built request into the tree's shared request map while holding the tree lock;
      // a null map adds nothing.
      synchronized(tree) { map?.keys?.forEach { tree.getAudioRequests()[it] = map[it]!! } }
      AutoImageProvider().provideImages(items,
        ImagesCallback(items, tree, result),
        context, tree.getImageUrl(context)
      )
    }
  }

  override fun getImageUrl(context: Context) =
    context.getString(R.string.auto_app_poster_playlist_id)

  private class ImagesCallback(
    private val items: List<MediaItemModel>,
    private val browser: PlaylistBrowser,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
  ) : ImagesListener {
    override fun onImagesProvided() {
      Log.d("logging_audio_auto", "onImagesProvided")
      val list = ArrayList<MediaBrowserCompat.MediaItem>()
      items.forEach { item ->
        list += item.toMediaItem()
        // Items are keyed by mediaId, so a repeated mediaId overwrites the earlier entry.
        browser.getTabs()[item.mediaId] = item
      }
      result.sendResult(list)
    }
  }
}
