/*
 * Holds a session id, a device id and optional event properties, with field names mapped from
 * snake_case JSON keys by Gson, and can be passed through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must stay in the same order: a long, a string, a presence byte, then
 * the nested parcelable.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AmplitudeSession(
    @SerializedName(value = "session_id") val sessionId: Long,
    @SerializedName(value = "device_id") val deviceId: String,
    @SerializedName(value = "event_properties")
    val eventProperties: EventProperties? = null
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flag: Int) {
        dest.run {
            writeLong(sessionId)
            writeString(deviceId)
            // A flag byte goes before the nested object so the reader knows whether one follows: 1
            // means present, 0 means null.
            if (eventProperties != null) {
                writeByte(1)
                writeParcelable(eventProperties, flag)
            } else {
                writeByte(0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AmplitudeSession> =
            object : Parcelable.Creator<AmplitudeSession> {
                override fun createFromParcel(source: Parcel): AmplitudeSession {
                    return source.run {
                        // Named arguments are evaluated in the order written, which matches the
                        // write order. The non-null assertion throws if the parcel holds a null
                        // string.
                        AmplitudeSession(
                            sessionId = readLong(),
                            deviceId = readString()!!,
                            eventProperties = if (readByte() == 1.toByte()) {
                                readParcelable(EventProperties::class.java.classLoader)
                            } else {
                                null
                            }
                        )
                    }
                }

                override fun newArray(size: Int): Array<AmplitudeSession?> = arrayOfNulls(size)
            }
    }
}
