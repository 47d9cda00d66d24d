/*
 * Callbacks that a host activity implements to apply the font size changes requested by the
 * dialog.
 */
package de.tordevo.android.app.spon.layout;

public interface FontSizeListener {

  public void increaseFontSize();

  public void decreaseFontSize();
}
