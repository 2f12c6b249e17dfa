package com.dorroren.player

import java.text.Normalizer

/** Shared text/sort helpers. */
object Text {
    /** accent + case fold, e.g. "Caméra" → "camera" */
    fun fold(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        val sb = StringBuilder(n.length)
        for (c in n) if (Character.getType(c) != Character.NON_SPACING_MARK.toInt())
            // Final sigma is mapped so words differing only in sigma form fold alike.
            sb.append(if (c == 'ς') 'σ' else Character.toLowerCase(c))   // Σ/σ/ς → σ
        return sb.toString()
    }

    /** sort key that ignores leading country/region prefixes like "| IT |", "[FR]", "(EN)"
     *  so prefixed items group by their real letter instead of '|'/'[' symbols. */
    fun sortKey(raw: String): String {
        val s = fold(raw).trim()
        var start = 0
        if (s.length > 3 && (s[0] == '|' || s[0] == '[' || s[0] == '(')) {
            // close is an index into s. The prefix is skipped only if its closer sits at 1..6,
            // e.g. "[fr] news" gives close 3, start 4, then spaces are skipped.
            val close = s.substring(1).indexOfFirst { it == '|' || it == ']' || it == ')' } + 1
            if (close in 1..6) start = close + 1
        }
        while (start < s.length && !s[start].isLetterOrDigit()) start++
        return if (start < s.length) s.substring(start) else s
    }

    /** natural order: numbers compare by value ("Line 2" < "Line 10") */
    val natural = Comparator<String> { a, b -> naturalCompare(a, b) }
    fun naturalCompare(a: String, b: String): Int {
        var i = 0; var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]; val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                // Leading zeros are skipped, so "007" equals "7". A longer digit run is larger,
                // and equal-length runs compare lexically.
                var ai = i; while (ai < a.length && a[ai] == '0') ai++
                var bj = j; while (bj < b.length && b[bj] == '0') bj++
                var ae = ai; while (ae < a.length && a[ae].isDigit()) ae++
                var be = bj; while (be < b.length && b[be].isDigit()) be++
                val aDigits = ae - ai; val bDigits = be - bj
                if (aDigits != bDigits) return aDigits.compareTo(bDigits)
                val cmp = a.substring(ai, ae).compareTo(b.substring(bj, be))
                if (cmp != 0) return cmp
                i = ae; j = be
            } else {
                if (ca != cb) return ca.compareTo(cb)
                i++; j++
            }
        }
        // With equal prefixes, the string with less left over sorts first.
        return (a.length - i).compareTo(b.length - j)
    }
}
