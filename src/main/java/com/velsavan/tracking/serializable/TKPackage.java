/*
 * Immutable queue entry pairing a destination URL with its content. Equality and hashing use both
 * fields, so two packages with the same URL and content count as the same entry. isUrlValid
 * accepts only http and https addresses.
 */
package com.velsavan.tracking.serializable;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

/**
 * One package of a TKPackageQueue: the address it goes to and its content. Kept in the queue's
 * file, so it is Serializable.
 */
public class TKPackage implements Serializable {
    private final String url;
    private final String content;

    public TKPackage(String url, String content) {
        this.url = url;
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public boolean isUrlValid() {
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TKPackage)) {
            return false;
        }
        TKPackage other = (TKPackage) o;
        // Objects.equals treats two null fields as equal, so packages with null URL or content
        // still compare by value.
        return Objects.equals(url, other.url) && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, content);
    }

    @Override
    public String toString() {
        return url + " " + content;
    }
}
