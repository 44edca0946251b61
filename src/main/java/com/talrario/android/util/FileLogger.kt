package com.talrario.android.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал в файл (`filesDir/logs/app.log`) в дополнение к logcat. До [init] пишет только в logcat.
 */
object FileLogger {
    private const val MAX_BYTES = 1_000_000L
    @Volatile private var file: File? = null
    private val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        file = File(context.filesDir, "logs/app.log").also { it.parentFile?.mkdirs() }
    }

    fun i(tag: String, msg: String) { Log.i(tag, msg); write("I", tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); write("W", tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg); write("E", tag, msg) }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val f = file ?: return
        runCatching {
            if (f.length() > MAX_BYTES) f.renameTo(File(f.parentFile, "app.log.1"))
            f.appendText("${time.format(Date())} $level/$tag: $msg\n")
        }
    }
}
