package audiosupport

import app.auto.browse.StringsWrapper
import de.tordevo.android.app.spon.R

/** The app's texts for the car's browse tree. */
class PlaylistCache : StringsWrapper {
    override fun pinnedClipsTitle(): Int = R.string.pinned_clips_title
}
