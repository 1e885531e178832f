/*
 * Maps an index to key's value for the item there.
 */
package net.galdavo.greywall

internal class GroupMembersEditKeyLambda2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
