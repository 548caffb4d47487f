// Stand-in for AppLovin MAX's ad view configuration (adaptive banners and MRECs) and its builder.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;
    private final int adaptiveWidth;
    private final int inlineMaximumHeight;

    private MaxAdViewConfiguration(Builder builder) {
        adaptiveType = builder.adaptiveType;
        adaptiveWidth = builder.adaptiveWidth;
        inlineMaximumHeight = builder.inlineMaximumHeight;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AdaptiveType getAdaptiveType() {
        return adaptiveType;
    }

    /** In dp; 0 when not set. */
    public int getAdaptiveWidth() {
        return adaptiveWidth;
    }

    /** In dp; 0 when not set. */
    public int getInlineMaximumHeight() {
        return inlineMaximumHeight;
    }

    public static class Builder {
        private AdaptiveType adaptiveType;
        private int adaptiveWidth;
        private int inlineMaximumHeight;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            this.adaptiveType = adaptiveType;
            return this;
        }

        public Builder setAdaptiveWidth(int widthDp) {
            this.adaptiveWidth = widthDp;
            return this;
        }

        public Builder setInlineMaximumHeight(int heightDp) {
            this.inlineMaximumHeight = heightDp;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(this);
        }
    }
}
