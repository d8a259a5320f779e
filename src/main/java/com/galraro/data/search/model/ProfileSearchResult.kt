/*
 * Profile search hit; having no score, findTopResult never picks it.
 */
package com.galraro.data.search.model

data class ProfileSearchResult(
        val id: Int,
        val name: String,
        val image: String?,
        val isVerified: Boolean
) : SearchResult
