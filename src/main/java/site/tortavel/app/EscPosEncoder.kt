package site.tortavel.app

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converte o conteúdo imprimível (array JSON; cada elemento é uma linha, string ou
 * {"text", "align", "bold", "size"}) em comandos ESC/POS, com o texto em PC850.
 */
object EscPosEncoder {

    private val PC850: Charset = Charset.forName("IBM850")

    /** Retorna null se o JSON não é um array, está vazio ou tem linha sem texto. */
    fun encode(printableContentJson: String): ByteArray? {
        // Anything JSONArray cannot parse as an array, a JSON object included, yields null.
        val lines = try {
            JSONArray(printableContentJson)
        } catch (_: Exception) {
            return null
        }
        // An empty array yields null, so no reset or paper feed is sent for nothing.
        if (lines.length() == 0) return null
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer first; code table 2 must match the PC850 charset used for the
        // text.
        out.write(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 2)) // ESC @, ESC t 2 (PC850)
        for (i in 0 until lines.length()) {
            // A bare string becomes a line with default formatting: left, not bold, normal size.
            val line = when (val item = lines.get(i)) {
                is String -> JSONObject().put("text", item)
                is JSONObject -> if (item.has("text")) item else return null
                else -> return null
            }
            val align = when (line.optString("align")) {
                "center" -> 1
                "right" -> 2
                else -> 0
            }
            val bold = if (line.optBoolean("bold")) 1 else 0
            // Only size 2 doubles the text, with width and height each doubled (0x11); any other
            // size prints normal.
            val size = if (line.optInt("size", 1) == 2) 0x11 else 0
            // ESC a (alinhamento), ESC E (negrito), GS ! (largura e altura dobradas)
            out.write(byteArrayOf(0x1B, 0x61, align.toByte(), 0x1B, 0x45, bold.toByte(), 0x1D, 0x21, size.toByte()))
            // Characters PC850 cannot map become the charset's replacement byte; "ç" becomes the
            // single byte 0x87.
            out.write(line.getString("text").toByteArray(PC850))
            out.write(0x0A)
        }
        out.write(byteArrayOf(0x1B, 0x64, 4)) // ESC d 4: avança o papel até a serrilha
        return out.toByteArray()
    }
}
