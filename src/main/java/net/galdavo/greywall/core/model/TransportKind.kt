/*
 * Message transport kinds: SMS or MMS, the two values SpamMessage can carry.
 */
package net.galdavo.greywall.core.model

enum class TransportKind {
    SMS,
    MMS
}
