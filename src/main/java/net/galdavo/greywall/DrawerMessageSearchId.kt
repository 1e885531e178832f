/*
 * Uses a search result's own id as its string key.
 */
package net.galdavo.greywall

internal object DrawerMessageSearchId : (DrawerMessageSearchResult) -> String {
    override fun invoke(result: DrawerMessageSearchResult): String {
        return result.id
    }
}
