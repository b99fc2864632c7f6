/*
 * Defines one search suggestion that Gson reads from JSON through the SerializedName keys and Room
 * stores as a row of the recent-searches table. It can also be passed between Android components
 * as a Parcelable. cacheKey is the primary key, so the table holds at most one row per key.
 * lastModified has no JSON name; when the class is built in Kotlin without that argument, it takes
 * the current time.
 */
package com.lorranix.android.retro.dao.suggester

import android.os.Parcelable

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, so all of them,
 * including lastModified, travel in the parcel.
 */
@Parcelize
@Entity(
    tableName = "tbl_recent_searches"
)
/**
 * The display, query and search type fields are declared non-null, while the coverage fields,
 * SuggestionID and searchParameter are nullable.
 */
data class Address(
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "cache_key")
    @SerializedName("CacheKey")
    val cacheKey: String,

    @ColumnInfo(name = "suggestion_id")
    @SerializedName("SuggestionID")
    val SuggestionID: String?,

    @ColumnInfo(name = "coverage_city")
    @SerializedName("CoverageCity")
    val coverageCity: String?,

    @ColumnInfo(name = "coverage_lat")
    @SerializedName("CoverageLat")
    val coverageLat: String?,

    @ColumnInfo(name = "coverage_lon")
    @SerializedName("CoverageLon")
    val coverageLon: String?,

    @ColumnInfo(name = "coverage_state")
    @SerializedName("CoverageState")
    val coverageState: String?,

    @ColumnInfo(name = "zoverage_zip_code")
    @SerializedName("CoverageZipcode")
    val coverageZipcode: String?,

    @ColumnInfo(name = "display_line_1")
    @SerializedName("DisplayLine1")
    val displayLine1: String,

    @ColumnInfo(name = "display_line_2")
    @SerializedName("DisplayLine2")
    val displayLine2: String,

    @ColumnInfo(name = "display_text")
    @SerializedName("DisplayText")
    val displayText: String,

    @ColumnInfo(name = "query_string")
    @SerializedName("QueryString")
    val queryString: String,

    @ColumnInfo(name = "search_parameter")
    @SerializedName("SearchParameter")
    val searchParameter: String?,

    @ColumnInfo(name = "search_type")
    @SerializedName("SearchType")
    val searchType: String,

    @ColumnInfo(name = "last_updated")
    var lastModified: Long = System.currentTimeMillis()
): Parcelable
