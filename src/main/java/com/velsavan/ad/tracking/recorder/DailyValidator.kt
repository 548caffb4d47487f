/*
 * Keeps a record set valid only for the UTC calendar day it was stamped with. It writes a
 * "yyyy-MM-dd" string under "date" when creating a set and later compares that string with
 * today's.
 */
package com.velsavan.ad.tracking.recorder

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

// A record set stays valid only during the UTC day it was created on.
class DailyValidator : RecorderValidator {

    /**
     * UTC keeps the day boundary the same on every device whatever its local zone, so a set
     * stamped just before UTC midnight stops matching right after it.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd").apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun checkRecordSetSignatureValid(recordSet: JsonObject): Boolean {
        return try {
            // A missing "date" gives null, which never equals today's string, so the result is
            // false. A value that is not a primitive makes asString throw, and the catch turns
            // that into false.
            recordSet.get("date")?.asString == getCurrentYMD()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun createNewRecordSetWithSignature(): JsonObject {
        return JsonObject().apply {
            addProperty("date", getCurrentYMD())
        }
    }

    fun getCurrentYMD(): String {
        return dateFormat.format(Date())
    }
}
