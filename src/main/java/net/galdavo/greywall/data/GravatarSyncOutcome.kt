/*
 * Lists the four outcomes a Gravatar sync can report, including having no email.
 */
package net.galdavo.greywall.data

enum class GravatarSyncOutcome { FOUND, NOT_FOUND, NO_EMAIL, ERROR }
