/*
 * Holds an ad's native pointer; resetCppPointer zeroes it, then calls the subclass destroy.
 */
package com.brilano.adv2;

public abstract class ZAdInstanceBase {
    protected long m_cppPointer = 0;

    protected ZAdInstanceBase(long cppPointer) {
        m_cppPointer = cppPointer;
    }

    protected void resetCppPointer() {
        m_cppPointer = 0;
        destroy();
    }

    protected abstract void destroy();
}
