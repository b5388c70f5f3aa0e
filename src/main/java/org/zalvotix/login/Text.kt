/*
 * Drops control, format, line-separator and paragraph-separator characters, collapses runs of
 * spaces, trims, then truncates.
 */
package org.zalvotix.login

object Text {
    const val NAME_MAX = 60
    const val PERSON_MAX = 40
    const val ADDRESS_MAX = 120

    fun clean(s: String?, max: Int): String {
        if (s == null) return ""
        val sb = StringBuilder()
        for (ch in s) {
            val t = Character.getType(ch)
            if (Character.isISOControl(ch) || t == Character.FORMAT.toInt()
                || t == Character.LINE_SEPARATOR.toInt() || t == Character.PARAGRAPH_SEPARATOR.toInt()
            ) continue
            sb.append(ch)
        }
        // Tabs are control characters, so they are removed rather than turned into spaces, and
        // "a\tb" becomes "ab".
        return sb.toString().replace(Regex(" {2,}"), " ").trim().take(max)
    }
}
