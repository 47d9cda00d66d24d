/*
 * Serializable holder of a title, URL, position and raw chapter and item lists.
 */
package app.audio.session;

import java.io.Serializable;
import java.util.ArrayList;

public final class AudioClientData implements Serializable {
    public ArrayList chapters;
    public ArrayList items;
    public int position;
    public String title;
    public String url;
}
