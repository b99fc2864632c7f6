/*
 * Holds a suggestion reply that Gson fills from the JSON keys "SearchTypes" and "Suggestions".
 */
package com.lorranix.android.retro.dao.suggester

import com.google.gson.annotations.SerializedName

/**
 * Either field is null when its key is absent from the JSON.
 */
data class SuggestionResponse(
    @SerializedName("SearchTypes")
    val searchTypes: List<SearchType>?,
    @SerializedName("Suggestions")
    val suggestions: Map<String, List<Address>>?
)
