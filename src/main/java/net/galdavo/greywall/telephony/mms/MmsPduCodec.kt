/*
 * Encodes and decodes binary MMS PDUs: parseNotification and parseMessage turn received bytes into
 * data classes, and composeSendRequest builds an outgoing send request. Both parsers first run
 * parseHeaders, which walks header tokens with a bounds-checked Cursor until Content-Type, whose
 * end marks the start of the multipart body. The body is a uintvar part count, then per part a
 * uintvar header length, a uintvar data length, the headers and the data. The writer emits
 * Content-Type as its last header to match this. withSmilForCarrier can be run on the parts before
 * composeSendRequest to add a SMIL layout part that refers to the other parts by file name.
 */
package net.galdavo.greywall.telephony.mms

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale

object MmsPduCodec {
    /**
     * Caps the size of a whole PDU in both directions. It also bounds every length that
     * checkedLength accepts.
     */
    private const val MAX_PDU_BYTES = 8 * 1024 * 1024
    private const val MAX_TEXT_BYTES = 16 * 1024
    private const val MAX_PART_BYTES = 6 * 1024 * 1024
    private const val MAX_PARTS = 32
    /**
     * A uintvar carries seven payload bits per byte, so five bytes hold up to 35 bits; readUintvar
     * fails on a sixth byte.
     */
    private const val MAX_UINTVAR_BYTES = 5
    /**
     * Lengths 0..SHORT_LENGTH_MAX fit in one byte. LENGTH_QUOTE introduces a uintvar length.
     * TEXT_QUOTE escapes text whose first byte has the high bit set. QUOTED_STRING starts a quoted
     * string.
     */
    private const val SHORT_LENGTH_MAX = 30
    private const val LENGTH_QUOTE = 31
    private const val TEXT_QUOTE = 127
    private const val QUOTED_STRING = 34

    private const val MESSAGE_TYPE_NOTIFICATION_IND = 0x82
    private const val MESSAGE_TYPE_RETRIEVE_CONF = 0x84
    private const val MESSAGE_TYPE_SEND_REQ = 0x80

    private const val CONTENT_LOCATION = 0x83
    private const val FROM = 0x89
    private const val INSERT_ADDRESS_TOKEN = 0x81
    private const val MESSAGE_CLASS = 0x8A
    private const val MESSAGE_SIZE = 0x8E
    private const val DATE = 0x85
    private const val MESSAGE_TYPE = 0x8C
    private const val CONTENT_TYPE = 0x84
    private const val MMS_VERSION = 0x8D
    private const val MMS_VERSION_1_3 = 0x93
    private const val TRANSACTION_ID = 0x98
    private const val TO = 0x97
    private const val SUBJECT = 0x96
    private const val ADDRESS_PRESENT_TOKEN = 0x80
    private const val NO = 0x81
    private const val PRIORITY = 0x8F
    private const val NORMAL_PRIORITY = 0x81
    private const val PERSONAL_CLASS = 0x80
    private const val DELIVERY_REPORT = 0x86
    private const val READ_REPORT = 0x90
    private const val MULTIPART_MIXED_CONTENT_TYPE = "application/vnd.wap.multipart.mixed"
    private const val MULTIPART_RELATED_CONTENT_TYPE = "application/vnd.wap.multipart.related"
    private const val SMIL_CONTENT_TYPE = "application/smil"
    private const val PART_CONTENT_ID = 0xC0
    private const val PART_CONTENT_LOCATION = 0x8E
    private const val PART_CONTENT_TYPE_RELATED_TYPE = 0x89
    private const val PART_CONTENT_TYPE_RELATED_START = 0x8A
    private const val PART_CONTENT_TYPE_NAME = 0x85

    /**
     * Keys are the low seven bits of a short-integer media token; readMediaType masks off the high
     * bit before the lookup, and writeShortInteger adds it back.
     */
    private val CONTENT_TYPES = mapOf(
        0x03 to "text/plain",
        0x1C to "image/*",
        0x1D to "image/gif",
        0x1E to "image/jpeg",
        0x20 to "image/png",
        0x23 to MULTIPART_MIXED_CONTENT_TYPE,
        0x26 to "application/vnd.wap.multipart.alternative",
        0x33 to MULTIPART_RELATED_CONTENT_TYPE,
        0x3E to "application/vnd.wap.mms-message",
    )
    /**
     * Reverse lookup used when writing. Keys are the lowercase type strings, so only exact matches
     * after lowercasing get a one-byte token.
     */
    private val CONTENT_TYPE_IDS = CONTENT_TYPES.entries.associate { it.value to it.key }
    /**
     * Matches four dot-separated groups of one to three digits; the values are not range-checked.
     */
    private val IPV4 = Regex("""(?:\d{1,3}\.){3}\d{1,3}""")

    /**
     * On parse, fileName is the part's Content-Location, else its Content-ID, else "part-N" with N
     * counted from 1. On compose it becomes the name parameter and the Content-Location, and also
     * yields the Content-ID.
     */
    data class Part(
        val contentType: String,
        val fileName: String,
        val data: ByteArray,
    )

    data class Notification(
        val sender: String?,
        val contentLocation: String,
        val transactionId: String?,
        val subject: String?,
        val messageSize: Long?,
    )

    /**
     * recipients and sender have any "/TYPE=" suffix removed by cleanAddress.
     */
    data class Message(
        val messageType: Int,
        val sender: String?,
        val recipients: List<String>,
        val transactionId: String?,
        val contentLocation: String? = null,
        val subject: String?,
        val dateEpochSeconds: Long?,
        val parts: List<Part>,
    ) {
        // Decodes only text/plain parts as UTF-8 and joins them with newlines; with no such parts
        // the result is empty.
        fun textBody(): String =
            parts
                .filter { it.contentType.equals("text/plain", ignoreCase = true) }
                .joinToString(separator = "\n") { String(it.data, StandardCharsets.UTF_8) }
    }

    fun parseNotification(pdu: ByteArray): Notification {
        val headers = parseHeaders(pdu)
        require(headers.messageType == MESSAGE_TYPE_NOTIFICATION_IND) {
            "Not an MMS notification"
        }
        // A missing or blank location fails here, so Notification.contentLocation is never blank.
        val location = headers.contentLocation?.takeIf { it.isNotBlank() }
            ?: error("MMS notification has no content location")
        return Notification(
            sender = headers.sender?.cleanAddress(),
            contentLocation = location,
            transactionId = headers.transactionId,
            subject = headers.subject,
            messageSize = headers.messageSize,
        )
    }

    /**
     * Accepts SEND_REQ as well as RETRIEVE_CONF, so a request built by composeSendRequest can be
     * read back here.
     */
    fun parseMessage(pdu: ByteArray): Message {
        val headers = parseHeaders(pdu)
        require(
            headers.messageType == MESSAGE_TYPE_RETRIEVE_CONF ||
                headers.messageType == MESSAGE_TYPE_SEND_REQ,
        ) { "Unsupported MMS message type" }
        // bodyOffset is null only when no Content-Type header was found.
        val bodyOffset = headers.bodyOffset ?: error("MMS has no multipart body")
        val cursor = Cursor(pdu, bodyOffset, pdu.size)
        val partCount = cursor.readUintvar().toInt()
        // Part counts above MAX_PARTS are refused before anything is allocated.
        require(partCount in 0..MAX_PARTS) { "Invalid MMS part count" }
        val parts = ArrayList<Part>(partCount)
        repeat(partCount) { index ->
            val headerLength = cursor.readUintvar().checkedLength("part headers")
            val dataLength = cursor.readUintvar().checkedLength("part data")
            require(headerLength <= cursor.remaining) { "Truncated MMS part headers" }
            val headerEnd = cursor.position + headerLength
            // A separate cursor limited to headerEnd stops a malformed header from reading into
            // the part data.
            val partHeaders = Cursor(pdu, cursor.position, headerEnd)
            // The first field of part headers is always the content type, with no header token
            // before it.
            val contentType = partHeaders.readContentType()
            var contentId: String? = null
            while (partHeaders.hasRemaining) {
                val token = partHeaders.readByte()
                when {
                    // Below 0x80 the byte begins a textual header name; it is read as text
                    // starting from that byte, and the value after it is skipped.
                    token < 0x80 -> {
                        partHeaders.readTextString(token)
                        partHeaders.skipValue()
                    }
                    token == PART_CONTENT_ID -> {
                        // Content-Location wins over Content-ID when both are present.
                        val id = partHeaders.readQuotedOrTextString().trim('<', '>')
                        if (contentId.isNullOrBlank()) {
                            contentId = id
                        }
                    }
                    token == PART_CONTENT_LOCATION -> {
                        // Overwrites any earlier Content-ID and blocks a later one from replacing
                        // it, because the Content-ID branch only fills an empty value.
                        contentId = partHeaders.readTextString()
                    }
                    else -> partHeaders.skipValue()
                }
            }
            // Jumps to the end of the declared header block whatever the loop consumed, so the
            // data always starts where the length says.
            cursor.position = headerEnd
            require(dataLength <= cursor.remaining) { "Truncated MMS part data" }
            val data = cursor.readBytes(dataLength)
            parts += Part(
                contentType = contentType,
                fileName = contentId?.takeIf { it.isNotBlank() } ?: "part-${index + 1}",
                data = data,
            )
        }
        // Every declared part must use the body exactly; trailing bytes are treated as malformed.
        require(!cursor.hasRemaining) { "Unexpected bytes after MMS body" }
        return Message(
            messageType = headers.messageType,
            sender = headers.sender?.cleanAddress(),
            recipients = headers.recipients.map { it.cleanAddress() },
            transactionId = headers.transactionId,
            contentLocation = headers.contentLocation,
            subject = headers.subject,
            dateEpochSeconds = headers.dateEpochSeconds,
            parts = parts,
        )
    }

    fun composeSendRequest(
        recipients: List<String>,
        transactionId: String,
        subject: String? = null,
        parts: List<Part>,
    ): ByteArray {
        // Any "/TYPE=" suffix is removed first and re-added by toWireAddress, so both plain and
        // already-typed addresses work; blank entries are dropped.
        val targets = recipients.map { it.cleanAddress() }.filter { it.isNotBlank() }
        require(targets.isNotEmpty()) { "MMS requires a recipient" }
        require(transactionId.isNotBlank()) { "MMS requires a transaction id" }
        require(parts.isNotEmpty() && parts.size <= MAX_PARTS) { "MMS requires 1-$MAX_PARTS parts" }
        // Early check on raw payload size; the finished PDU, headers included, is checked again on
        // return.
        require(parts.sumOf { it.data.size.toLong() } <= MAX_PDU_BYTES) { "MMS payload is too large" }
        val output = ByteArrayOutputStream()
        // Message type is written first, then the transaction id and version.
        output.write(MESSAGE_TYPE)
        output.write(MESSAGE_TYPE_SEND_REQ)
        output.write(TRANSACTION_ID)
        output.writeTextString(transactionId)
        output.write(MMS_VERSION)
        output.write(MMS_VERSION_1_3)
        // From is written with value length 1 and INSERT_ADDRESS_TOKEN as its only byte, so no
        // sender address is encoded; parseMessage reads this as a null sender.
        output.write(FROM)
        output.write(1)
        output.write(INSERT_ADDRESS_TOKEN)
        targets.forEach { address ->
            output.write(TO)
            // Each recipient gets its own TO header. For example, "12345" is written as
            // "12345/TYPE=PLMN".
            output.writeTextString(address.toWireAddress())
        }
        subject?.takeIf { it.isNotBlank() }?.let {
            output.write(SUBJECT)
            output.writeTextString(it)
        }
        output.write(MESSAGE_CLASS)
        output.write(PERSONAL_CLASS)
        output.write(PRIORITY)
        output.write(NORMAL_PRIORITY)
        output.write(DELIVERY_REPORT)
        output.write(NO)
        output.write(READ_REPORT)
        output.write(NO)
        // Content-Type must stay the final header, since parseHeaders stops at it and treats the
        // following byte as the body.
        output.write(CONTENT_TYPE)
        // With a SMIL part the container is multipart.related and its start parameter points at
        // the SMIL part; without one it is multipart.mixed and the first part is the root.
        val smilPart = parts.firstOrNull { it.contentType.equals(SMIL_CONTENT_TYPE, ignoreCase = true) }
        val rootContentType =
            if (smilPart != null) {
                MULTIPART_RELATED_CONTENT_TYPE
            } else {
                MULTIPART_MIXED_CONTENT_TYPE
            }
        // parts is known to be non-empty here, so the root passed is never null.
        output.writeContainerContentType(rootContentType, smilPart ?: parts.firstOrNull())
        output.writeUintvar(parts.size.toLong())
        parts.forEachIndexed { index, part ->
            require(part.contentType.isNotBlank()) { "MMS part content type is blank" }
            require(part.data.size <= MAX_PART_BYTES) { "MMS part is too large" }
            // For example, a blank name on the third part becomes "part-3".
            val fileName = part.fileName.ifBlank { "part-${index + 1}" }
            val partHeaders = ByteArrayOutputStream()
            partHeaders.writePartContentType(part.contentType, fileName)
            partHeaders.write(PART_CONTENT_ID)
            // The Content-ID is the file name without its last extension in angle brackets;
            // "photo.jpg" gives "<photo>". This is the same form used for the container's start
            // parameter.
            partHeaders.writeQuotedString("<${fileName.contentIdFor()}>")
            partHeaders.write(PART_CONTENT_LOCATION)
            partHeaders.writeTextString(fileName)
            val headerBytes = partHeaders.toByteArray()
            // Header and data lengths go out before the header bytes, which is why the headers are
            // built in a separate buffer first.
            output.writeUintvar(headerBytes.size.toLong())
            output.writeUintvar(part.data.size.toLong())
            output.write(headerBytes)
            output.write(part.data)
        }
        return output.toByteArray().also {
            require(it.size <= MAX_PDU_BYTES) { "Composed MMS PDU is too large" }
        }
    }

    /**
     * Returns the list unchanged if an application/smil part exists, if only SMIL-like parts
     * exist, or if no image, video or audio part exists.
     */
    fun withSmilForCarrier(parts: List<Part>): List<Part> {
        if (parts.any { it.contentType.equals(SMIL_CONTENT_TYPE, ignoreCase = true) }) {
            return parts
        }
        // Drops any part whose type merely contains "smil", so the generated layout is the only
        // SMIL part.
        val mediaParts = parts.filterNot { it.contentType.contains("smil", ignoreCase = true) }
        if (mediaParts.isEmpty()) {
            return parts
        }
        val requiresLayout = mediaParts.any {
            it.contentType.startsWith("image/", ignoreCase = true) ||
                it.contentType.startsWith("video/", ignoreCase = true) ||
                it.contentType.startsWith("audio/", ignoreCase = true)
        }
        if (!requiresLayout) {
            return parts
        }
        val smil = smilFor(mediaParts).toByteArray(StandardCharsets.UTF_8)
        // The SMIL part goes first, and composeSendRequest will pick it as the related start part.
        return listOf(Part(SMIL_CONTENT_TYPE, "smil.xml", smil)) + mediaParts
    }

    private fun parseHeaders(pdu: ByteArray): ParsedHeaders {
        // Empty or oversized input is refused before any parsing.
        require(pdu.isNotEmpty() && pdu.size <= MAX_PDU_BYTES) { "Invalid MMS PDU size" }
        val cursor = Cursor(pdu, 0, pdu.size)
        var messageType: Int? = null
        var transactionId: String? = null
        var contentLocation: String? = null
        var subject: String? = null
        var messageSize: Long? = null
        var messageDate: Long? = null
        val recipients = mutableListOf<String>()
        var sender: String? = null
        var bodyOffset: Int? = null

        while (cursor.hasRemaining) {
            val token = cursor.readByte()
            // Tokens below 0x80 are application headers sent as a text name followed by a value;
            // both are consumed and ignored.
            if (token < 0x80) {
                cursor.readTextString(token)
                cursor.skipValue()
                continue
            }
            when (token) {
                MESSAGE_TYPE -> messageType = cursor.readByte()
                TRANSACTION_ID -> transactionId = cursor.readTextString()
                CONTENT_LOCATION -> contentLocation = cursor.readTextString()
                SUBJECT -> subject = cursor.readEncodedString()
                // Both use the integer value form: one byte with the high bit set for small
                // values, otherwise a length byte and up to eight big-endian bytes.
                MESSAGE_SIZE -> messageSize = cursor.readIntegerValue()
                DATE -> messageDate = cursor.readIntegerValue()
                TO -> recipients += cursor.readEncodedString()
                // readFromValue returns null for the insert-address form, so sender stays null.
                FROM -> sender = cursor.readFromValue()
                CONTENT_TYPE -> {
                    // Content-Type is the last header; the multipart body follows it.
                    cursor.readContentType()
                    bodyOffset = cursor.position
                    // Stops here so the body bytes are never read as headers. If Content-Type
                    // never appears, the loop runs to the end and bodyOffset stays null.
                    break
                }
                else -> cursor.skipValue()
            }
        }
        return ParsedHeaders(
            messageType = messageType ?: error("MMS message type is missing"),
            sender = sender,
            recipients = recipients,
            transactionId = transactionId,
            subject = subject,
            contentLocation = contentLocation,
            messageSize = messageSize,
            dateEpochSeconds = messageDate,
            bodyOffset = bodyOffset,
        )
    }

    private fun ByteArrayOutputStream.writeTextString(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= MAX_TEXT_BYTES) { "MMS text field is too long" }
        // A first byte of 0x80 or above would look like a token to a reader, so TEXT_QUOTE is
        // added; readTextString removes it again.
        if (bytes.isNotEmpty() && bytes.first().toInt() and 0xFF >= 0x80) {
            write(TEXT_QUOTE)
        }
        write(bytes)
        // Every text string ends with a zero byte.
        write(0)
    }

    private fun ByteArrayOutputStream.writeQuotedString(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= MAX_TEXT_BYTES) { "MMS quoted text field is too long" }
        write(QUOTED_STRING)
        write(bytes)
        write(0)
    }

    /**
     * Writes a general-form content type: a value length, the media type, then start and type
     * parameters naming the root part.
     */
    private fun ByteArrayOutputStream.writeContainerContentType(
        contentType: String,
        rootPart: Part?,
    ) {
        val value = ByteArrayOutputStream()
        value.writeContentTypeMedia(contentType)
        if (rootPart != null) {
            // Blank names fall back to "part" here and go through contentIdFor, so the start value
            // has the same form as the Content-ID written for each part.
            val fileName = rootPart.fileName.ifBlank { "part" }
            value.write(PART_CONTENT_TYPE_RELATED_START)
            value.writeTextString("<${fileName.contentIdFor()}>")
            value.write(PART_CONTENT_TYPE_RELATED_TYPE)
            value.writeTextString(rootPart.contentType)
        }
        val bytes = value.toByteArray()
        // The length covers only the media type and parameters, so a reader can skip parameters it
        // does not parse.
        writeValueLength(bytes.size)
        write(bytes)
    }

    /**
     * Same general form as the container type, carrying only a name parameter with the file name.
     */
    private fun ByteArrayOutputStream.writePartContentType(
        contentType: String,
        fileName: String,
    ) {
        val value = ByteArrayOutputStream()
        value.writeContentTypeMedia(contentType)
        value.write(PART_CONTENT_TYPE_NAME)
        value.writeTextString(fileName)
        val bytes = value.toByteArray()
        writeValueLength(bytes.size)
        write(bytes)
    }

    private fun ByteArrayOutputStream.writeContentTypeMedia(contentType: String) {
        // Known types become one byte, for example "TEXT/PLAIN" becomes 0x83; unknown types are
        // written as text.
        val token = CONTENT_TYPE_IDS[contentType.lowercase(Locale.ROOT)]
        if (token == null) {
            writeTextString(contentType)
        } else {
            writeShortInteger(token)
        }
    }

    private fun ByteArrayOutputStream.writeShortInteger(value: Int) {
        require(value in 0..127) { "Invalid MMS short integer" }
        write(0x80 or value)
    }

    private fun ByteArrayOutputStream.writeValueLength(length: Int) {
        require(length >= 0) { "Negative MMS value length" }
        // For example, 30 is written as the single byte 30, while 31 is written as LENGTH_QUOTE
        // followed by the uintvar 31.
        if (length <= SHORT_LENGTH_MAX) {
            write(length)
        } else {
            write(LENGTH_QUOTE)
            writeUintvar(length.toLong())
        }
    }

    /**
     * Splits the value into 7-bit groups from the low end, then writes them high group first with
     * the continuation bit on all but the last. For 300 the groups are 44 and 2, written as 0x82
     * 0x2C.
     */
    private fun ByteArrayOutputStream.writeUintvar(input: Long) {
        require(input >= 0) { "Negative MMS uintvar" }
        val bytes = IntArray(MAX_UINTVAR_BYTES)
        var remaining = input
        var index = 0
        do {
            bytes[index++] = (remaining and 0x7F).toInt()
            remaining = remaining ushr 7
        } while (remaining != 0L)
        for (i in index - 1 downTo 0) {
            write(bytes[i] or if (i != 0) 0x80 else 0)
        }
    }

    /**
     * Converts a decoded length to Int only after checking it is within 0..MAX_PDU_BYTES, so toInt
     * cannot overflow.
     */
    private fun Long.checkedLength(label: String): Int {
        require(this in 0L..MAX_PDU_BYTES.toLong()) { "Invalid MMS $label length" }
        return toInt()
    }

    /**
     * Adds an Image region only if a visual part exists and a Text region only if a text part
     * exists, then gives each part a 5-second par. Audio gets no region.
     */
    private fun smilFor(parts: List<Part>): String {
        val builder = StringBuilder()
        val hasText = parts.any { it.contentType.equals("text/plain", ignoreCase = true) }
        val hasVisual = parts.any {
            it.contentType.startsWith("image/", ignoreCase = true) ||
                it.contentType.startsWith("video/", ignoreCase = true)
        }
        builder.append("<smil><head><layout><root-layout/>")
        if (hasVisual) {
            builder.append(
                "<region id=\"Image\" fit=\"meet\" top=\"0\" left=\"0\" " +
                    "height=\"80%\" width=\"100%\"/>",
            )
        }
        if (hasText) {
            builder.append(
                "<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>",
            )
        }
        builder.append("</layout></head><body>")
        parts.forEach { part ->
            val src = part.fileName.ifBlank { "part" }.xmlEscape()
            when {
                part.contentType.equals("text/plain", ignoreCase = true) ->
                    builder.append("<par dur=\"5000ms\"><text src=\"$src\" region=\"Text\"/></par>")
                part.contentType.startsWith("image/", ignoreCase = true) ->
                    builder.append("<par dur=\"5000ms\"><img src=\"$src\" region=\"Image\"/></par>")
                part.contentType.startsWith("video/", ignoreCase = true) ->
                    builder.append("<par dur=\"5000ms\"><video src=\"$src\" region=\"Image\"/></par>")
                part.contentType.startsWith("audio/", ignoreCase = true) ->
                    builder.append("<par dur=\"5000ms\"><audio src=\"$src\"/></par>")
                else -> builder.append("<par dur=\"5000ms\"><ref src=\"$src\"/></par>")
            }
        }
        return builder.append("</body></smil>").toString()
    }

    /**
     * The ampersand is replaced first so the entities added later are not escaped again; "a<b"
     * becomes "a&lt;b", not "a&amp;lt;b".
     */
    private fun String.xmlEscape(): String =
        replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Removes only the last extension: "archive.tar.gz" gives "archive.tar", "noext" stays as is,
     * and ".jpg" becomes blank and so "part".
     */
    private fun String.contentIdFor(): String =
        substringBeforeLast('.', this).ifBlank { "part" }

    /**
     * For example, "12345/TYPE=PLMN" becomes "12345"; text without the suffix is only trimmed.
     */
    private fun String.cleanAddress(): String = substringBefore("/TYPE=").trim()

    private fun String.toWireAddress(): String =
        when {
            contains('@') -> "$this/TYPE=EMAIL"
            contains(':') -> "$this/TYPE=IPV6"
            IPV4.matches(this) -> "$this/TYPE=IPV4"
            else -> "$this/TYPE=PLMN"
        }

    private data class ParsedHeaders(
        val messageType: Int,
        val sender: String?,
        val recipients: List<String>,
        val transactionId: String?,
        val subject: String?,
        val contentLocation: String?,
        val messageSize: Long?,
        val dateEpochSeconds: Long?,
        val bodyOffset: Int?,
    )

    /**
     * Reads a window [initialPosition, limit) of a shared array. Every read is bounds-checked
     * against limit, so one part's headers cannot run past their end.
     */
    private class Cursor(
        private val bytes: ByteArray,
        initialPosition: Int,
        private val limit: Int,
    ) {
        var position: Int = initialPosition
            set(value) {
                // Each jump, including those that skip a value or reset to an end offset, must
                // stay within 0..limit.
                require(value in 0..limit) { "MMS cursor out of bounds" }
                field = value
            }

        val remaining: Int get() = limit - position
        val hasRemaining: Boolean get() = position < limit

        fun readByte(): Int {
            require(hasRemaining) { "Truncated MMS PDU" }
            return bytes[position++].toInt() and 0xFF
        }

        /**
         * Returns a copy, so the part data does not share the PDU array.
         */
        fun readBytes(length: Int): ByteArray {
            require(length in 0..remaining) { "Truncated MMS PDU" }
            return bytes.copyOfRange(position, position + length).also { position += length }
        }

        /**
         * Reads high group first, shifting seven bits per byte and stopping at the first byte
         * without the high bit; 0x82 0x2C gives (2 shl 7) or 44 = 300.
         */
        fun readUintvar(): Long {
            var result = 0L
            repeat(MAX_UINTVAR_BYTES) {
                val value = readByte()
                result = (result shl 7) or (value and 0x7F).toLong()
                if ((value and 0x80) == 0) return result
            }
            error("MMS uintvar is too long")
        }

        /**
         * initialByte lets a caller that has already taken the first byte, as in header-name
         * detection, continue the string from it.
         */
        fun readTextString(initialByte: Int? = null): String {
            val output = ByteArrayOutputStream()
            var value = initialByte ?: readByte()
            if (value == TEXT_QUOTE) {
                value = readByte()
            }
            // Reads up to the zero terminator; a missing terminator fails in readByte at the
            // limit.
            while (value != 0) {
                output.write(value)
                require(output.size() <= MAX_TEXT_BYTES) { "MMS text field is too long" }
                value = readByte()
            }
            return String(output.toByteArray(), StandardCharsets.UTF_8)
        }

        /**
         * Like readTextString, but a leading QUOTED_STRING byte is also dropped, as Content-ID
         * values are written with one.
         */
        fun readQuotedOrTextString(): String {
            val output = ByteArrayOutputStream()
            var value = readByte()
            if (value == QUOTED_STRING || value == TEXT_QUOTE) {
                value = readByte()
            }
            while (value != 0) {
                output.write(value)
                require(output.size() <= MAX_TEXT_BYTES) { "MMS text field is too long" }
                value = readByte()
            }
            return String(output.toByteArray(), StandardCharsets.UTF_8)
        }

        fun readEncodedString(): String {
            // Bytes above LENGTH_QUOTE begin plain text; others are a value length for the
            // charset-tagged form.
            if (peekByte() > LENGTH_QUOTE) {
                return readTextString()
            }
            val encodedLength = readValueLength()
            require(encodedLength <= remaining) { "Truncated encoded MMS string" }
            val end = position + encodedLength
            if (position < end) {
                // Charset value, not used for decoding.
                readIntegerValue()
            }
            val text = if (position < end) readTextString() else ""
            // Moves to the declared end so any bytes left inside the value are skipped.
            position = end
            return text
        }

        fun readFromValue(): String? {
            val valueLength = readValueLength()
            require(valueLength <= remaining) { "Truncated MMS From value" }
            val end = position + valueLength
            val token = readByte()
            // The address is read only for the address-present token; the insert-address token
            // gives null.
            val address = if (token == ADDRESS_PRESENT_TOKEN && position < end) {
                readEncodedString()
            } else {
                null
            }
            // Always moves to the declared end, whichever token was found.
            position = end
            return address
        }

        fun readIntegerValue(): Long {
            val head = readByte()
            // Short integer: 0x85 gives 5. Otherwise head is the count of big-endian bytes; 0x02
            // 0x01 0x2C gives 300.
            if ((head and 0x80) != 0) {
                return (head and 0x7F).toLong()
            }
            require(head in 1..8 && head <= remaining) { "Invalid MMS integer" }
            var value = 0L
            repeat(head) {
                value = (value shl 8) or readByte().toLong()
            }
            return value
        }

        fun readContentType(): String {
            // A first byte up to LENGTH_QUOTE means the general form; parameters after the media
            // type are skipped by jumping to end.
            if (peekByte() <= LENGTH_QUOTE) {
                val length = readValueLength()
                require(length <= remaining) { "Truncated MMS content type" }
                val end = position + length
                return readMediaType().also { position = end }
            }
            return readMediaType()
        }

        /**
         * Skips one value chosen by its first byte: a quoted or short length skips that many
         * bytes, clamped to what remains; a high-bit byte is a one-byte token; anything else is a
         * text string. initialByte is a first byte already consumed by the caller.
         */
        fun skipValue(initialByte: Int? = null) {
            val token = initialByte ?: peekByte()
            when {
                token == LENGTH_QUOTE -> {
                    check(initialByte == null) { "Invalid inline MMS value" }
                    readByte()
                    val length = readUintvar().checkedLength("value")
                    position += length.coerceAtMost(remaining)
                }
                token <= SHORT_LENGTH_MAX -> {
                    if (initialByte == null) readByte()
                    position += token.coerceAtMost(remaining)
                }
                (token and 0x80) != 0 -> {
                    if (initialByte == null) readByte()
                }
                else -> if (initialByte == null) readTextString() else readTextString(token)
            }
        }

        private fun readMediaType(): String {
            val token = readByte()
            return if ((token and 0x80) != 0) {
                // Unknown short tokens fall back to "application/octet-stream" instead of failing.
                CONTENT_TYPES[token and 0x7F] ?: "application/octet-stream"
            } else {
                readTextString(token)
            }
        }

        private fun readValueLength(): Int {
            val head = readByte()
            return when {
                // Only 0..30 and LENGTH_QUOTE are valid length openers; higher bytes mean a
                // malformed value.
                head <= SHORT_LENGTH_MAX -> head
                head == LENGTH_QUOTE -> readUintvar().checkedLength("value")
                else -> error("Invalid MMS value length")
            }
        }

        /**
         * Returns the current byte without advancing, so callers can choose how to decode it.
         */
        private fun peekByte(): Int {
            require(hasRemaining) { "Truncated MMS PDU" }
            return bytes[position].toInt() and 0xFF
        }
    }
}
