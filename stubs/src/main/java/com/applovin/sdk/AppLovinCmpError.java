// Stand-in for the AppLovin SDK's consent flow error (the stand-in's flow never fails).
package com.applovin.sdk;

public class AppLovinCmpError {
    private final String message;

    public AppLovinCmpError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AppLovinCmpError{" + message + "}";
    }
}
