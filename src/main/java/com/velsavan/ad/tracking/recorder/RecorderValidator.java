package com.velsavan.ad.tracking.recorder;

import com.google.gson.JsonObject;

/**
 * Decides how long a recorder's record set lives: a set whose signature is no longer valid is
 * replaced by a new, empty one.
 */
public interface RecorderValidator {
    boolean checkRecordSetSignatureValid(JsonObject recordSet);

    JsonObject createNewRecordSetWithSignature();
}
