/*
 * Names the three compression actions that a preflight result can carry.
 */
package net.galdavo.greywall.data

enum class MmsCompressionAction {
    RESIZE_IMAGE,
    GIF_FIRST_FRAME,
    NONE
}
