package app.audio

/** The player's speeds; the ordinal crosses the Messenger, so the order is part of the protocol. */
enum class PlaybackSpeed(val speedFactor: Float) {
    DEFAULT(1.0f),
    FAST(1.25f),
    FASTER(1.5f),
    FASTEST(2.0f),
    SLOW(0.75f);

    val speed: Float get() = speedFactor

    /** The speed after this one, cycling back to the first. */
    fun next(): PlaybackSpeed = entries[(ordinal + 1) % entries.size]

    companion object {
        @JvmStatic
        fun fromValue(value: Int): PlaybackSpeed = entries.getOrElse(value) { DEFAULT }
    }
}
