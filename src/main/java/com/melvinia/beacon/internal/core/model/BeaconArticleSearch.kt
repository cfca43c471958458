/*
 * Holds one docs search result, plus the search response that wraps a page of results. Parceling
 * writes the four strings in field order. The creator reads them back in the same order and turns
 * any null it reads into an empty string.
 */
package com.melvinia.beacon.internal.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One search result. Parcelable so the result list survives recreation of the search screen.
 */
data class BeaconArticleSearch(
    val id: String = "",
    val name: String = "",
    val preview: String = "",
    val url: String = ""
) : Parcelable {

    /**
     * The order here must match the reads in createFromParcel, since a Parcel keeps no field
     * names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(preview)
        parcel.writeString(url)
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BeaconArticleSearch> {
            override fun createFromParcel(parcel: Parcel): BeaconArticleSearch {
                // A null string from the parcel becomes "", which keeps every field non-null.
                return BeaconArticleSearch(
                    id = parcel.readString() ?: "",
                    name = parcel.readString() ?: "",
                    preview = parcel.readString() ?: "",
                    url = parcel.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<BeaconArticleSearch?> = arrayOfNulls(size)
        }
    }
}

/**
 * The body of a search call: the results of one page and its paging block.
 */
data class BeaconArticleSearchApi(
    val items: List<BeaconArticleSearch> = emptyList(),
    val paging: BeaconPaging = BeaconPaging()
)
