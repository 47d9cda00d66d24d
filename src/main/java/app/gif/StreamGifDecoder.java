/*
 * Decodes GIF images from InputStreams for Glide. handles returns false when the disable-animation
 * option is set. Otherwise it sniffs the stream's header with the configured parsers and pooled
 * byte arrays, and accepts only the GIF type. decode then reads the whole stream into memory and
 * passes it as a ByteBuffer to the wrapped decoder, which does the actual GIF work.
 */
package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements com.bumptech.glide.load.ResourceDecoder {

    private final List parsers;
    private final com.bumptech.glide.load.ResourceDecoder gifDecoder;
    private final com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool byteArrayPool;

    public StreamGifDecoder(
            List parsers,
            com.bumptech.glide.load.ResourceDecoder gifDecoder,
            com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool byteArrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.byteArrayPool = byteArrayPool;
    }

    /**
     * Copies the stream to its end in 16 KB chunks, so a 40000-byte stream takes at least three
     * reads (16384, 16384, 7232). An IOException is logged when the tag allows warnings and yields
     * null instead of propagating. The stream is not closed here.
     */
    private static byte[] readStreamBytes(InputStream is) {
        ByteArrayOutputStream dest = new ByteArrayOutputStream(16384);
        try {
            byte[] scratch = new byte[16384];
            int bytesRead;
            while ((bytesRead = is.read(scratch)) != -1) {
                dest.write(scratch, 0, bytesRead);
            }
            dest.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }
        return dest.toByteArray();
    }

    @Override
    public com.bumptech.glide.load.engine.Resource decode(Object source, int width, int height, com.bumptech.glide.load.Options options) throws IOException {
        InputStream inputStream = (InputStream) source;
        return decodeStream(inputStream, width, height, options);
    }

    @Override
    public boolean handles(Object source, com.bumptech.glide.load.Options options) throws IOException {
        InputStream inputStream = (InputStream) source;
        return isGifStream(inputStream, options);
    }

    public com.bumptech.glide.load.engine.Resource decodeStream(InputStream is, int width, int height, com.bumptech.glide.load.Options options)
            throws IOException {
        byte[] data = readStreamBytes(is);
        // A failed read gives Glide a null resource rather than an exception.
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.decode(byteBuffer, width, height, options);
    }

    public boolean isGifStream(InputStream is, com.bumptech.glide.load.Options options) throws IOException {
        // Animated GIF decoding can be switched off through the options.
        final Boolean disableAnimation = (Boolean) options.get(GifOptions.disableAnimation);
        // Glide's Options.get returns the option's FALSE default when it is unset, so this
        // unboxing has a value to read.
        if (disableAnimation) {
            return false;
        }

        final ImageHeaderParser.ImageType type = ImageHeaderParserUtils.getType(parsers, is, byteArrayPool);
        // Any other type, including an unknown one, is rejected.
        return type == ImageHeaderParser.ImageType.GIF;
    }
}
