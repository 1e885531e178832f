/*
 * Startup cache recording hooks taking counts; each body is empty, so calls do nothing.
 */
package net.galdavo.greywall

internal fun recordStartupCacheFullSnapshot(messages: Int, conversations: Int) {
}

internal fun recordStartupCacheConversationCache(conversations: Int) {
}

internal fun recordStartupCacheEmpty() {
}
