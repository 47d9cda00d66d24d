package app.gif;

public abstract class GifOptions {

    public static final W0.f_2 decodeFormat =
            W0.f_2.f(
                    "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat",
                    W0.b_2.u);

    public static final W0.f_2 disableAnimation =
            W0.f_2.f("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);
}
