/*
 * Requests an avatar over HTTP for a hash and maps the response to a GravatarFetchResult. The base
 * address comes from a system property, falling back to gravatar.com. The query asks for a
 * 256-pixel, g-rated image and a 404 when none exists, so a missing avatar becomes NotFound rather
 * than a default picture.
 */
package net.galdavo.greywall.data

import java.net.HttpURLConnection
import java.net.URL

/**
 * The Gravatar server's address; the system property greywall.gravatar.url points the fetcher at
 * another one (the stand-in on this machine), e.g. http://127.0.0.1:41234.
 */
private fun gravatarUrl(): String = System.getProperty("greywall.gravatar.url") ?: "https://gravatar.com"

class HttpGravatarFetcher : GravatarFetcher {
    override fun fetch(hash: String): GravatarFetchResult {
        // Exceptions from building the URL, connecting or reading land in getOrElse and become
        // Failure, using the exception message or a fixed text.
        return runCatching {
            val connection =
                (URL("${gravatarUrl()}/avatar/$hash?s=256&r=g&d=404")
                    .openConnection() as HttpURLConnection)
            // Both the connect and the read wait are capped at 8 seconds.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = true
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // A missing Content-Type becomes an empty string, so it fails the image
                        // check below instead of throwing.
                        val mimeType = connection.contentType.orEmpty()
                        if (!mimeType.startsWith("image/", ignoreCase = true)) {
                            return@runCatching GravatarFetchResult.Failure("Gravatar returned a non-image response")
                        }
                        // 2 MiB download limit
                        if (connection.contentLength > 2097152) {
                            // contentLength is -1 when the server declares no length, so this
                            // check passes in that case.
                            return@runCatching GravatarFetchResult.Failure(
                                "Gravatar image is larger than 2 MiB"
                            )
                        }
                        GravatarFetchResult.Found(
                            connection.inputStream.use {
                                it.readBounded(2097152, "Gravatar image")
                            },
                            mimeType
                        )
                    }

                    HttpURLConnection.HTTP_NOT_FOUND -> GravatarFetchResult.NotFound
                    else -> GravatarFetchResult.Failure(
                        "Gravatar returned HTTP ${connection.responseCode}"
                    )
                }
            } finally {
                // Runs on the early returns as well, so every path releases the connection.
                connection.disconnect()
            }
        }.getOrElse { GravatarFetchResult.Failure(it.message ?: "Gravatar sync failed") }
    }
}
