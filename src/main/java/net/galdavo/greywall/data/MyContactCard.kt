/*
 * Holds a name, phone and email, deriving labels that fall back to fixed text when fields are
 * blank.
 */
package net.galdavo.greywall.data

data class MyContactCard(
    val name: String,
    val phone: String,
    val email: String
) {
    val hasShareableContent: Boolean
        get() = name.isNotBlank() || phone.isNotBlank() || email.isNotBlank()

    val displayName: String
        get() = name.ifBlank { "My contact card" }

    val summary: String
        get() = listOf(phone.trim(), email.trim())
            .filter(String::isNotBlank)
            .joinToString(" • ")
            .ifBlank { "Add details in Settings" }

    val fileNameBase: String
        get() = name.ifBlank { "my-contact-card" }
}
