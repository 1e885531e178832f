/*
 * Diagnostics sink whose logging, recording and clearing methods all do nothing; exportText always
 * returns an empty string, whatever snapshot it is given. The constructor only reads the
 * application context and keeps no reference to it, so instances hold no state and are cheap to
 * create per call.
 */
package net.galdavo.greywall.telephony.mms

import android.content.Context

class MmsDiagnosticsStore(
    context: Context
) {
    init {
        context.applicationContext
    }

    fun info(message: String) = Unit
    fun warn(message: String, error: Throwable? = null) = Unit
    fun record(event: String, details: Map<String, Any?> = emptyMap()) = Unit
    fun exportText(providerSnapshot: List<String> = emptyList()): String = ""
    fun clear() = Unit
}
