/*
 * Immutable pair of flags: whether a toolbar has a custom color and whether its background is
 * bright, with value equality over both.
 */
package app.util2;

public final class ToolbarColoringResult {
    private final boolean isBrightToolbarBackground;
    private final boolean hasCustomColoredToolbar;

    /**
     * The arguments come custom-colored first, then bright, which is the reverse of the field
     * declarations.
     */
    public ToolbarColoringResult(boolean hasCustomColoredToolbar, boolean isBrightToolbarBackground) {
        this.hasCustomColoredToolbar = hasCustomColoredToolbar;
        this.isBrightToolbarBackground = isBrightToolbarBackground;
    }

    public final boolean isBrightToolbarBackground() {
        return this.isBrightToolbarBackground;
    }

    public final boolean getHasCustomColoredToolbar() {
        return this.hasCustomColoredToolbar;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ToolbarColoringResult)) {
            return false;
        }
        ToolbarColoringResult toolbarColoringResult = (ToolbarColoringResult) obj;
        if (this.hasCustomColoredToolbar != toolbarColoringResult.hasCustomColoredToolbar) {
            return false;
        }
        return this.isBrightToolbarBackground == toolbarColoringResult.isBrightToolbarBackground;
    }

    @Override
    public int hashCode() {
        // Combines the flags as 31·custom + bright, so equal results share a hash, and the four
        // flag combinations give four distinct codes.
        return (Boolean.hashCode(this.hasCustomColoredToolbar) * 31) + Boolean.hashCode(this.isBrightToolbarBackground);
    }

    @Override
    public String toString() {
        return "ToolbarColoringResult(hasCustomColoredToolbar=" + this.hasCustomColoredToolbar + ", isBrightToolbarBackground=" + this.isBrightToolbarBackground + ")";
    }
}
