/*
 * Converts between file bytes and in-memory text and accepts only strict UTF-8 text. decode
 * returns text with LF endings and records whether the file used CRLF. encode takes that flag
 * back, puts CRLF into the bytes, and returns both the LF text and the bytes.
 */
package app.edit

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object TextCodec {
    class DecodedText(val text: String, val crlf: Boolean)
    class EncodedText(val text: String, val bytes: ByteArray)
    fun decode(bytes: ByteArray, label: String): DecodedText {
        /**
         * Only the first 8000 bytes are scanned for NUL.
         */
        if (bytes.take(8000).any { it == 0.toByte() }) throw ApiException(415, "$label is a binary file.")
        val text = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            throw ApiException(415, "$label is not UTF-8 text.")
        }
        /**
         * A single CRLF marks the whole file as CRLF, so mixed endings come out all CRLF when
         * encoded with this flag.
         */
        val crlf = text.contains("\r\n")
        return DecodedText(if (crlf) text.replace("\r\n", "\n") else text, crlf)
    }
    fun encode(text: String, crlf: Boolean, label: String): EncodedText {
        val normalized = text.replace("\r\n", "\n")
        if (normalized.contains('\u0000')) {
            throw ApiException(400, "The text has a NUL character; only text files are written.")
        }
        val output = if (crlf) normalized.replace("\n", "\r\n") else normalized
        val bytes = output.toByteArray(StandardCharsets.UTF_8)
        // The size limit applies to the encoded bytes, so CRLF expansion counts toward it.
        if (bytes.size > 2_000_000) throw ApiException(413, "$label would be larger than 2 MB.")
        return EncodedText(normalized, bytes)
    }
    /**
     * Only the first 8 digest bytes are kept, which gives 16 hex characters.
     */
    fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }
}
