package com.galraro.data.search.model

/** One result of a search, whatever its kind. */
interface SearchResult
