/*
 * Key function that returns null for every item, supplying no key.
 */
package net.galdavo.greywall

object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
