package app.auto

import android.util.Log
import app.util2.StringUtils
import java.util.Locale

object SearchTermMatcher {

    // German stop words
    private val stopWords = listOf("der", "die", "das", "des", "ein","eine", "eines",
        "einer", "einen", "ab", "an", "auf", "aus", "bei", "bis", "durch", "für", "in", "mit", "nach", "ob",
        "um", "von", "vor", "zu")

    private fun containsWholeWord(term: String, terms: List<String>) : Boolean {
        // matches the term only where it is not surrounded by other letters, ignoring case
        val regex = "(?i)(?<!\\p{L})${Regex.escape(term)}(?!\\p{L})".toRegex()
        for (t in terms.indices) {
            val counter = regex.find(terms[t])
            if (counter != null) {
                return true
            }
        }
        return false
    }

    fun matchesQuery(queryTerm: String, candidateTerm: String?, wholeTermMatch: Boolean): Boolean {

        if (candidateTerm != null) {
            when (wholeTermMatch) {
                false -> if (candidateTerm.lowercase(Locale.getDefault()).contains(queryTerm.lowercase(Locale.getDefault()), ignoreCase = true)) {
                    Log.d("logging_audio_auto", "found substring match: $queryTerm")
                    return true
                }

                true -> {
                    // Tokens are split on single spaces only, so punctuation stays inside a token.
                    // The regex still matches across it, because punctuation is not a letter.
                    val candidateTokens = candidateTerm.lowercase(Locale.getDefault()).split(" ")
                    if (containsWholeWord(queryTerm, candidateTokens)) {
                        Log.d("logging_audio_auto", "found whole term match: $queryTerm")
                        return true
                    }
                }
            }
        }
        return false
    }

    fun sanitizeTerm(queryTerm: String?) : String? {
        if (StringUtils.isNullOrEmpty(queryTerm)) {
            return queryTerm
        }
        // ensure only tokens in a safe character range remain (removes unpredictable unicode)
        val regex = "[^A-Za-z0-9 ]".toRegex()
        return regex.replace(queryTerm!!, "")
    }

    /**
     * If any term is a stop word, only the stop words are returned, for example ["die","katze"]
     * gives ["die"]. Otherwise the same list instance comes back. The check ignores case.
     */
    fun filterStopWords(terms: MutableList<String>): MutableList<String> {
        val filteredTerms = mutableListOf<String>()
        for (term in terms) {
            // if the query terms are stop words - return those terms and we will search for those
            if (containsWholeWord(term, stopWords)) {
                filteredTerms.add(term)
            }
        }
        // we found some stop words - search for them
        if (filteredTerms.size > 0) {
            return filteredTerms
        }
        // we didn't find any stop words - search for the query terms
        return terms
    }
}
