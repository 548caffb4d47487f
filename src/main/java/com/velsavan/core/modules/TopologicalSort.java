package com.velsavan.core.modules;

import com.velsavan.core.LogTool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders modules so that each comes after the modules it depends on (SDKModule.getDependencies).
 * Dependencies that are not in the list are ignored; modules caught in a cycle keep their given
 * order at the end.
 */
public class TopologicalSort {
    private final List<SDKModule> sorted = new ArrayList<>();

    public TopologicalSort(List<SDKModule> modules) {
        Set<SDKModule> left = new LinkedHashSet<>(modules);
        boolean progress = true;
        while (!left.isEmpty() && progress) {
            progress = false;
            for (SDKModule module : new ArrayList<>(left)) {
                if (!dependsOnAny(module, left)) {
                    sorted.add(module);
                    left.remove(module);
                    progress = true;
                }
            }
        }
        if (!left.isEmpty()) {
            LogTool.e("tortanix", "circular module dependencies: %s", left);
            sorted.addAll(left);
        }
    }

    private static boolean dependsOnAny(SDKModule module, Set<SDKModule> modules) {
        for (Class<? extends SDKModule> dependency : module.getDependencies()) {
            for (SDKModule other : modules) {
                if (other != module && other.getClass().equals(dependency)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<SDKModule> getSorted() {
        return sorted;
    }
}
