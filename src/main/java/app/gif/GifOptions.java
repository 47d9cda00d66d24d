/*
 * Declares two in-memory Glide options for GIF decoding: a decode format defaulting to
 * DecodeFormat.DEFAULT and an animation-disable flag defaulting to false, which StreamGifDecoder
 * checks.
 */
package app.gif;

public abstract class GifOptions {

    public static final com.bumptech.glide.load.Option decodeFormat =
            com.bumptech.glide.load.Option.memory(
                    "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat",
                    com.bumptech.glide.load.DecodeFormat.DEFAULT);

    public static final com.bumptech.glide.load.Option disableAnimation =
            com.bumptech.glide.load.Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);
}
