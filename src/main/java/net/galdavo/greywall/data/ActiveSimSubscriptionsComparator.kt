package net.galdavo.greywall.data

import android.telephony.SubscriptionInfo

private class ActiveSimSubscriptionsComparator : Comparator<SubscriptionInfo> {
    // Subscriptions without a valid SIM slot index sort last.
    override fun compare(p0: SubscriptionInfo, p1: SubscriptionInfo): Int {
        // A negative slot index maps to Int.MAX_VALUE, so those subscriptions sort after every
        // real slot.
        val slotA = if (p0.simSlotIndex >= 0) p0.simSlotIndex else Int.MAX_VALUE
        val slotB = if (p1.simSlotIndex >= 0) p1.simSlotIndex else Int.MAX_VALUE
        return slotA.compareTo(slotB)
    }
}
