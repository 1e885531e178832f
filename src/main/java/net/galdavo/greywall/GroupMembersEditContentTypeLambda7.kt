/*
 * Turns an index into contentType's value for the item it selects.
 */
package net.galdavo.greywall

internal class GroupMembersEditContentTypeLambda7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
