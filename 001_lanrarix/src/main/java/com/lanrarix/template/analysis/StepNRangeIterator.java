package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * <code>
 * <br>^ [0][1][2][3]<br>
 * | [4][5][6][7]<br>
 * | [8][9]<br>
 * | <br>
 * |________size()___<br>
 * elementIdx -><br>
 * </code>
 */
public class StepNRangeIterator implements SteppableRangeIterator {

    private final int stepSize;
    private final boolean stepDown;
    private final int dataSize;

    /** Data indexes taken from the delegate, in its iteration order */
    private final int[] dataIndexSequence;

    private int currentRangeIndex = -1;

    /**
     * Reads size() indexes from the delegate here, leaving the delegate at its end. stepSize must
     * be at least 1, or the row and column arithmetic divides by zero.
     */
    public StepNRangeIterator(RangeIterator delegate, int stepSize, boolean stepDown) {
        this.stepSize = stepSize;
        this.stepDown = stepDown;
        this.dataSize = delegate.size();
        this.dataIndexSequence = new int[dataSize];
        for (int i = 0; i < dataSize; i++)
            dataIndexSequence[i] = delegate.next();
    }

    /**
     * Returns true if the iteration has more elements. (In other words, returns
     * true if next would return an element rather than throwing an exception.)
     */
    public boolean hasNext() {
        return (currentRangeIndex < dataSize - 1);
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws java.util.NoSuchElementException iteration has no more elements.
     */
    public int next() throws NoSuchElementException {
        currentRangeIndex++;
        return dataIndex();
    }

    public int rangeIndex() throws NoSuchElementException {
        if (currentRangeIndex < 0) throw new NoSuchElementException("Iteration has not been started");
        return project(currentRangeIndex);
    }

    public int dataIndex() throws NoSuchElementException {
        return dataIndexSequence[rangeIndex()];
    }

    /**
     * Returns the number of elements in this iterator. Note that the iterator's
     * position does not have to be at the start of iterable range when this
     * method is called.
     * @return the size (or length) of this iterator, i.e. the number of
     * elements this iterator will present.
     */
    public int size() {
        return dataSize;
    }

    public boolean isStepping() {
        return stepSize > 1;
    }

    public boolean isStepDown() {
        return stepDown;
    }

    public int stepSize() {
        return stepSize;
    }

    public int rowIdx() {
        // Reports row 0 until next() has been called.
        return currentRangeIndex < 0 ? 0 : (currentRangeIndex / stepSize);
    }

    public int rowCount() {
        // Integer division already floors, so for a non-empty range this is the ceiling of
        // dataSize / stepSize: 10 items in steps of 4 give 3 rows.
        return (int)Math.floor( (dataSize - 1)/stepSize + 1);
    }
    
    public int columnIdx() {
        return currentRangeIndex % stepSize;
    }

    /**
     * Maps an iteration position to a position in dataIndexSequence. Without stepDown this is the
     * identity. With stepDown, items fill each column top to bottom: the first dataSize % stepSize
     * columns hold nRows items and the rest hold one fewer. With 10 items and a step of 4,
     * positions 0..9 map to 0,3,6,8,1,4,7,9,2,5.
     */
    private int project(final int idx) {
        final int startIdx = 0;
        int projRangeIdx;
        final int col = (idx - startIdx) % stepSize;
        final int row = (idx - startIdx) / stepSize;
        int nRows =  (int)Math.floor( (dataSize - 1)/stepSize + 1);
        projRangeIdx = stepDown ? startIdx + (col * nRows + row) : startIdx + (row * stepSize + col);
        if (stepDown) {
            int remainder = dataSize % stepSize;
            if (remainder == 0) {
                projRangeIdx = (col * nRows);
            }
            else {
                if (col <= remainder)
                    projRangeIdx = (col * nRows);
                else
                    projRangeIdx = (remainder * nRows) + ((col - remainder) * (nRows - 1));
            }
            projRangeIdx = projRangeIdx + row + startIdx;
        }
        return projRangeIdx;
    }
}
