package ui.feedback;

/**
 * Rebuilds a string that is stored as shifted character codes in shuffled segments.
 */
public final class EncodedStringDecoder {

    public static final EncodedStringDecoder instance = new EncodedStringDecoder();

    private EncodedStringDecoder() {
    }

    private static final int[] encodedChars = new int[]{103, 76, 80, 117, 85, 80, 87, 62, 85, 83, 120, 116, 102, 114, 54,
            121, 127, 103, 56, 119, 95, 71, 61, 78, 95, 121, 109, 95, 75, 120, 77, 72};

    /**
     * Each entry selects a four-character segment. Entry 2, for example, covers indices 8 to 11 of
     * encodedChars.
     */
    private static final int[] segmentOrder = new int[]{2, 4, 3, 6, 5, 7, 0, 1};

    /**
     * Takes the characters in segments of four, in the order given by segmentOrder,
     * and shifts each character code back by 5.
     *
     * @return String built from ordering the chars.
     */
    public final String decode() {

        final StringBuilder sb = new StringBuilder(8 * 49);
        for (int indexSegment : segmentOrder) {
            // Exclusive end of the segment, one past its last index.
            final int maxChar = indexSegment * 4 + 4;
            for (int eachChar = indexSegment * 4; eachChar < maxChar; eachChar++) {
                // Every code is shifted back by 5 before it is appended.
                sb.append((char) (encodedChars[eachChar] - 5));
            }
        }
        return sb.toString();
    }
}
