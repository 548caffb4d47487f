package com.velsavan.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues a module finds in its own setup (SDKModule.validateModule), shown by the core debug view.
 */
public class ZenModuleValidationResult {
    public static class Issue {
        public final String title;
        public final String detail;

        Issue(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }
    }

    private final List<Issue> issues = new ArrayList<>();

    public void addIssue(String title, String detail) {
        issues.add(new Issue(title, detail));
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
