// Stand-in for AppLovin MAX's segment collection and its builder.
package com.applovin.mediation;

import java.util.ArrayList;
import java.util.List;

public class MaxSegmentCollection {
    private final List<MaxSegment> segments;

    private MaxSegmentCollection(List<MaxSegment> segments) {
        this.segments = segments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<MaxSegment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return segments.toString();
    }

    public static class Builder {
        private final List<MaxSegment> segments = new ArrayList<>();

        public Builder addSegment(MaxSegment segment) {
            segments.add(segment);
            return this;
        }

        public MaxSegmentCollection build() {
            return new MaxSegmentCollection(segments);
        }
    }
}
