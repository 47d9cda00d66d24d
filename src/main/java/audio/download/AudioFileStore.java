/*
 * Manages offline audio on app-specific external storage, one folder per id under offline_audios,
 * each holding audio.mp3. Paths are rebuilt from the id on every call, with no state kept between
 * calls. Writers call prepareAudioFile to create folders and an empty file, readers use
 * getAudioUri or getAudioFileSize, and the delete methods remove one id, several, or the whole
 * tree. Failures are logged and turned into null or -1 instead of thrown.
 */
package audio.download;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AudioFileStore {
  /**
   * Single shared instance; the private constructor keeps others from being made.
   */
  public static final AudioFileStore instance = new AudioFileStore();

  private AudioFileStore() {
  }

  /**
   * Returns the mp3 for the id if it exists, otherwise null.
   */
  private final File findAudioFile(String audioId) {
    try {
      // lets the IOException handler below compile
      if (false) {
        throw (IOException) null;
      }
      // A leading slash in the child path still resolves under the parent on Android, so this
      // names the same file as the path without the slash.
      File file = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
      if (file.exists()) {
        return file;
      }
      return null;
    } catch (IOException e) {
      Log.d("logging_audio", "exception when trying to access existing audio file: " + e);
      return null;
    }
  }

  /**
   * Only read-write mounted storage passes; read-only or removed storage returns false.
   */
  private final boolean isStorageMounted() {
    return Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted");
  }

  /**
   * mkdir makes a single level, so the parent folder is created before the per-id folder; mkdir
   * results are ignored.
   */
  private final void createAudioDirectories(String audioId) {
    MainApplication.Companion companion = MainApplication.Companion;
    File file = new File(companion.getInstance().getApplicationContext().getExternalFilesDir(null), "offline_audios");
    if (!file.exists()) {
      file.mkdir();
    }
    File audioFolder = new File(companion.getInstance().getApplicationContext().getExternalFilesDir(null), "offline_audios/" + audioId);
    if (audioFolder.exists()) {
      return;
    }
    audioFolder.mkdir();
  }

  /**
   * Removes every stored audio at once; does nothing when the root folder is absent.
   */
  public final void deleteAllAudios() {
    File file = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios");
    if (!file.exists()) {
      return;
    }
    try {
      // lets the IOException handler below compile
      if (false) {
        throw (IOException) null;
      }
      kotlin.io.FilesKt.deleteRecursively(file);
    } catch (IOException e) {
      Log.e("logging_audio", "error deleting all audio files recursively: " + e);
    }
  }

  /**
   * The file goes first because File.delete removes only empty directories; if other files sit in
   * the folder, it stays and no error is logged.
   */
  public final void deleteAudio(String audioId) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    File file = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
    if (file.exists()) {
      try {
        // lets the IOException handler below compile
        if (false) {
          throw (IOException) null;
        }
        file.delete();
      } catch (IOException e) {
        Log.e("logging_audio", "error deleting an audio file from device storage: " + e);
      }
    }
    File audioFolder = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId);
    if (audioFolder.exists()) {
      try {
        // lets the IOException handler below compile
        if (false) {
          throw (IOException) null;
        }
        audioFolder.delete();
      } catch (IOException e) {
        Log.e("logging_audio", "error deleting an audio folder from device storage: " + e);
      }
    }
  }

  /**
   * Deletes each id in list order; duplicates just find nothing the second time.
   */
  public final void deleteAudios(List<String> audioIds) {
    Intrinsics.checkNotNullParameter(audioIds, "audioIds");
    Iterator<String> it = audioIds.iterator();
    while (it.hasNext()) {
      deleteAudio(it.next());
    }
  }

  /**
   * Size is whole KB, truncated: 2,500,000 bytes gives 2441. A missing file makes findAudioFile
   * return null, the length call throws, and -1 is returned.
   */
  public final int getAudioFileSize(String audioId) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    int sizeKb = -1;
    try {
      sizeKb = (int) (findAudioFile(audioId).length() / 1024);
      Log.d("logging_audio", "file size: " + sizeKb + " KB");
      return sizeKb;
    } catch (Exception e) {
      Log.e("logging_audio", "error retrieving file size for " + audioId + ": " + e.getMessage());
      return sizeKb;
    }
  }

  /**
   * Returns null when no file exists yet, so callers must check before playing.
   */
  public final Uri getAudioUri(String audioId) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    File file = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
    if (!file.exists()) {
      return null;
    }
    try {
      return Uri.fromFile(file);
    } catch (NullPointerException e) {
      Log.e("logging_audio", "exception returning an Uri from file. Falling back to returning null: " + e);
      return null;
    }
  }

  /**
   * Returns null when storage is not mounted. An existing file is returned untouched, not emptied;
   * otherwise an empty file is created. On IOException the File object is still returned, whether
   * or not it exists.
   */
  public final File prepareAudioFile(String audioId) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    File file = null;
    if (!isStorageMounted()) {
      return null;
    }
    createAudioDirectories(audioId);
    try {
      file = new File(MainApplication.Companion.getInstance().getApplicationContext().getExternalFilesDir(null), "/offline_audios/" + audioId + "/audio.mp3");
      if (file.exists()) {
        return file;
      }
      Log.d("logging_audio", "creating new file");
      file.createNewFile();
      return file;
    } catch (IOException e) {
      Log.d("logging_audio", "exception when trying to prepare audio file: " + e);
      return file;
    }
  }
}
