/*
 * Ten delivery states covering receiving, sending, retrying, failure and draft messages.
 */
package net.galdavo.greywall.core.model

enum class MessageDeliveryStatus {
    DOWNLOADING,
    RECEIVED,
    QUEUED,
    SENDING,
    SENT,
    DELIVERED,
    UNCONFIRMED,
    RETRYING,
    FAILED,
    DRAFT
}
