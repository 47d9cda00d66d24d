/*
 * Playlist entry model built from a stored AudioEntity: the static companion's fromPlaylistEntry
 * creates an item with defaults and copies the entity's fields across through the setters,
 * splitting the chapter string into a list on the way. String fields and the two state enums start
 * from non-null defaults, and their setters reject null. Tags, categories and chapters start as
 * null and accept null. Fields the factory does not touch, such as favorite and trackIndex, keep
 * their defaults until a caller sets them.
 */
package app.audio.session;

import java.util.ArrayList;
import java.util.List;

import de.tordevo.android.app.spon.audio.database.AudioEntity;
import de.tordevo.android.app.spon.audio.database.DownloadState;
import de.tordevo.android.app.spon.audio.database.ListenState;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AudioPlaylistItem {
   /**
    * Single shared Companion instance through which callers reach fromPlaylistEntry.
    */
   public static final AudioPlaylistItem.Companion companion = new AudioPlaylistItem.Companion((DefaultConstructorMarker)null);
   /**
    * Tags and categories start null and stay null unless set, so getTags and getCategories can
    * return null.
    */
   private ArrayList tags;
   private ArrayList categories;
   private String id = "";
   private String title = "";
   private DownloadState downloadState;
   private int sortIndex;
   private int duration;
   private int progress;
   private List chapters;
   private String subtitle;
   private String author;
   private String fileName;
   private ListenState playState;
   private boolean favorite;
   private boolean downloaded;
   /**
    * trackIndex starts at -1 rather than 0, and fromPlaylistEntry never changes it, so items built
    * there report -1 until setTrackIndex is called.
    */
   private int trackIndex;

   /**
    * Fills the remaining non-null defaults: NOT_DOWNLOADED, empty subtitle, author and file name,
    * and UNPLAYED; id and title already get empty strings in their field initializers.
    */
   public AudioPlaylistItem() {
      this.downloadState = DownloadState.NOT_DOWNLOADED;
      this.subtitle = "";
      this.author = "";
      this.fileName = "";
      this.playState = ListenState.UNPLAYED;
      this.trackIndex = -1;
   }

   public final void setFileName(String fileName) {
      // The Kotlin null check throws on null, so fileName can never become null; the other string
      // and enum setters follow the same rule.
      Intrinsics.checkNotNullParameter(fileName, "<set-?>");
      this.fileName = fileName;
   }

   public final void setFavorite(boolean favorite) {
      this.favorite = favorite;
   }

   public final void setPlayState(ListenState playState) {
      Intrinsics.checkNotNullParameter(playState, "<set-?>");
      this.playState = playState;
   }

   public final void setAuthor(String author) {
      Intrinsics.checkNotNullParameter(author, "<set-?>");
      this.author = author;
   }

   public final void setTitle(String title) {
      Intrinsics.checkNotNullParameter(title, "<set-?>");
      this.title = title;
   }

   public final String getId() {
      return this.id;
   }

   public final String getSubtitle() {
      return this.subtitle;
   }

   public final ArrayList<String> getTags() {
      return this.tags;
   }

   public final ArrayList<String> getCategories() {
      return this.categories;
   }

   public final int getProgress() {
      return this.progress;
   }

   public final DownloadState getDownloadState() {
      return this.downloadState;
   }

   public final int getSortIndex() {
      return this.sortIndex;
   }

   public final List getChapters() {
      return this.chapters;
   }

   public final int getDuration() {
      return this.duration;
   }

   public final int getTrackIndex() {
      return this.trackIndex;
   }

   public final String getFileName() {
      return this.fileName;
   }

   public final ListenState getPlayState() {
      return this.playState;
   }

   public final String getAuthor() {
      return this.author;
   }

   public final String getTitle() {
      return this.title;
   }

   public final boolean isFavorite() {
      return this.favorite;
   }

   public final void setId(String id) {
      Intrinsics.checkNotNullParameter(id, "<set-?>");
      this.id = id;
   }

   public final void setDownloaded(boolean downloaded) {
      this.downloaded = downloaded;
   }

   public final void setSubtitle(String subtitle) {
      Intrinsics.checkNotNullParameter(subtitle, "<set-?>");
      this.subtitle = subtitle;
   }

   public final void setTags(ArrayList tags) {
      this.tags = tags;
   }

   public final void setCategories(ArrayList categories) {
      this.categories = categories;
   }

   public final void setProgress(int progress) {
      this.progress = progress;
   }

   public final void setDownloadState(DownloadState downloadState) {
      Intrinsics.checkNotNullParameter(downloadState, "<set-?>");
      this.downloadState = downloadState;
   }

   public final void setSortIndex(int sortIndex) {
      this.sortIndex = sortIndex;
   }

   public final void setChapters(List chapters) {
      this.chapters = chapters;
   }

   public final void setDuration(int duration) {
      this.duration = duration;
   }

   public final void setTrackIndex(int trackIndex) {
      this.trackIndex = trackIndex;
   }

   public static final class Companion {
      private Companion() {
      }

      // Marker constructor used by the static companion field initializer
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Copies the fields one by one. Each checked setter throws on null, so the entity's id,
       * title, subtitle, author, file name, download state and play state must all be non-null.
       */
      public final AudioPlaylistItem fromPlaylistEntry(AudioEntity audioPlaylistEntry) {
         Intrinsics.checkNotNullParameter(audioPlaylistEntry, "audioPlaylistEntry");
         AudioPlaylistItem item = new AudioPlaylistItem();
         item.setId(audioPlaylistEntry.getId());
         item.setTitle(audioPlaylistEntry.getTitle());
         item.setDownloadState(audioPlaylistEntry.getDownloadState());
         item.setSubtitle(audioPlaylistEntry.getSubtitle());
         item.setAuthor(audioPlaylistEntry.getAuthor());
         item.setFileName(audioPlaylistEntry.getFileName());
         item.setDuration(audioPlaylistEntry.getDuration());
         // progress takes the entity's current time value unchanged.
         item.setProgress(audioPlaylistEntry.getCurrentTime());
         item.setPlayState(audioPlaylistEntry.getPlayState());
         item.setSortIndex(audioPlaylistEntry.getFileSizeKb());
         item.setDownloaded(audioPlaylistEntry.isDownloaded());
         // Chapters are stored as a comma-separated string
         item.setChapters(StringsKt.split(audioPlaylistEntry.getChapters(), new String[]{","}, false, 0));
         // The item keeps whatever list objects getTags and getCategories return; no copy is made
         // here.
         item.setTags(audioPlaylistEntry.getTags());
         item.setCategories(audioPlaylistEntry.getCategories());
         return item;
      }
   }
}
