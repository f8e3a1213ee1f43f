/*
 * Checks EntitlementInfos against a three-entry map. It covers filtering to active entries in
 * insertion order and a Parcel round trip that keeps equality, hash code, key order and the active
 * view. It also checks that changing one value breaks equality.
 */
package com.revenuecat.purchases

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntitlementInfosTest {
    /**
     * linkedMapOf keeps the insertion order pro, trial, extra, which the key-order assertions rely
     * on.
     */
    private val all = linkedMapOf(
        "pro" to EntitlementInfo(true),
        "trial" to EntitlementInfo(false),
        "extra" to EntitlementInfo(true)
    )

    @Test
    fun activeEntitlementsKeepOnlyActiveEntries() {
        // pro and extra are active and trial is not, so the result is [pro, extra] in that order.
        assertEquals(listOf("pro", "extra"), EntitlementInfos(all).activeEntitlements.keys.toList())
        assertEquals(emptyMap<String, EntitlementInfo>(), EntitlementInfos(emptyMap()).activeEntitlements)
    }

    @Test
    fun parcelRoundTripGivesAnEqualValue() {
        // The empty map checks that a parcel with no entries reads back equal.
        for (entitlements in listOf(all, emptyMap())) {
            val original = EntitlementInfos(entitlements)
            val parcel = Parcel.obtain()
            original.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val read = EntitlementInfos.CREATOR.createFromParcel(parcel)
            parcel.recycle()

            assertEquals(original, read)
            assertEquals(original.hashCode(), read.hashCode())
            // Compares lists, so key order must survive the parcel, not just the set of keys.
            assertEquals(entitlements.keys.toList(), read.allEntitlements.keys.toList())
            assertEquals(original.activeEntitlements, read.activeEntitlements)
        }
    }

    @Test
    fun equalityComparesEntriesByValue() {
        // Same keys, but trial is now active, so the two instances differing shows that equality
        // looks at the EntitlementInfo values.
        val changed = LinkedHashMap(all).apply { put("trial", EntitlementInfo(true)) }
        assertNotEquals(EntitlementInfos(all), EntitlementInfos(changed))
    }
}
