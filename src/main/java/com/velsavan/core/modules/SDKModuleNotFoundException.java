/*
 * Unchecked exception whose message names the SDK module class that was not registered.
 */
package com.velsavan.core.modules;

public class SDKModuleNotFoundException extends RuntimeException {
    public SDKModuleNotFoundException(Class<? extends SDKModule> moduleClass) {
        super("SDK module not registered: " + moduleClass.getName());
    }
}
