/*
 * Finds placeholders written as [<name/>] in text, and checks that the opening and closing markers
 * appear equally often.
 */
package com.lanlalix.reach.library.core.helpers

import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

object VariableHelper {
    fun findVariablesInText(text: String): List<MatchResult> {
        return Regex("\\[<(.*?)/>\\]", RegexOption.IGNORE_CASE).findAll(text).toList()
    }

    fun hasValidVariables(text: String): Boolean {
        // A split yields one more piece than there are separators, hence the minus one.
        val initialTags = text.split("[<").size - 1
        val endTags = text.split("/>").size - 1
        return initialTags == endTags
    }
}
