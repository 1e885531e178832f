/*
 * Content-type function that ignores its argument and always returns null.
 */
package net.galdavo.greywall

internal object NullContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
