/*
 * Checks where ModelConfig.perQuestoFlavor gets its model entry from: a manifest served by the
 * local HTTPS server, the copy saved in the models folder, or built-in defaults. The cached result
 * is cleared before each test, so no lookup carries over from another.
 */
package com.sellalin.brain

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelConfigTest {

    @get:Rule val tmp = TemporaryFolder()
    private val servita by lazy { tmp.newFolder() }
    private val modelsDir by lazy { tmp.newFolder() }
    /**
     * A fetched manifest is saved at this path, and a saved one is read back from it.
     */
    private val copia by lazy { File(modelsDir, "model_manifest.json") }

    private val testoCopia = """{"models":[{"id":"copia","file":"gemma-4-E2B-it.litertlm","bytes":5}]}"""
    /**
     * An entry that has only id, file and bytes gets sha256 "", 6, 1280 and LICENZE_RISERVA.
     */
    private val voceCopia =
        ModelConfig.Modello("copia", "gemma-4-E2B-it.litertlm", 5, "", 6, 1280, ModelConfig.LICENZE_RISERVA)

    @Before
    fun azzeraCache() {
        ModelConfig::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun scaricaSalvaETieneLaVoceDiQuestoFile() {
        val testo = """{"licenses":["G","N","https://models.manifest-host.example/NOTICE.txt"],"models":[
            {"id":"altro","file":"altro.litertlm","bytes":1,"sha256":"ff","min_ram_gb":2,"maxTokens":9},
            {"id":"e2b","file":"gemma-4-E2B-it.litertlm","bytes":42,"sha256":" ABC ","min_ram_gb":4,
             "maxTokens":4096,"licenses":["L","G"]}]}"""
        File(servita, "model_manifest.json").writeText(testo)
        // Only the entry whose file matches is picked. Its sha256 " ABC " becomes "abc", and its
        // licenses become L, G, N followed by LICENZE_RISERVA, so the top-level G is not repeated.
        val atteso = ModelConfig.Modello(
            "e2b", "gemma-4-E2B-it.litertlm", 42, "abc", 4, 4096, listOf("L", "G", "N") + ModelConfig.LICENZE_RISERVA
        )
        ServerManifest(servita).use {
            assertEquals(atteso, ModelConfig.perQuestoFlavor(modelsDir))
            assertEquals(testo, copia.readText())
            // The served manifest now gives 7 bytes, but the cached entry with 42 still comes
            // back.
            File(servita, "model_manifest.json").writeText(testo.replace("42", "7"))
            assertEquals(atteso, ModelConfig.perQuestoFlavor(modelsDir))
        }
    }

    @Test
    fun senzaReteUsaIPredefinitiPoiLaCopiaSuDisco() {
        // With no server and no saved copy, the defaults come back with 0 bytes and an empty
        // sha256.
        assertEquals(
            ModelConfig.Modello("gemma-4-E2B-it", "gemma-4-E2B-it.litertlm", 0, "", 6, 1280, ModelConfig.LICENZE_RISERVA),
            ModelConfig.perQuestoFlavor(modelsDir)
        )
        azzeraCache()
        copia.writeText(testoCopia)
        assertEquals(voceCopia, ModelConfig.perQuestoFlavor(modelsDir))
    }

    @Test
    fun unoScaricamentoInutilizzabileLasciaLaCopiaSuDisco() {
        copia.writeText(testoCopia)
        ServerManifest(servita).use {
            // null: nessun file servito, quindi 404.
            for (corpo in listOf(null, "<html>{}</html>", """{"licenses":[]}""",
                """{"models":[{"id":"altro","file":"altro.litertlm"}]}""", """{"models":[""")) {
                azzeraCache()
                File(servita, "model_manifest.json").apply { if (corpo == null) delete() else writeText(corpo) }
                // The body serves as the failure message. A 404, non-JSON, a manifest without
                // models or without a matching file, and cut-off JSON each fall back to the saved
                // copy and leave it unchanged.
                assertEquals(corpo, voceCopia, ModelConfig.perQuestoFlavor(modelsDir))
                assertEquals(testoCopia, copia.readText())
            }
        }
    }
}
