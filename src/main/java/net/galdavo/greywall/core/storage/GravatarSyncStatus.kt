/*
 * Enumerates the four Gravatar sync states: NEVER, FOUND, NOT_FOUND and ERROR.
 */
package net.galdavo.greywall.core.storage

enum class GravatarSyncStatus { NEVER, FOUND, NOT_FOUND, ERROR }
