/*
 * Result of FeedSourceMapper.resolveSources: the index strings of the resolved sources, their
 * names in the same order, and whether the saved selection needed correcting.
 */
package app.widget;

import java.util.List;

public final class FeedSourceSelection {
    private String[] sources;
    private boolean sourcesChanged;
    /**
     * Names that match sources position by position.
     */
    private List items;

    public final boolean isSourcesChanged() {
        return this.sourcesChanged;
    }

    public final String[] getSources() {
        return this.sources;
    }

    public final List getItems() {
        return this.items;
    }

    public final void setSourcesChanged(boolean sourcesChanged) {
        this.sourcesChanged = sourcesChanged;
    }

    public final void setSources(String[] sources) {
        this.sources = sources;
    }

    public final void setItems(List items) {
        this.items = items;
    }
}
