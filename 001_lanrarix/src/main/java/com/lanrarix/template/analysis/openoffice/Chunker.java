package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.util.WritableCharArray;

/**
 * Splits one buffer into plain text runs and skip sections. A skip section starts with the prefix
 * followed by a letter, digit or '$'. Each chunk carries its position in the whole stream.
 */
class Chunker {

    private final WritableCharArray buffer;
    private final long streamStartIdx;
    private int idx;
    private final String prefix;
    private final String suffix;
    
    
    
    /**
     * @param buffer
     * @param prefix
     * @param suffix
     * @param endIdx the stream position of the last char in the buffer
     */
    Chunker(WritableCharArray buffer, String prefix, String suffix, long endIdx) {
        super();
        this.buffer = buffer;
        this.prefix = prefix;
        this.suffix = suffix;
        // Stream position of buffer index 0. For example, endIdx 109 with a 10-char buffer gives
        // 100.
        this.streamStartIdx = endIdx - buffer.length() + 1;
    }

    /**
     * Each call advances idx by the returned chunk's length and returns null once the buffer is
     * used up.
     */
    public Chunk nextChunk() {
        Chunk chunk = null; //null by default to ensure idx increment ok
        if (idx < buffer.length()) {
            //at least one char to proc

            int startIdx = nextStartIdx(prefix, buffer, idx);
            WritableCharArray chars;
            
            if (startIdx == -1) {
                /* no occurrence of skip field start, return the rest of buffer */
                chars = new WritableCharArray(16);
                chars.append(buffer.getString(idx, buffer.length() - idx));
                // true if chunks have already been taken from this buffer
                boolean hasAdjacentChunks = idx != 0;
                // This chunk runs to the end of the buffer, so it ends at the buffer's last stream
                // position.
                chunk = new Chunk(chars, streamStartIdx + buffer.length() - 1, hasAdjacentChunks);
            } else if (startIdx != idx) {
                /*
                 * there is a skip section start in the buffer, return text then
                 * prefix
                 */
                chars = new WritableCharArray(16);
                chars.append(buffer.getString(idx, startIdx - idx));
                // the prefix chunk always follows this one
                boolean hasAdjacentChunks = true;
                // Text before the skip start ends just before startIdx. For example, idx 0 and
                // startIdx 4 give 4 chars ending at streamStartIdx + 3.
                chunk = new Chunk(chars, streamStartIdx + idx + chars.length() - 1, true);
            } else {
                /*
                 * we are at start of skip section, find its end; if another
                 * start is found before an end, only the prefix is taken
                 */
                int endIdx = buffer.indexOf(suffix, startIdx + prefix.length());
                // An inner start found before the suffix cuts this chunk back to the prefix alone,
                // so the next call takes the inner field.
                int innerStartIdx = nextStartIdx(prefix, buffer, startIdx + prefix.length());
                if (endIdx == -1) {
                    /* no ending field end marker - grab the rest */
                    endIdx = buffer.length() - 1;
                    if (innerStartIdx != -1 && innerStartIdx < endIdx) {
                        /* another start follows before the end */
                        endIdx = innerStartIdx + prefix.length() - 1; // just the prefix
                    }
                } else {
                    if (innerStartIdx != -1 && innerStartIdx < endIdx) {
                        /* another start follows before the end */
                        endIdx = innerStartIdx + prefix.length() - 1; // just the prefix
                    } else {
                        // Moves endIdx from the suffix's first char to its last, so the suffix is
                        // part of the chunk.
                        endIdx += (suffix.length() - 1);
                    }
                }
                /* add the field to the current char buffer */
                chars = new WritableCharArray(16);
                // Here idx equals startIdx, so this takes endIdx - idx + 1 chars.
                chars.append(buffer.getString(idx, endIdx - startIdx + 1));
                // Adjacent when text preceded it in this buffer or when it ends before the
                // buffer's last char.
                boolean hasAdjacentChunks = idx != 0
                        || streamStartIdx + startIdx + chars.length() - 1 < streamStartIdx
                                + buffer.length() - 1;
                chunk = new Chunk(chars, streamStartIdx + startIdx + chars.length() - 1, hasAdjacentChunks);
            }
            
        }
        idx += (chunk == null ? 0 : chunk.buffer.length());
        return chunk;
    }
    
    public boolean hasMoreChunks() {
        return idx < buffer.length();
    }
    
    public int length() {
        return buffer.length();
    }
    
    
    /**
     * Prefixes at or after offset are tested in turn and the first one followed by a letter, digit
     * or '$' is returned. If none is found, or a tested prefix ends the buffer, -1 is returned.
     */
    private static int nextStartIdx(String prefix, WritableCharArray buffer, int offset) {
        int idx = buffer.indexOf(prefix, offset);
        while (idx != -1) {
            /* there is a skip section start in the buffer, need to check name */
            if (idx + prefix.length() == buffer.length()) {
                //prefix is end of buffer
                //system assumes that field name will at minimum start with
                //a char that is not end of char array, so this is not a start tag
                idx = -1;
            } else if (idx + prefix.length() < buffer.length()) {
                /*
                 * the field prefix is not the end of the buffer, so possibly a
                 * field name
                 */
                char charAfterPrefix = buffer.charAt(idx + prefix.length());
                if (Character.isLetterOrDigit(charAfterPrefix) || charAfterPrefix == '$') {
                    /* this is a real start tag */
                    break;
                } else {
                    /* this is /maybe/ not a real start tag */
                    idx = buffer.indexOf(prefix, idx + 1);
                }
            }
        }
        return idx;
    }
    
    


    public static class Chunk {

        final WritableCharArray buffer;

        final long endIdx;

        final boolean hasAdjacentChunks;

        /**
         * @param buffer
         * @param endIdx
         * @param hasAdjacentChunks
         */
        public Chunk(WritableCharArray buffer, long endIdx, boolean hasAdjacentChunks) {
            super();
            this.buffer = buffer;
            this.endIdx = endIdx;
            this.hasAdjacentChunks = hasAdjacentChunks;
        }

        public long getStartIdx() {
            // For example, endIdx 19 with 5 chars gives start 15.
            return (endIdx - buffer.length() + 1);
        }

    }
}
