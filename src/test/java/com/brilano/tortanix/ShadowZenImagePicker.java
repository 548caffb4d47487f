package com.brilano.tortanix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the game's C++ side: records each OnImageSaved of ZenImagePicker as "ret|info". */
@Implements(ZenImagePicker.class)
public class ShadowZenImagePicker {
    public static final List<String> saved = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void OnImageSaved(int ret, String info) { saved.add(ret + "|" + info); }
}
