package com.velsavan.core.security;

/**
 * Signing material the SDK checks its content encryption against. This tree ships only a
 * placeholder, so nothing verifies against it.
 */
public final class Instituation {
    public static final int[] I = {0};

    private Instituation() {
    }
}
