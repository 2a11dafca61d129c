package cn.brivolia.hime

import cn.brivolia.hime.api.scripting.HimeContext

import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.concurrent.TimeUnit

/**
 * Runs a script through Hime as the engine and the start join them, and returns what it printed.
 */
fun runHime(script: String, input: String = ""): String =
    HimeContext(reader = StringReader(input), writer = StringWriter()).run(script)

/**
 * Runs a script in this context, whose writer must be a StringWriter, and gives all it has printed.
 */
fun HimeContext.run(script: String): String {
    Hime(bindings, this).run(script)
    return writer.toString()
}

/**
 * Runs `java cn.brivolia.hime.HimeKt FILE` in a child JVM inside dir, with input on its stdin;
 * gives its exit code and what it printed.
 */
fun runStart(dir: File, file: String, input: String = ""): Pair<Int, String> {
    val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("java.class.path"), "cn.brivolia.hime.HimeKt", file
    ).directory(dir).redirectErrorStream(true).start()
    process.outputStream.use { it.write(input.toByteArray()) }
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor(60, TimeUnit.SECONDS))
    return process.exitValue() to output
}
