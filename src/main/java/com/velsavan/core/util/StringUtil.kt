/*
 * Holds string helpers that join a collection with a separator and build random strings of letters
 * and digits.
 */
package com.velsavan.core.util

import kotlin.jvm.JvmStatic
import kotlin.random.Random

object StringUtil {

    @JvmStatic
    fun join(spliter: String?, elements: Collection<String>?): String {

        // A null collection gives an empty string; a null separator is written as the text null by
        // StringBuffer.
        if (null == elements) {
            return ""
        }
        val buffer = StringBuffer()
        val iterator = elements.iterator()
        while (iterator.hasNext()) {
            buffer.append(iterator.next())
            // The separator goes only between items, so join(",", [a, b]) gives a,b.
            if (iterator.hasNext()) {
                buffer.append(spliter)
            }
        }
        return buffer.toString()
    }

    @JvmStatic
    fun genRandom(length: Int): String {
        val alphabet = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        // Picks each character from the 62 letters and digits; a length of zero or less gives an
        // empty string.
        return(1..length).map {alphabet[Random.nextInt(0, alphabet.size)]}.joinToString("")
    }


}
