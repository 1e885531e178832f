/*
 * Declares one call that turns an avatar hash into a GravatarFetchResult; HttpGravatarFetcher
 * implements it over HTTP.
 */
package net.galdavo.greywall.data

interface GravatarFetcher {
    fun fetch(hash: String): GravatarFetchResult
}
