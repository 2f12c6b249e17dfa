package com.dorroren.player

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.Closeable
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A stand-in from stubs/ run as its own process; the constructor returns once it listens. */
class Stub(vararg cmd: String) : Closeable {
    private val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    init { checkNotNull(process.inputStream.bufferedReader().readLine()) { "${cmd.toList()} did not start" } }
    override fun close() { process.destroy(); process.waitFor() }
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** The provider stand-in on a free port, and its base URL. */
fun provider(vararg args: String): Pair<Stub, String> {
    val port = freePort()
    return Stub("python3", "stubs/provider.py", "$port", *args) to "http://127.0.0.1:$port"
}

/** Runs the main looper (clock included, so layout passes happen) until [cond] holds. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Store, Repo and Session keep state across tests in one sandbox: start each test from nothing. */
fun fresh(): Application {
    val app = RuntimeEnvironment.getApplication()
    Store.sources.forEach { Repo.forget(app, it.id) }
    Store.wipeAll()
    Session.list = emptyList(); Session.index = 0; Session.currentKey = ""
    return app
}

/** A saved, active Xtream source on the provider stand-in at [base]. */
fun xtream(base: String, name: String = "Demo") =
    Source(server = base, username = "demo", password = "secret", name = name).also { Store.saveSource(it) }

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun clickText(root: View, text: String) {
    fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
    checkNotNull(find(root)) { "no \"$text\" in ${texts(root)}" }.performClick()
}
