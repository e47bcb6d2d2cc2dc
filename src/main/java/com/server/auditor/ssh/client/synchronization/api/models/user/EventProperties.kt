/*
 * Wraps a single integer purchasingTime that Gson reads from the JSON key of the same name. It is
 * parcelled as one int so it can nest inside AmplitudeSession's parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventProperties(
    @SerializedName(value = "purchasingTime") val purchasingTime: Int
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flag: Int) {
        // Exactly one int is written, so createFromParcel reads exactly one back. Any added field
        // must be written and read in the same position.
        dest.run { writeInt(purchasingTime) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventProperties> =
            object : Parcelable.Creator<EventProperties> {
                override fun createFromParcel(source: Parcel): EventProperties {
                    return source.run {
                        EventProperties(
                            purchasingTime = readInt()
                        )
                    }
                }

                override fun newArray(size: Int): Array<EventProperties?> = arrayOfNulls(size)
            }
    }
}
