package net.galdavo.greywall.telephony.provider

import net.galdavo.greywall.core.model.TransportKind

/**
 * Nullable fields default to null when the source row lacks them; participants and attachments
 * default to empty lists, so callers never need a null check on either.
 */
data class TelephonyMessage(
    val id: Long,
    val address: String,
    val body: String,
    val timestampEpochMillis: Long,
    val incoming: Boolean,
    val read: Boolean,
    val transport: TransportKind,
    val attachmentName: String? = null,
    val sender: String? = null,
    val participants: List<String> = emptyList(),
    val attachments: List<TelephonyAttachment> = emptyList(),
    val transactionId: String? = null,
    val contentLocation: String? = null,
    val subject: String? = null,
    val dateSentEpochMillis: Long? = null,
    val providerBox: Int? = null,
    val mmsMessageType: Int? = null,
    val providerStatus: Int? = null,
    val providerErrorCode: Int? = null,
    val retrieveStatus: Int? = null,
    val responseStatus: Int? = null,
    val subscriptionId: Int? = null
)
