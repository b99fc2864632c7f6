/*
 * Describes a search category read from JSON: its display text, icon value and type code.
 */
package com.lorranix.android.retro.dao.suggester

import com.google.gson.annotations.SerializedName

data class SearchType(
    @SerializedName("DisplayText") val displayText: String,
    @SerializedName("Icon") val icon: String,
    @SerializedName("SearchType") val searchType: String
)
