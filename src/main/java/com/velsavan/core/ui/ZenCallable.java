package com.velsavan.core.ui;

/**
 * A debug-view action: gets the view that was used and a second value (the activity for buttons,
 * the new state for check boxes).
 */
public interface ZenCallable<T1, T2> {
    Object call(T1 t1, T2 t2) throws Exception;
}
