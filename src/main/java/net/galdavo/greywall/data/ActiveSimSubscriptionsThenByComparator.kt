package net.galdavo.greywall.data

import android.telephony.SubscriptionInfo

private class ActiveSimSubscriptionsThenByComparator(private val thenBy: Comparator<SubscriptionInfo>) :
    Comparator<SubscriptionInfo> {
    override fun compare(p0: SubscriptionInfo, p1: SubscriptionInfo): Int {
        // A tie from thenBy falls back to subscriptionId, so equal entries still get a fixed
        // order.
        return thenBy.compare(p0, p1)
            .takeUnless { it == 0 }
            ?: p0.subscriptionId.compareTo(p1.subscriptionId)
    }
}
