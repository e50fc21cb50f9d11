/*
 * The host side of a run here, standing in for the device and the network: installs the
 * AndroidKeyStore stand-in and starts one VaultServerStub on loopback, pointing the app's
 * "pellerex.api.baseUrl" setting at it before the app starts. The registration codes come from the
 * "pellerex.stub.invitationCodes" setting (comma separated); feeds and pages go in siteDir.
 */
package com.pellerex.stubs

import java.io.File
import java.nio.file.Files

object StubHost {
    val siteDir: File by lazy { Files.createTempDirectory("pellerex-site").toFile() }
    val invitationCodes: List<String>
        get() = System.getProperty("pellerex.stub.invitationCodes", "PELLEREX-INVITE").split(',')
    val server: VaultServerStub by lazy { VaultServerStub(invitationCodes.toSet(), siteDir) }

    fun start(): VaultServerStub {
        AndroidKeyStoreStub.install()
        System.setProperty("pellerex.api.baseUrl", server.baseUrl)
        return server
    }

    /** The URL under which the server hands out a file written to siteDir. */
    fun siteUrl(name: String) = "${server.baseUrl}site/$name"
}
