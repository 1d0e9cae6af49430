/*
 * Serializes a location, lobby code and hop count into one fixed little-endian byte array that
 * fits in a single manufacturer-data field, and parses it back. The user id travels only as a
 * CRC32 hash, so decode needs a lookup callback to recover the id and name. decode also accepts an
 * older 21-byte layout, for which hop reads as 0.
 */
package com.qualador.app.sync

import com.qualador.app.data.LobbyCodes
import com.qualador.app.data.model.LocationPayload
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Formato binario compacto + hop count para multi-salto. */
object BlePacket {
    const val MANUFACTURER_ID = 0xFFFF
    const val PACKET_SIZE = 24
    const val LEGACY_PACKET_SIZE = 21
    const val MAX_HOP = 3

    /**
     * Both sides must hash the same UTF-8 bytes, or peers will not resolve each other.
     */
    fun userHash(userId: String): Int {
        val crc = CRC32()
        crc.update(userId.toByteArray(Charsets.UTF_8))
        return crc.value.toInt()
    }

    /**
     * Layout v2 (24 bytes):
     * [0-4] lobby 5 chars
     * [5-8] user hash LE
     * [9-12] lat*1e7
     * [13-16] lng*1e7
     * [17-18] accuracy
     * [19-22] timestamp sec
     * [23] hop 0–3
     */
    fun encode(lobbyCode: String, payload: LocationPayload, hop: Int = 0): ByteArray {
        // Short codes are space-padded to 5 characters, for example "AB" becomes "AB   ", which
        // decode trims back.
        val code = LobbyCodes.normalize(lobbyCode).padEnd(5).take(5)
        val buf = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        code.forEach { buf.put(it.code.toByte()) }
        buf.putInt(userHash(payload.userId))
        // Degrees are scaled by 1e7 into an Int: 40.4168 becomes 404168000, and ±180 still fits.
        buf.putInt((payload.lat * 1e7).toInt())
        buf.putInt((payload.lng * 1e7).toInt())
        // The accuracy is clamped to the unsigned 16-bit range, so 70000 is sent as 65535.
        buf.putShort(payload.accuracy.coerceIn(0, 65535).toShort())
        buf.putInt((payload.timestamp / 1000).toInt())
        buf.put(hop.coerceIn(0, MAX_HOP).toByte())
        return buf.array()
    }

    data class Decoded(val payload: LocationPayload, val hop: Int)

    fun decode(
        lobbyCode: String,
        data: ByteArray,
        resolveUser: (Int) -> Pair<String, String>?,
    ): Decoded? {
        /**
         * Longer arrays are read as v2; 21 to 23 bytes are read as legacy, and anything shorter is
         * rejected.
         */
        val size = when {
            data.size >= PACKET_SIZE -> PACKET_SIZE
            data.size >= LEGACY_PACKET_SIZE -> LEGACY_PACKET_SIZE
            else -> return null
        }
        val code = String(data, 0, 5, Charsets.US_ASCII).trim()
        if (code != LobbyCodes.normalize(lobbyCode)) return null

        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        buf.position(5)
        val hash = buf.getInt()
        /**
         * Unresolved hashes become id "mesh-<hash>" with name "PEER".
         */
        val resolved = resolveUser(hash) ?: ("mesh-$hash" to "PEER")
        val lat = buf.getInt() / 1e7
        val lng = buf.getInt() / 1e7
        /**
         * The mask reads the short as unsigned, so 65535 does not turn into -1.
         */
        val accuracy = buf.getShort().toInt() and 0xFFFF
        val timestampSec = if (size >= PACKET_SIZE) {
            ByteBuffer.wrap(data, 19, 4).order(ByteOrder.LITTLE_ENDIAN).int
        } else {
            ByteBuffer.wrap(data, 19, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        }
        val hop = if (size >= PACKET_SIZE) data[23].toInt() and 0xFF else 0
        return Decoded(
            LocationPayload(
                userId = resolved.first,
                name = resolved.second,
                lat = lat,
                lng = lng,
                accuracy = accuracy,
                timestamp = timestampSec.toLong() * 1000,
            ),
            hop,
        )
    }
}
