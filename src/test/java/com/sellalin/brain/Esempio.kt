/*
 * Starts the local HTTPS server on the stubs folder, sends Robolectric log output to standard out,
 * and prints the model entry that ModelConfig.perQuestoFlavor returns.
 */
package com.sellalin.brain

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Esempio d'uso: il sostituto del server serve stubs/, e la voce del manifest viene stampata.
 */
@RunWith(RobolectricTestRunner::class)
class Esempio {

    @Test
    fun esegui() {
        ShadowLog.stream = System.out
        ServerManifest(File("stubs")).use {
            println(ModelConfig.perQuestoFlavor(File("target/models")))
        }
    }
}
