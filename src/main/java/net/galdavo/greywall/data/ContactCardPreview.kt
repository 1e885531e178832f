package net.galdavo.greywall.data

/**
 * A vCard attachment read for display before it is added to the contacts; sourceName is the
 * attachment's file name.
 */
data class ContactCardPreview(
    val sourceName: String,
    val displayName: String,
    val phones: List<String>,
    val emails: List<String>,
)
