package net.galdavo.greywall

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.skia.Image as SkiaImage

/**
 * Round avatar: the avatar bytes when they decode, else the photo at photoUri, else the name's
 * first letter on a circle coloured from the name, so one contact keeps one colour.
 */
@Composable
internal fun ContactAvatar(
    name: String,
    photoUri: String?,
    modifier: Modifier = Modifier,
    avatarBytes: ByteArray? = null,
    avatarMimeType: String? = null,
) {
    // Bytes declared as something other than an image are not decoded.
    val bytes = avatarBytes?.takeIf { avatarMimeType == null || avatarMimeType.startsWith("image/") }
    // Keyed on bytes and uri. Note that ByteArray keys compare by identity, so a new array with
    // the same content decodes again.
    val image = rememberDecodedImage(bytes, photoUri)
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(CircleShape),
        )
    } else {
        val colors = MaterialTheme.colorScheme
        // floorMod keeps the index in 0..2 even for a negative hashCode. For example, -7 gives 2,
        // while -7 % 3 is -1.
        val (background, foreground) = when (Math.floorMod(name.hashCode(), 3)) {
            0 -> colors.primaryContainer to colors.onPrimaryContainer
            1 -> colors.secondaryContainer to colors.onSecondaryContainer
            else -> colors.tertiaryContainer to colors.onTertiaryContainer
        }
        Box(
            modifier = modifier.clip(CircleShape).background(background),
            contentAlignment = Alignment.Center,
        ) {
            // A blank or empty name shows "?".
            Text(
                text = name.trim().firstOrNull()?.uppercase() ?: "?",
                color = foreground,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Decodes in-memory image bytes, or else the picture at a content or file uri; null when neither
 * is given or the picture cannot be read or decoded.
 */
@Composable
internal fun rememberDecodedImage(bytes: ByteArray?, uri: String?): ImageBitmap? {
    val context = LocalContext.current
    return remember(bytes, uri) {
        // Any failure (a bad uri, an unreadable stream, undecodable bytes) gives null, so nothing
        // is thrown into composition.
        runCatching {
            // Bytes win over the uri. The uri is read only when bytes are null.
            val encoded = bytes ?: uri?.let { source ->
                context.contentResolver.openInputStream(Uri.parse(source))?.use { it.readBytes() }
            }
            encoded?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
        }.getOrNull()
    }
}
