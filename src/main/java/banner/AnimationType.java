/*
 * Picks whether a shown banner keeps its default animation or none.
 */
package banner;

public enum AnimationType {

    DEFAULT_ANIMATION, NO_ANIMATION;

    private static final kotlin.enums.EnumEntries lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());

}
