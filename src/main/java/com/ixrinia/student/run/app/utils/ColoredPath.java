package com.ixrinia.student.run.app.utils;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A path in screen pixels made of straight segments, each shaded from its start colour to its
 * end colour. Drawn by {@link RecordPathView}.
 */
public class ColoredPath {

    /** One straight piece of the path. */
    static final class Segment {
        final Point start;
        final Point end;
        final int startColor;
        final int endColor;

        Segment(Point start, Point end, int startColor, int endColor) {
            this.start = start;
            this.end = end;
            this.startColor = startColor;
            this.endColor = endColor;
        }
    }

    private final List<Segment> segments = new ArrayList<>();

    /** Appends a segment. The points are copied, so callers may reuse theirs. */
    public void addSegment(Point start, Point end, int startColor, int endColor) {
        segments.add(new Segment(new Point(start), new Point(end), startColor, endColor));
    }

    List<Segment> getSegments() {
        return segments;
    }
}
