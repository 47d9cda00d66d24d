/*
 * Mutable outcome of OfferResolver.resolveOffer: the chosen offer token (held in productId), a
 * display message, an optional string resource id and a pending flag for fallback choices.
 */
package app.billing;

import kotlin.jvm.internal.Intrinsics;

public final class OfferResult {
    /**
     * -1 marks that no message resource was set.
     */
    private int messageResId = -1;
    private String message = "";
    private boolean pending;
    /**
     * Null until an offer token is found; resolveOffer checks it for null to decide whether to try
     * the next fallback.
     */
    private String productId;

    public final int getMessageResId() {
        return this.messageResId;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    public final void setMessage(String message) {
        // The message must be non-null, so it stays "" until set.
        Intrinsics.checkNotNullParameter(message, "<set-?>");
        this.message = message;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }
}
