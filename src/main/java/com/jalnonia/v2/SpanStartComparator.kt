package com.jalnonia.v2

/** sort spans by where they start, earliest first. */
private class SpanStartComparator : Comparator<ReaderState.Span> {
    /**
     * Ties compare equal, since only start is consulted and ends are ignored.
     */
    override fun compare(a: ReaderState.Span, b: ReaderState.Span) = compareValues(a.start, b.start)
}
