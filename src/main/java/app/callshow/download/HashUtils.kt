/*
 * Computes MD5 digests of strings and renders byte arrays as lowercase hexadecimal.
 */
package app.callshow.download

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object HashUtils {

    @JvmField
    val hexDigits = charArrayOf(
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f'
    )

    fun toHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        b.forEach {
            // The mask is applied before the shift, so the byte -1 gives 0xf0 shifted to 15 then
            // 'f', and its low nibble also gives 'f', producing "ff".
            sb.append(hexDigits[it.toInt() and 0xf0 ushr 4]).append(hexDigits[it.toInt() and 0xf])
        }
        return sb.toString()
    }

    /**
     * Hashes the UTF-8 bytes into 32 hex characters, or returns "" if MD5 is unavailable.
     */
    fun md5(s: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray(Charsets.UTF_8))
            val bytes = md.digest()
            return toHex(bytes)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }


}
