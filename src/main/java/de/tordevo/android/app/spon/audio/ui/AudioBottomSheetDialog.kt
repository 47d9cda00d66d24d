/*
 * Shows the audio player as a bottom sheet with cover, title, url, a seek bar with chapter
 * markers, position, remaining time, chapter label, and play, pause, skip, stop and speed buttons.
 * Each button press, and the end of each seek drag, is forwarded to the AudioActivityHost held in
 * partnerRef. The host pushes state back through setAudioPlayState, setLoadingState,
 * setPlaybackSpeed, setAudioClientData and updateProgress. onCreateView wires the views only when
 * a partner and client data were given, and each public setter drops its input until then.
 * onResume dismisses a sheet whose views were never wired, and otherwise expands it.
 */
package de.tordevo.android.app.spon.audio.ui

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.audio.AudioCoverCachingLoader
import app.audio.PlaybackSpeed
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.MarkerSeekBar
import host.AudioActivityHost
import java.lang.ref.WeakReference
import audiosupport.PlaybackSpeedProviderImpl
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPreparingState
import app.audio.session.ChapterParser
import app.util2.ColorUtils
import app.util2.DateUtils
import app.util2.ImageUtils
import app.util2.StringUtils
import app.util.DialogSizer
import app.util.TouchAreaHelper

@SuppressLint("UseCompatLoadingForDrawables")
class AudioBottomSheetDialog : BottomSheetDialogFragment {
    /**
     * Set by onCreateView. The !! reads elsewhere depend on the isViewCreated checks that guard
     * the public entry points.
     */
    private var rootView: View? = null
    private var isViewCreated = false
    private var positionTextView: TextView? = null
    private var remainingTimeView: TextView? = null
    private var chapterTextView: TextView? = null
    private var seekBar: MarkerSeekBar? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    /**
     * True while the user drags the thumb. updateProgress ignores player positions meanwhile so
     * the thumb is not pulled away under the finger.
     */
    private var isSeeking = false
    private var rotationAnimator: ObjectAnimator? = null
    private var audioPlayState: AudioPlaybackState? = null
    private var loadingState: AudioPreparingState? = null
    /**
     * Holds the label last written to chapterTextView, so updateChapterText can skip rewriting an
     * unchanged chapter.
     */
    private var currentChapter: String? = null
    private var playbackSpeed: PlaybackSpeed = PlaybackSpeed.DEFAULT
    /**
     * Held weakly, so the sheet does not keep the host from being collected. Once the host is
     * collected, get() returns null and the ?. calls do nothing.
     */
    private var partnerRef: WeakReference<AudioActivityHost>? = null
    private var audioClientData: AudioClientData? = null

    /**
     * The no-argument constructor leaves partnerRef and audioClientData null, as when the system
     * recreates the fragment. onCreateView then wires nothing and onResume dismisses the sheet.
     */
    constructor()
    constructor(audioDialogPartner: AudioActivityHost, audioClientData: AudioClientData?) : this() {
        this.partnerRef = WeakReference(audioDialogPartner)
        this.audioClientData = audioClientData
    }

    /**
     * Cancels any running turn, then creates the animator once, bound to the first view given: a
     * full turn every 1500 ms, repeating forever at constant speed. Later calls restart that same
     * animator from 0 degrees.
     */
    private fun startRotation(view: View) {
        stopRotation()
        if (rotationAnimator == null) {
            rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).apply {
                duration = 1500
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
        }
        rotationAnimator?.start()
    }

    private fun stopRotation() {
        rotationAnimator?.cancel()
    }

    /**
     * The marker bitmap is decoded and tinted only on the first call with a non-empty chapter
     * list, and is then kept on the seek bar. Marker positions are set on every call, including
     * null when there are no chapters.
     */
    private fun updateMarkers() {
        val chapters = audioClientData!!.chapters
        if (chapters == null || chapters.isEmpty()) {
        } else {
            if (!seekBar!!.hasMarkerBitmap()) {
                val originalBitmap = BitmapFactory.decodeResource(resources, R.drawable.bubble_ring_with_accent)
                val coloredMarker =
                    ColorUtils.INSTANCE.tintBitmap(originalBitmap, rootView!!, R.attr.spon_bubble_ring_color)
                seekBar!!.setMarkerBitmap(coloredMarker)
            }
        }

        @Suppress("UNCHECKED_CAST")
        seekBar!!.setMarkerPositionsSeconds(audioClientData!!.chapters as ArrayList<Int>?)
    }

    private fun setSkipButtonsVisible(visible: Boolean) {
        val btnRewind = rootView!!.findViewById<ImageButton>(R.id.btn_rewind)
        val btnForward = rootView!!.findViewById<ImageButton>(R.id.btn_forward)

        val visibility = if (visible) View.VISIBLE else View.GONE
        btnRewind.visibility = visibility
        btnForward.visibility = visibility
    }

    private fun setupStopButton() {
        val btnStop = rootView!!.findViewById<ImageButton>(R.id.btn_stop)
        btnStop.visibility = View.VISIBLE

        btnStop.setOnClickListener {
            partnerRef!!.get()!!.onStopAudio()
        }
    }

    private fun setupSkipButtons() {
        val btnRewind = rootView!!.findViewById<ImageButton>(R.id.btn_rewind)
        btnRewind.setOnClickListener {
            partnerRef!!.get()!!.onRewind()
        }

        val btnForward = rootView!!.findViewById<ImageButton>(R.id.btn_forward)
        btnForward.setOnClickListener {
            partnerRef!!.get()!!.onForward()
        }
    }

    /** The chapter at the seek bar's position, once the view is there (the cover's refresh). */
    fun updateChapterText() {
        if (isViewCreated) updateChapterText(seekBar!!.progress)
    }

    /**
     * Returns early only when the chapter is unchanged. Say currentChapter is "A": a result of "A"
     * returns, while a null result clears the label once and stores null. A later null then
     * returns at once, because both values are null.
     */
    private fun updateChapterText(position: Int) {
        val chapterText = ChapterParser.getChapterText(
            audioClientData!!.items, audioClientData!!.chapters,
            position
        )
        if (chapterText == null || chapterText == currentChapter) {
            if (currentChapter == null || currentChapter == chapterText) {
                return
            }
        }
        currentChapter = chapterText
        chapterTextView!!.text = currentChapter
    }

    /**
     * Preparing holds when no play state has arrived yet or when loadingState reports preparing; a
     * play state with a null loadingState is not preparing. Playing holds only when the play
     * state's position equals 1. Preparing takes precedence over playing.
     */
    private fun updatePlayButtons() {
        val isPreparing =
            if (audioPlayState != null && (loadingState == null || !loadingState!!.isPreparing())) false
            else true
        val isPlaying =
            if (audioPlayState == null || audioPlayState!!.position != 1) false
            else true

        // Show the overlay while preparing, otherwise the matching play or pause button
        val audioLoadingOverlay = rootView!!.findViewById<View>(R.id.audioLoadingOverlay)
        val audioLoadingSpinner = rootView!!.findViewById<ImageButton>(R.id.audioLoadingSpinner)
        if (isPreparing) {
            audioLoadingOverlay.visibility = View.VISIBLE
            // Called on every update while preparing. Each call cancels and restarts the one
            // animator, so the spinner begins again from 0 degrees.
            startRotation(audioLoadingSpinner)

            playButton!!.visibility = View.GONE
            pauseButton!!.visibility = View.GONE
        } else if (isPlaying) {
            pauseButton!!.visibility = View.VISIBLE
            playButton!!.visibility = View.GONE
            audioLoadingOverlay.visibility = View.GONE
            stopRotation()
        } else {
            playButton!!.visibility = View.VISIBLE
            pauseButton!!.visibility = View.GONE
            audioLoadingOverlay.visibility = View.GONE
            stopRotation()
        }
    }

    private fun updateSpeedButton() {
        val iconResId = PlaybackSpeedProviderImpl().getIcon(playbackSpeed)
        ImageUtils.INSTANCE.setImageViewDrawable(
            rootView!!, R.id.btn_options, iconResId,
            MainApplication.getInstance()
        )
    }

    @SuppressLint("DefaultLocale")
    private fun updateRemainingTime(position: Int) {
        // Takes the maximum minus the position, floored at 0. With max 300 and position 310, the
        // label is "-" followed by the formatted 0.
        val remainingTime = (seekBar!!.max - position).coerceAtLeast(0)
        val remainingTimeStr = "-" + DateUtils.INSTANCE.formatDuration(remainingTime)
        remainingTimeView!!.text = remainingTimeStr
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.audio_bottom_sheet_dialog, container)

        // Without a partner or client data nothing is wired and isViewCreated stays false. The
        // setters then ignore their input, and onResume dismisses the sheet.
        if (this.partnerRef == null || this.audioClientData == null || rootView == null) {
        } else {
            val imageView = rootView!!.findViewById<ImageView>(R.id.iv_logo)
            AudioCoverCachingLoader.showCover(imageView, R.drawable.publication_audio__system, context)

            val titleView = rootView!!.findViewById<TextView>(R.id.tb_title)
            titleView.text = audioClientData!!.title

            val himCiUrl = rootView!!.findViewById<TextView>(R.id.tb_himci_url)
            himCiUrl.text = audioClientData!!.url

            setupStopButton()

            // Close button
            val activityCloseButton = rootView!!.findViewById<ImageButton?>(R.id.activity_close)
            // The close button may be missing from the layout. When present, a click notifies the
            // host, stops the spinner and dismisses the sheet.
            if (activityCloseButton != null) {
                TouchAreaHelper.INSTANCE.increaseTouchArea(activityCloseButton, 200, true, true)
                activityCloseButton.setOnClickListener{ v: View? ->
                    partnerRef?.get()?.onClose()
                    stopRotation()
                    dismiss()
                }
            }

            seekBar = rootView!!.findViewById<MarkerSeekBar>(R.id.audioSeekBar)
            // The client data's position value becomes the seek bar's maximum. setAudioClientData
            // compares against it to detect a changed length.
            seekBar!!.max = audioClientData!!.position
            updateMarkers()
            seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Labels are clamped to one below the maximum. With max 300, a progress of 300
                    // shows 299 and a remaining time of 1.
                    val currentPosition = progress.coerceAtMost(seekBar.max - 1)
                    positionTextView!!.text = DateUtils.INSTANCE.formatDuration(currentPosition)
                    updateRemainingTime(currentPosition)
                    updateChapterText(currentPosition)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    isSeeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // The seek is sent only when the drag ends, with the final progress. The flag
                    // is cleared afterwards so updateProgress takes effect again.
                    partnerRef!!.get()?.onSeek(seekBar.progress)
                    isSeeking = false
                }
            })

            positionTextView = rootView!!.findViewById<TextView>(R.id.textPosition)
            remainingTimeView = rootView!!.findViewById<TextView>(R.id.btn_change_status)
            chapterTextView = rootView!!.findViewById<TextView>(R.id.audioChapterLabel)
            // Labels start from position 0 before any progress arrives.
            updateRemainingTime(0)
            updateChapterText(0)

            playButton = rootView!!.findViewById<ImageButton>(R.id.btn_play)
            playButton!!.setOnClickListener{ v: View? ->
                partnerRef!!.get()?.onPlay()
            }

            pauseButton = rootView!!.findViewById<ImageButton>(R.id.btn_pause)
            pauseButton!!.setOnClickListener{ v: View? ->
                partnerRef!!.get()?.onPauseAudio()
            }

            rootView!!.findViewById<ImageButton>(R.id.btn_next)
                .setOnClickListener{ v: View? ->
                    partnerRef!!.get()?.onNext()
                }

            rootView!!.findViewById<ImageButton>(R.id.btn_prev)
                .setOnClickListener{ v: View? ->
                    partnerRef!!.get()?.onPrevious()
                }

            setupSkipButtons()

            // Reports the current speed to the host. The icon changes only when setPlaybackSpeed
            // is called later.
            rootView!!.findViewById<ImageButton>(R.id.btn_options)
                .also {
                    it.visibility = View.VISIBLE
                }
                .setOnClickListener{ v: View? ->
                        partnerRef!!.get()?.onSpeedChanged(playbackSpeed.speed)
                }

            // Set last, after every view and listener exists, because the public setters test it
            // before their !! reads.
            isViewCreated = true
        }

        return rootView
    }

    /**
     * Play states that arrive before the view is wired are dropped, not kept for later. Skip
     * buttons show only when the state's label is non-empty.
     */
    fun setAudioPlayState(audioPlayState: AudioPlaybackState) {
        if (!isViewCreated) {
        } else {
            this.audioPlayState = audioPlayState
            updatePlayButtons()
            val shouldShowButtons = !StringUtils.isNullOrEmpty(audioPlayState.label)
            setSkipButtonsVisible(shouldShowButtons)
        }
    }

    /**
     * A null speed, or a call made before the view exists, leaves both the speed and the icon
     * unchanged.
     */
    fun setPlaybackSpeed(speed: PlaybackSpeed?) {
        if (!isViewCreated || speed == null) {
        } else {
            playbackSpeed = speed
            updateSpeedButton()
        }
    }

    override fun onStart() {
        super.onStart()
        // Sized when shown (as the playlist sheet is): by onDestroyView the dialog is already gone.
        DialogSizer.INSTANCE.applyDialogLayout(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tells the host that the sheet's views are gone on every onDestroyView, whether or not
        // they were wired.
        detachPartner()
    }

    private fun detachPartner() {
        partnerRef?.get()?.onSheetDetached()
    }

    override fun onResume() {
        super.onResume()

        if (!isViewCreated) {
            // A sheet created without a partner or data has no wired views, so it closes itself.
            // The state-loss variant avoids an exception if the state was already saved.
            dismissAllowingStateLoss()
        } else {
            // The inflated view's parent is the bottom-sheet container, and its behavior is forced
            // to expanded on each resume.
            val bottomSheet = rootView!!.parent as View
            val behavior = BottomSheetBehavior.from<View>(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Replaces the client data and refreshes the title, url, markers and chapter label. When the
     * maximum differs, for example 300 becoming 420, the bar's max is updated and progress is
     * reset to 0 through updateProgress, which does nothing while the user is dragging.
     */
    fun setAudioClientData(audioClientData: AudioClientData) {
        if (!isViewCreated) {
        } else {
            this.audioClientData = audioClientData

            val titleView = rootView!!.findViewById<TextView>(R.id.tb_title)
            titleView.text = audioClientData.title

            val himCiUrl = rootView!!.findViewById<TextView>(R.id.tb_himci_url)
            himCiUrl.text = audioClientData.url

            // Reset the progress when the duration changed
            if (seekBar!!.max == audioClientData.position) {
            } else {
                seekBar!!.max = audioClientData.position
                updateProgress(0)
            }

            updateMarkers()
            updateChapterText(0)
        }
    }

    fun refreshArtwork() {
        if (!isViewCreated) {
            return
        }

        val imageView = rootView!!.findViewById<ImageView>(R.id.iv_logo)
        AudioCoverCachingLoader.showCover(imageView, R.drawable.publication_audio__system, context)
    }

    override fun getTheme(): Int {
        return R.style.RoundedBottomSheetDialog
    }

    @SuppressLint("DefaultLocale")
    fun updateProgress(position: Int) {
        if (!isViewCreated || isSeeking) {
        } else {
            // The bar is clamped to its maximum, but the position label uses the raw value, and
            // remaining time is floored at 0. Max 300 with position 310 gives a bar at 300, a
            // label of 310 and a remaining time of 0.
            seekBar!!.progress = position.coerceAtMost(seekBar!!.max)
            positionTextView!!.text = DateUtils.INSTANCE.formatDuration(position)
            updateRemainingTime(position)
            updateChapterText(position)
        }
    }

    /**
     * Stored only once the view exists. updatePlayButtons then chooses the overlay or a button
     * from this state together with the last play state.
     */
    fun setLoadingState(state: AudioPreparingState?) {
        if (!isViewCreated) {
        } else {
            this.loadingState = state
            updatePlayButtons()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // Cancelling, by back or a tap outside the sheet, tells the host to close just as the
        // close button does, and stops the spinner.
        if (partnerRef != null) {
            partnerRef!!.get()?.onClose()
            stopRotation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the dialog layout after a configuration change such as rotation, just as
        // onStart does when the sheet is shown.
        DialogSizer.INSTANCE.applyDialogLayout(this)
    }
}
