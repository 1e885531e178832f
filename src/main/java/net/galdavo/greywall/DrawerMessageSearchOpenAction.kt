/*
 * Click action bound to one result, which it hands to onOpenResult on each call.
 */
package net.galdavo.greywall

internal class DrawerMessageSearchOpenAction(
    private val onOpenResult: (DrawerMessageSearchResult) -> Unit,
    private val result: DrawerMessageSearchResult,
) : () -> Unit {
    override fun invoke() {
        onOpenResult(result)
    }
}
