/*
 * Avatar sources are stored by name, so renaming one drops it from saved orders.
 */
package net.galdavo.greywall.core.storage

enum class AvatarSource {
    LOCAL,
    CONTACT,
    GRAVATAR,
}
