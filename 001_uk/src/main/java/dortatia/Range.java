package dortatia;

/**
 * Represents a range of values comparable objects. A range has start and end values
 * closed range (inclusive at both start and end). A null start or end
 * leaves that side of the range unbounded.
 * use exclusiveIncludes for ranges starting and end exclusive...
 * (not great naming!)
 */
public class Range<T extends Comparable<T>> implements Cloneable {

    T start;
    T end;

    public T getStart() {
        return start;
    }

    public void setStart(T start) {
        this.start = start;
    }

    public T getEnd() {
        return end;
    }

    public void setEnd(T end) {
        this.end = end;
    }

    public Range(T start, T end) {
        setStart(start);
        setEnd(end);
    }

    /**
     * Returns true if item is included in this range
     */
    public boolean includes(T item) {
        // A null bound accepts everything on that side, but item itself must not be null. Both
        // ends are inclusive: [1..5] includes 1 and 5.
        if (((start == null) || (item.compareTo(start) >= 0))
                && ((end == null) || (item.compareTo(end) <= 0))) {
            return true;
        }
        return false;
    }

    public boolean exclusiveIncludes(T item) {
        // The comparisons are strict: (1..5) accepts 2 to 4 but not 1 or 5.
        if (((start == null) || (item.compareTo(start) > 0))
                && ((end == null) || (item.compareTo(end) < 0))) {
            return true;
        }
        return false;
    }

    /** 
     * Returns true if a bounded end of either range lies within the other range.
     * @param r the range to test
     * @return true if the ranges overlap
     */
    public boolean overlaps(Range<T> r) {
        // Each bounded end of each range is checked against the other range. Two ranges unbounded
        // on both sides have no bounded end, so for them this returns false.
        if (r.start != null && includes(r.start)) {
            return true;
        }
        if (r.end != null && includes(r.end)) {
            return true;
        }
        if (start != null && r.includes(start)) {
            return true;
        }
        if (end != null && r.includes(end)) {
            return true;
        }
        return false;
    }

    /** 
     * Returns true if the argument range is contained in this range. 
     * @param r the range to test
     * @return true if r lies within this range
     */
    public boolean includes(Range<T> r) {
        // r is contained when clipping it to this range leaves it unchanged. For example, [2..5]
        // clipped by [1..10] stays [2..5].
        return intersection(r).equals(r);
    }

    public Range<T> intersection(Range<T> r) {
        // The result takes the later start and the earlier end, and a null side takes the other
        // range's bound. The result may be empty: [1..2] and [5..6] give [5..2].
        Range<T> result = new Range<T>(null, null);
        if (start == null) {
            result.start = r.start;
        } else if (r.start == null) {
            result.start = start;
        } else {
            result.start = (start.compareTo(r.start) > 0) ? start : r.start;
        }

        if (end == null) {
            result.end = r.end;
        } else if (r.end == null) {
            result.end = end;
        } else {
            result.end = (end.compareTo(r.end) < 0) ? end : r.end;
        }
        return result;
    }

    /** @return true if range is empty. A range with an unbounded side is never empty,
     * otherwise empty means start >= end.
     */
    public boolean isEmpty() {
        if (start == null || end == null) {
            return false;
        }

        // Equal bounds count as empty here, even though includes accepts that single value.
        return start.compareTo(end) >= 0;
    }

    public String toString() {
        return "[" + (start == null ? "" : start.toString()) + "..."
                + (end == null ? "" : end.toString()) + "]";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Range)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        Range<T> r = (Range<T>) obj;

        if (start == null) {
            if (r.start != null) {
                return false;
            }
        } else {
            if (r.start == null) {
                return false;
            }
            // Bounds are compared with compareTo, not equals.
            if (start.compareTo(r.start) != 0) {
                return false;
            }

        }
        if (end == null) {
            if (r.end != null) {
                return false;
            }
        } else {
            if (r.end == null) {
                return false;
            }
            if (end.compareTo(r.end) != 0) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        final int PRIME = 31;

        int hashCode = 1;
        // equals compares bounds with compareTo, so only the presence of each bound is hashed.
        hashCode = PRIME * hashCode + (start == null ? 0 : 1);
        hashCode = PRIME * hashCode + (end == null ? 0 : 1);

        return hashCode;
    }

    protected Object clone() {
        return new Range<T>(getStart(), getEnd());
    }
}
