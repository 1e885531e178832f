/*
 * Key function for member lists that returns null for every item.
 */
package net.galdavo.greywall

object GroupMembersNoKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
