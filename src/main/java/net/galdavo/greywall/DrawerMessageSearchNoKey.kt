/*
 * Gives every search result a null key, since Nothing? allows no other value.
 */
package net.galdavo.greywall

object DrawerMessageSearchNoKey : (DrawerMessageSearchResult) -> Nothing? {
    override fun invoke(item: DrawerMessageSearchResult): Nothing? {
        return null
    }
}
