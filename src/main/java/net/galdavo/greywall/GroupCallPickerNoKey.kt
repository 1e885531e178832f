/*
 * Key function that returns null for every item it gets.
 */
package net.galdavo.greywall

object GroupCallPickerNoKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
