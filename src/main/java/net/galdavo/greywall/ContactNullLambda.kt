/*
 * Ignores its argument and returns null for any item it is given.
 */
package net.galdavo.greywall

private object ContactNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
