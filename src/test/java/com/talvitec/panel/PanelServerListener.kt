package com.talvitec.panel

import java.io.IOException
import java.net.Socket
import java.nio.file.Paths
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * Surefire's listener: starts the panel server's stand-in (stubs/PanelServer.java) before the tests
 * and stops it after them. It runs in a process of its own, as the real server would, so that the
 * security providers that Robolectric installs in the test JVM stay out of its TLS.
 */
class PanelServerListener : RunListener() {

    private var server: Process? = null

    override fun testRunStarted(description: Description?) {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(
            java,
            "-Dstub.keystore=" + System.getProperty("stub.keystore"),
            "-Dstub.data=" + System.getProperty("stub.data"),
            "stubs/PanelServer.java"
        ).inheritIO().start()
        server = process
        val deadline = System.nanoTime() + 60_000_000_000L
        while (true) {
            check(process.isAlive) { "the panel server's stand-in did not start" }
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: IOException) {
                check(System.nanoTime() < deadline) { "the panel server's stand-in did not listen on 443" }
                Thread.sleep(100)
            }
        }
    }

    override fun testRunFinished(result: Result?) {
        server?.destroy()
    }
}
