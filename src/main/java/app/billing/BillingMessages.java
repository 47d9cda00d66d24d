/*
 * Maps billing response codes to localized strings read from the given Context, in two parallel
 * sets: one with newlines turned into <br> tags and one returned exactly as stored.
 */
package app.billing;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

public final class BillingMessages {
  /**
   * Single shared instance; the private constructor stops other instances from being made.
   */
  public static final BillingMessages INSTANCE;
  
  static {
    INSTANCE = new BillingMessages();
  }
  
  private BillingMessages() {}
  
  // Message for a billing response code, with line breaks turned into <br> tags
  public final String getErrorMessage(Context context, int responseCode) {
    Intrinsics.checkNotNullParameter(context, "context");
    String message;
    // Codes -3, -1, 2 and 3 share one string, while 5, 6 and any unlisted code fall to the
    // default, so every code gets a message.
    switch (responseCode) {
      case -3:
      case -1:
      case 2:
      case 3:
        message = context.getString(2131886208);
        break;
      case -2:
        message = context.getString(2131886219);
        break;
      case 4:
        message = context.getString(2131886217);
        break;
      case 7:
        message = context.getString(2131886213);
        break;
      case 8:
        message = context.getString(2131886215);
        break;
      case 5:
      case 6:
      default:
        message = context.getString(2131886211);
        break;
    }
    Intrinsics.checkNotNull(message);
    // Replaces every newline, so "A\nB" becomes "A<br>B".
    return new Regex("\n").replace(message, "<br>");
  }
  
  /**
   * Same code grouping as getErrorMessage, but it reads a separate set of strings and returns them
   * unchanged.
   */
  public final String getErrorMessageHtml(Context context, int responseCode) {
    Intrinsics.checkNotNullParameter(context, "context");
    String message;
    switch (responseCode) {
      case -3:
      case -1:
      case 2:
      case 3:
        message = context.getString(2131886209);
        break;
      case -2:
        message = context.getString(2131886220);
        break;
      case 4:
        message = context.getString(2131886218);
        break;
      case 7:
        message = context.getString(2131886214);
        break;
      case 8:
        message = context.getString(2131886216);
        break;
      case 5:
      case 6:
      default:
        message = context.getString(2131886212);
        break;
    }
    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
    return message;
  }
}
