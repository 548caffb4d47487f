package com.velsavan.core;

public interface ZenHTMLListener {
    /** @param isShown whether the page was shown */
    void onHTMLDialogShown(boolean isShown);

    void onHTMLDialogClosed();
}
