// Stand-in for the phone's SMS service (the "isms" binder service, ISms, that the phone process
// serves; Robolectric has none). SmsManager asks it which subscription sends SMS before it divides
// a message; it answers with the default SMS subscription of SubscriptionManager (shadowed by
// Robolectric). The sends themselves are recorded by Robolectric's ShadowSmsManager. The host and
// tests register it with ShadowServiceManager.addBinderService("isms", ISms::class.java, CarrierSmsService()).
package com.android.phone

import android.os.Binder
import android.os.IBinder
import android.telephony.SubscriptionManager
import com.android.internal.telephony.ISms

class CarrierSmsService : ISms.Default() {
    private val binder = Binder()

    override fun getPreferredSmsSubscription(): Int = SubscriptionManager.getDefaultSmsSubscriptionId()

    override fun asBinder(): IBinder = binder
}
