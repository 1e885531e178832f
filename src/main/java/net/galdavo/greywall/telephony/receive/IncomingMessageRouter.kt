package net.galdavo.greywall.telephony.receive

import net.galdavo.greywall.telephony.mms.MmsPduCodec

/**
 * Byte-signature MMS media sniffer: finds a JPEG, PNG, GIF or HEIF/HEIC image embedded in raw
 * MMS bytes by its magic header and cuts out the span up to the format's end marker.
 * */

private val JPEG_START = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
private val JPEG_END = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
private val PNG_START = byteArrayOf(
    0x89.toByte(),
    0x50.toByte(),
    0x4E.toByte(),
    0x47.toByte(),
    0x0D.toByte(),
    0x0A.toByte(),
    0x1A.toByte(),
    0x0A.toByte(),
)
private val PNG_IEND = byteArrayOf(0x49.toByte(), 0x45.toByte(), 0x4E.toByte(), 0x44.toByte())
private val GIF_87A = "GIF87a".toByteArray(Charsets.UTF_8)
private val GIF_89A = "GIF89a".toByteArray(Charsets.UTF_8)
private const val GIF_TRAILER: Byte = 0x3B
private val FTYP_BOX = "ftyp".toByteArray(Charsets.UTF_8)
private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "hevx")
private val HEIF_BRANDS = HEIC_BRANDS + setOf("heif", "mif1", "msf1")

/**
 * Best-effort byte-signature sniffer for MMS bytes. Tries JPEG, PNG, GIF and HEIF in that order
 * and returns the first image part found, or `null` if none matches.
 */
fun sniffMmsImagePart(bytes: ByteArray): MmsPduCodec.Part? =
    sniffJpeg(bytes) ?: sniffPng(bytes) ?: sniffGif(bytes) ?: sniffHeif(bytes)

private fun sniffJpeg(bytes: ByteArray): MmsPduCodec.Part? {
    val off = indexOfPattern(bytes, JPEG_START)
    if (off < 0) return null
    val lastTwo = lastIndexOfPattern(bytes, JPEG_END, off + JPEG_START.size)
    // The EOI search starts past the header, so -1 for a missing marker also fails this check.
    if (lastTwo <= off) return null
    // FFD9 is the JPEG End of Image (EOI) marker; take the last one.
    val slice = bytes.copyOfRange(off, lastTwo + JPEG_END.size)
    return MmsPduCodec.Part("image/jpeg", "mms-image.jpg", slice)
}

private fun sniffPng(bytes: ByteArray): MmsPduCodec.Part? {
    val off = indexOfPattern(bytes, PNG_START)
    if (off < 0) return null
    val iend = indexOfPattern(bytes, PNG_IEND, off + PNG_START.size)
    // Rejects a stream truncated before the CRC that follows the IEND type.
    if (iend < 0 || iend + 8 > bytes.size) return null
    // 8 bytes = PNG_IEND(4) + CRC(4)
    val slice = bytes.copyOfRange(off, iend + 8)
    return MmsPduCodec.Part("image/png", "mms-image.png", slice)
}

private fun sniffGif(bytes: ByteArray): MmsPduCodec.Part? {
    // When both headers occur, the earlier offset wins.
    val off = listOf(GIF_87A, GIF_89A).map { indexOfPattern(bytes, it) }.filter { it >= 0 }.minOrNull()
        ?: return null
    // 0x3B is the GIF trailer; the image ends at the last one after the 6-byte header.
    val trailer = bytes.lastIndexOfByte(GIF_TRAILER, off + 6)
    // -1 for a missing trailer also lands here because the search starts past off.
    if (trailer <= off) return null
    val slice = bytes.copyOfRange(off, trailer + 1)
    return MmsPduCodec.Part("image/gif", "mms-image.gif", slice)
}

private fun sniffHeif(bytes: ByteArray): MmsPduCodec.Part? {
    // Locate each ftyp box; its 4-byte size field precedes the type.
    var p = indexOfPattern(bytes, FTYP_BOX)
    // A match in the first 4 bytes leaves no room for the size field and ends the search.
    while (p >= 4) {
        val boxStart = p - 4
        val size = readUInt32(bytes, boxStart) ?: break
        val boxEnd = boxStart + size
        // Require an ftyp box of at least 16 bytes that fits in the buffer.
        if (size >= 16 && boxEnd <= bytes.size) {
            // Brands start after the type; a 24-byte box yields the major brand plus two
            // compatible brands.
            val brands = heifBrands(bytes, p + 4, boxEnd.toInt())
            val mime = when {
                // HEIC is tested first because HEIF_BRANDS contains every HEIC brand.
                brands.any { it in HEIC_BRANDS } -> "image/heic"
                brands.any { it in HEIF_BRANDS } -> "image/heif"
                else -> null
            }
            if (mime != null) {
                val endOff = isoBmffEnd(bytes, boxStart)
                val slice = bytes.copyOfRange(boxStart, endOff)
                val ext = if (mime == "image/heic") "heic" else "heif"
                return MmsPduCodec.Part(mime, "mms-image.$ext", slice)
            }
        }
        // Resume past this ftyp so a rejected box does not end the scan.
        p = indexOfPattern(bytes, FTYP_BOX, p + FTYP_BOX.size)
    }
    return null
}

/** ISO-BMFF brands from the ftyp box: the major brand plus every compatible-brand entry. */
private fun heifBrands(bytes: ByteArray, brandsStart: Int, ftypEnd: Int): List<String> {
    val brands = ArrayList<String>(4)
    if (brandsStart + 4 > ftypEnd) return brands
    brands.add(ascii(bytes, brandsStart, brandsStart + 4))
    var q = brandsStart + 8 // skip 4-byte major + 4-byte minor_version
    while (q + 4 <= ftypEnd) {
        brands.add(ascii(bytes, q, q + 4))
        q += 4
    }
    return brands
}

/** Walks top-level ISO-BMFF boxes from [start] and returns the byte offset just past the last
 *  complete box; a box of size 0 runs to the end of the buffer. Falls back to the buffer size
 *  if no complete box is found. */
private fun isoBmffEnd(bytes: ByteArray, start: Int): Int {
    var p = start
    while (p + 8 <= bytes.size) {
        val size = readUInt32(bytes, p) ?: break
        val real = when {
            size == 0L -> return bytes.size
            // Size 1 means a 64-bit size follows the type at p + 8; it must cover that 16-byte
            // header.
            size == 1L -> readUInt64(bytes, p + 8)?.takeIf { it >= 16 } ?: break
            // Sizes 2 to 7 are below the 8-byte header and are treated as the end.
            size < 8 -> break
            else -> size
        }
        if (p + real > bytes.size) break
        p += real.toInt()
    }
    return if (p > start) p else bytes.size
}

private fun indexOfPattern(
    bytes: ByteArray,
    pattern: ByteArray,
    startIndex: Int = 0,
): Int {
    if (pattern.isEmpty() || startIndex >= bytes.size) return -1
    // A pattern longer than bytes makes last negative, so the loop runs zero times.
    val last = bytes.size - pattern.size
    for (i in startIndex.coerceAtLeast(0)..last) {
        var match = true
        for (j in pattern.indices) {
            if (bytes[i + j] != pattern[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return -1
}

private fun lastIndexOfPattern(
    bytes: ByteArray,
    pattern: ByteArray,
    startIndex: Int = 0,
): Int {
    if (pattern.isEmpty() || startIndex >= bytes.size) return -1
    val last = bytes.size - pattern.size
    // Scanning backward makes the first hit the last occurrence at or after startIndex.
    for (i in last downTo startIndex.coerceAtLeast(0)) {
        var match = true
        for (j in pattern.indices) {
            if (bytes[i + j] != pattern[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return -1
}

private fun ByteArray.lastIndexOfByte(
    value: Byte,
    startIndex: Int = 0,
): Int {
    for (i in lastIndex downTo startIndex.coerceAtLeast(0)) {
        if (this[i] == value) return i
    }
    return -1
}

/** Big-endian unsigned 32-bit at [offset], or null if out of range. */
private fun readUInt32(bytes: ByteArray, offset: Int): Long? {
    if (offset < 0 || offset + 4 > bytes.size) return null
    // Masking with 0xFF stops sign extension; bytes 00 00 01 80 give 384, not a negative value.
    return ((bytes[offset].toLong() and 0xFF) shl 24) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
        (bytes[offset + 3].toLong() and 0xFF)
}

/** Big-endian unsigned 64-bit (as Long) at [offset], or null if out of range. */
private fun readUInt64(bytes: ByteArray, offset: Int): Long? {
    if (offset < 0 || offset + 8 > bytes.size) return null
    var v = 0L
    for (i in 0 until 8) {
        v = (v shl 8) or (bytes[offset + i].toLong() and 0xFF)
    }
    return v
}

/**
 * Non-ASCII bytes decode to U+FFFD, so such brands match no known brand.
 */
private fun ascii(bytes: ByteArray, start: Int, end: Int): String =
    String(bytes.copyOfRange(start, end), Charsets.US_ASCII)
