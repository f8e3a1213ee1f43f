/*
 * Holds a map of entitlement identifiers to EntitlementInfo and builds the subset whose isActive
 * is true once, at construction. Parceling writes only the full map, as a count followed by
 * identifier and entry pairs. Creator reads them back in the same order and passes them to the
 * constructor, so the active map is rebuilt rather than read. equals and hashCode compare both
 * maps.
 */
package com.revenuecat.purchases

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds a mapping of entitlement identifiers to [EntitlementInfo].
 * Access to [activeEntitlements] to determine which entitlements are active.
 */
class EntitlementInfos(
    /**
     * Map of identifiers to [EntitlementInfo]s.
     * @see EntitlementInfo
     */
    val allEntitlements: Map<String, EntitlementInfo>
) : Parcelable {
    /**
     * Map of identifiers to active [EntitlementInfo]s.
     * @see EntitlementInfo
     */
    val activeEntitlements: Map<String, EntitlementInfo>

    /**
     * Keeps the iteration order of allEntitlements; for example {pro: active, basic: inactive}
     * gives {pro}.
     */
    init {
        val activeEntitlements = mutableMapOf<String, EntitlementInfo>()
        for ((identifier, entitlementInfo) in allEntitlements) {
            if (entitlementInfo.isActive) {
                activeEntitlements[identifier] = entitlementInfo
            }
        }
        this.activeEntitlements = activeEntitlements
    }

    override fun describeContents(): Int {
        return 0
    }
    override fun hashCode(): Int {
        var result = allEntitlements.hashCode()
        result = 31 * result + activeEntitlements.hashCode()
        return result
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as EntitlementInfos

        if (allEntitlements != other.allEntitlements) return false
        if (activeEntitlements != other.activeEntitlements) return false

        return true
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Format is the entry count, then each identifier followed by that entry's own parcel
        // data; createFromParcel must read in this exact order.
        dest.writeInt(allEntitlements.size)
        for ((key, value) in allEntitlements) {
            dest.writeString(key)
            value.writeToParcel(dest, 0)
        }
    }

    class Creator : Parcelable.Creator<EntitlementInfos> {
        override fun createFromParcel(source: Parcel): EntitlementInfos {
            val size = source.readInt()
            // The key type is String? because readString can return null; the map is cast
            // unchecked to non-null keys below.
            val entitlements = LinkedHashMap<String?, EntitlementInfo>(size)
            for (i in 0 until size) {
                val identifier = source.readString()
                // Reads the entry written by value.writeToParcel right after its identifier.
                val entitlementInfo = EntitlementInfo.CREATOR.createFromParcel(source)
                entitlements[identifier] = entitlementInfo
            }

            @Suppress("UNCHECKED_CAST")
            return EntitlementInfos(entitlements as Map<String, EntitlementInfo>)
        }

        override fun newArray(size: Int): Array<EntitlementInfos?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EntitlementInfos> = Creator()
    }
}
