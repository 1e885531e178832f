/*
 * Returns null for any argument; a singleton holding no state.
 */
package net.galdavo.greywall

internal object GroupMembersEditNullKeyLambda5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
