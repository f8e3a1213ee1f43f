/*
 * A Parcelable value holding one flag, written as a single int. The nested Creator, exposed as
 * CREATOR, rebuilds it from that int.
 */
package com.revenuecat.purchases

import android.os.Parcel
import android.os.Parcelable

/**
 * One entitlement held in [EntitlementInfos]; equal entitlements compare by value.
 */
data class EntitlementInfo(
    /**
     * True when the entitlement is active.
     */
    val isActive: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isActive) 1 else 0)
    }

    class Creator : Parcelable.Creator<EntitlementInfo> {
        override fun createFromParcel(source: Parcel): EntitlementInfo {
            // Reads the one int that writeToParcel wrote; any nonzero value gives true, so 1
            // round-trips to an equal value.
            return EntitlementInfo(source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<EntitlementInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EntitlementInfo> = Creator()
    }
}
