package com.lanrarix.template.population.openoffice;

import com.lanrarix.util.FileUtilities;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a template document from a reader to a writer by character position (the positions of
 * the template analysis), so that the populator can copy the template text up to a point, drop
 * template text, and write its own text in between.
 * <p>
 * Output goes to the writer on top of a stack of writers: pushWriter diverts it (e.g. into a
 * buffer), popWriter returns to the writer below. Nothing is buffered here on the way out, so a
 * caller may also write to the base writer directly between calls.
 * <p>
 * A repeating section is read more than once: startRepeatingSection keeps every character from the
 * section's start, restartSection goes back to that start for the next repeat, and
 * endRepeatingSection moves past the section's end. Repeating sections may nest.
 */
public class StreamTransferer {

    private static final int READ_CHUNK = 8192;

    private final Reader in;
    private final Writer out;
    private final List writers = new ArrayList();

    /**
     * The characters read and still kept: buffer[0] is the character at bufferStart, and there
     * are bufferLength of them.
     */
    private char[] buffer = new char[READ_CHUNK];
    private long bufferStart;
    private int bufferLength;
    private boolean endOfInput;

    /**
     * The position of the next character to copy or skip.
     */
    private long position;

    /**
     * The repeating sections entered: pairs of {start, end} positions, innermost last.
     */
    private final List repeats = new ArrayList();

    private boolean lastCharWrittenWasSpace;

    public StreamTransferer(Reader in, Writer out) {
        this.in = in;
        this.out = out;
        this.writers.add(out);
    }

    /**
     * Copies the input to the current writer up to (not including) position pos. Nothing happens
     * if pos is not ahead of the current position.
     */
    public void streamTo(long pos) throws IOException {
        transfer(pos, true);
    }

    /**
     * Drops the input up to (not including) position pos. Nothing happens if pos is not ahead of
     * the current position.
     */
    public void skipTo(long pos) throws IOException {
        transfer(pos, false);
    }

    /**
     * Copies the rest of the input to the current writer.
     * 
     * @return the number of characters copied
     */
    public long streamToEnd() throws IOException {
        long start = position;
        transfer(Long.MAX_VALUE, true);
        return position - start;
    }

    public void write(char[] chars) throws IOException {
        if (chars.length > 0) {
            getWriter().write(chars);
            lastCharWrittenWasSpace = (chars[chars.length - 1] == ' ');
        }
    }

    /**
     * Flushes the current writer and the base writer.
     */
    public void flush() throws IOException {
        getWriter().flush();
        out.flush();
    }

    public long getCurrentPosition() {
        return position;
    }

    /**
     * @return the writer output goes to now
     */
    public Writer getWriter() {
        return (Writer) writers.get(writers.size() - 1);
    }

    /**
     * Sends the output to writer until it is popped.
     */
    public void pushWriter(Writer writer) {
        writers.add(writer);
    }

    /**
     * Sends the output back to the writer in use before the last push.
     * 
     * @return the writer popped
     */
    public Writer popWriter() {
        if (writers.size() == 1) {
            throw new IllegalStateException("No pushed writer to pop");
        }
        return (Writer) writers.remove(writers.size() - 1);
    }

    public boolean lastCharWrittenWasSpace() {
        return lastCharWrittenWasSpace;
    }

    /**
     * Starts a section (start to end, inclusive) that is to be read once per repeat. The current
     * position is expected to be at start.
     */
    public void startRepeatingSection(long start, long end) {
        repeats.add(new long[]{start, end});
    }

    /**
     * Goes back to the start of the innermost repeating section, to read it again.
     */
    public void restartSection() {
        if (repeats.isEmpty()) {
            throw new IllegalStateException("Not in a repeating section");
        }
        position = ((long[]) repeats.get(repeats.size() - 1))[0];
    }

    /**
     * Leaves the innermost repeating section; what of it has not been read is dropped, so the
     * position is after its end.
     */
    public void endRepeatingSection() throws IOException {
        if (repeats.isEmpty()) {
            throw new IllegalStateException("Not in a repeating section");
        }
        long[] section = (long[]) repeats.remove(repeats.size() - 1);
        skipTo(section[1] + 1);
        discardUnneeded();
    }

    /**
     * Closes the writers still pushed (not the base writer); null is ignored. The reader and the
     * base writer stay open: they belong to the caller, whose input stream may go on with further
     * documents.
     */
    public static void cleanup(StreamTransferer transferer) {
        if (transferer != null) {
            while (transferer.writers.size() > 1) {
                FileUtilities.close(transferer.popWriter());
            }
        }
    }

    private void transfer(long pos, boolean copy) throws IOException {
        while (position < pos) {
            if (position >= bufferStart + bufferLength) {
                discardUnneeded();
                if (!fill()) {
                    return;
                }
            }
            int offset = (int) (position - bufferStart);
            int count = (int) Math.min(pos - position, bufferLength - offset);
            if (copy && count > 0) {
                getWriter().write(buffer, offset, count);
                lastCharWrittenWasSpace = (buffer[offset + count - 1] == ' ');
            }
            position += count;
        }
    }

    /**
     * Drops the kept characters before the current position, or before the start of the outermost
     * repeating section while in one.
     */
    private void discardUnneeded() {
        long keepFrom = position;
        if (!repeats.isEmpty()) {
            keepFrom = Math.min(keepFrom, ((long[]) repeats.get(0))[0]);
        }
        int drop = (int) Math.min(Math.max(keepFrom - bufferStart, 0), bufferLength);
        if (drop > 0) {
            System.arraycopy(buffer, drop, buffer, 0, bufferLength - drop);
            bufferLength -= drop;
            bufferStart += drop;
        }
    }

    /**
     * Reads more input onto the end of the kept characters.
     * 
     * @return false at the end of the input
     */
    private boolean fill() throws IOException {
        if (endOfInput) {
            return false;
        }
        if (buffer.length - bufferLength < READ_CHUNK) {
            char[] bigger = new char[Math.max(buffer.length * 2, bufferLength + READ_CHUNK)];
            System.arraycopy(buffer, 0, bigger, 0, bufferLength);
            buffer = bigger;
        }
        int read = in.read(buffer, bufferLength, READ_CHUNK);
        if (read == -1) {
            endOfInput = true;
            return false;
        }
        bufferLength += read;
        return true;
    }
}
