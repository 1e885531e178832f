/*
 * A key function that ignores its item and always returns null.
 */
package net.galdavo.greywall

internal val conversationItemNoKey: ((Any) -> Any?) = { null }
