/*
 * A send either succeeds with a part count and optional address, or fails with a reason.
 */
package net.galdavo.greywall.data

sealed interface SendResult {
    data class Success(
        val smsParts: Int,
        val conversationAddress: String? = null
    ) : SendResult
    data class Failure(val reason: String) : SendResult
}
