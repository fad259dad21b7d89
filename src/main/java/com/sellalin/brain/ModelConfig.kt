package com.sellalin.brain

import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Origine unica e offline-tollerante del manifest modelli.
 *
 * Scarica il manifest dalla rete e ne salva una copia su disco; se la rete non risponde
 * o il manifest non è valido, riusa la copia su disco e infine dei valori predefiniti.
 */
object ModelConfig {

    private const val TAG = "ModelConfig"
    private const val MANIFEST_URL = "https://models.manifest-host.example/model_manifest.json"
    private const val CACHE_NAME = "model_manifest.json"

    data class Modello(
        val id: String,
        val file: String,
        val bytes: Long,
        val sha256: String,
        val minRamGb: Int,
        val maxTokens: Int,
        val licenze: List<String>
    )

    val LICENZE_RISERVA = listOf(
        "https://models.manifest-host.example/NOTICE.txt",
        "https://models.manifest-host.example/GEMMA_TERMS_OF_USE.txt",
        "https://models.manifest-host.example/GEMMA_PROHIBITED_USE_POLICY.txt"
    )

    // Limite di token predefinito: più ampio per le varianti E4B.
    private val TOKEN_DEFAULT = if ("gemma-4-E2B-it.litertlm".contains("e4b", ignoreCase = true)) 2048 else 1280

    @Volatile private var cache: Modello? = null

    /**
     * Restituisce la voce del manifest per il file del bundle: prima dalla rete, poi dall'ultima
     * copia salvata su disco, infine dai valori predefiniti. Il risultato resta in memoria.
     */
    fun perQuestoFlavor(modelsDir: File): Modello {
        // Once set, neither the network nor the disk is read again for the life of the process.
        cache?.let { return it }
        val scaricato = scarica()
        var m = scaricato?.let(::estrai)
        // Only saved when it contains an entry for this file, so a valid manifest without it never
        // overwrites an older usable copy.
        if (m != null && scaricato != null) {
            // Salva su disco solo un manifest interpretabile.
            salva(modelsDir, scaricato)
        }
        if (m == null && cache == null) {
            Log.w(
                TAG,
                "manifest fresco assente o non valido per gemma-4-E2B-it.litertlm: uso la cache su disco"
            )
        }
        if (m == null) m = leggiCache(modelsDir)?.let(::estrai) ?: fallback()
        cache = m
        return m
    }

    // ---- parsing ----

    private fun estrai(testo: String): Modello? {
        return try {
            val root = JSONObject(testo)
            val licenzeGlobali = toLista(root.optJSONArray("licenses"))
            // Without "models" the manifest counts as invalid; among matching entries, only the
            // first is used.
            val models = root.optJSONArray("models") ?: return null
            (0 until models.length()).firstNotNullOfOrNull { i ->
                models.optJSONObject(i)?.takeIf { it.optString("file") == "gemma-4-E2B-it.litertlm" }?.let { m ->
                    Modello(
                        id = m.optString("id", "gemma-4-E2B-it.litertlm".substringBeforeLast('.')),
                        file = m.optString("file", "gemma-4-E2B-it.litertlm"),
                        bytes = m.optLong("bytes", 0L),
                        sha256 = m.optString("sha256", "").lowercase().trim(),
                        minRamGb = m.optInt("min_ram_gb", 6),
                        maxTokens = m.optInt("maxTokens", TOKEN_DEFAULT),
                        licenze = (toLista(m.optJSONArray("licenses")) + licenzeGlobali + LICENZE_RISERVA).distinct()
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "manifest non interpretabile: ${e.message}")
            null
        }
    }

    /**
     * Valori predefiniti usati quando né la rete né la cache su disco forniscono un manifest valido.
     */
    private fun fallback(): Modello = Modello(
        id = "gemma-4-E2B-it.litertlm".substringBeforeLast('.'),
        file = "gemma-4-E2B-it.litertlm",
        bytes = 0L, // sconosciuti
        sha256 = "",
        minRamGb = 6,
        maxTokens = TOKEN_DEFAULT,
        licenze = LICENZE_RISERVA
    )

    private fun toLista(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { a.optString(it, "").takeIf { s -> s.isNotBlank() } }

    // ---- cache disco + rete ----

    private fun leggiCache(dir: File): String? = try {
        File(dir, CACHE_NAME).takeIf { it.isFile }?.readText()
    } catch (_: Exception) { null }

    /**
     * Write failures are ignored; the manifest is downloaded again on the next run.
     */
    private fun salva(dir: File, testo: String) {
        try {
            dir.mkdirs()
            File(dir, CACHE_NAME).writeText(testo)
        } catch (_: Exception) { /* ignorato */ }
    }

    private fun scarica(): String? = try {
        // On the main thread Android throws here; the outer catch turns that into null, so the
        // disk copy or defaults are used.
        val conn = (URL("$MANIFEST_URL?v=266").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            // A 3xx reply is not followed: its code falls outside 200..299, so the download yields
            // null and the disk copy is used.
            instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "manifest HTTP ${conn.responseCode}")
                null
            } else {
                // A body that does not start with "{" (an HTML error page, for example) is treated
                // as missing, so it is neither parsed nor saved.
                conn.inputStream.bufferedReader().use { it.readText() }.takeIf { it.trim().startsWith("{") }
            }
        } finally {
            // Runs for error statuses too, not only after a successful read.
            conn.disconnect()
        }
    } catch (e: Exception) {
        Log.w(TAG, "manifest non raggiungibile: ${e.message}")
        null
    }
}
