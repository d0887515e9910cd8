/*
 * Runs a command line through Runtime.exec and returns its exit code, stdout and stderr as a
 * PingResult. The public entry only delegates to runCommand. runCommand reads stdout on the
 * calling thread while a second thread drains stderr, then waits for the exit code and closes both
 * readers and the process. A failure anywhere leaves the code at -1, along with whatever text was
 * read.
 */
package com.heytap.nearx.http.detector.probe

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread

object ShellExecutor {

    /**
     * 执行命令
     */
    fun execute(cmd: String): PingResult {
        return runCommand(cmd)
    }

    private fun runCommand(cmd: String): PingResult {
        // A blank command starts no process and returns code -1 with empty messages, which
        // NetworkUtils.isPingFailed counts as a failure.
        if (cmd.isBlank()) {
            return PingResult(-1, "", "")
        }
        var process: Process? = null
        var bufferedReader: BufferedReader? = null
        var errorReader: BufferedReader? = null
        var code = -1
        val successMsg = StringBuilder()
        val errorMsg = StringBuilder()
        try {
            process = Runtime.getRuntime().exec(cmd)
            bufferedReader = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
            val errors = BufferedReader(InputStreamReader(process.errorStream, "UTF-8"))
            errorReader = errors
            // stderr is read on its own thread while stdout is read here, and the exit code is
            // taken after both, so output larger than a pipe's buffer never stalls the process.
            val errorDrain = thread {
                runCatching { errors.forEachLine { errorMsg.append(it) } }
            }
            // Lines are appended with no separator. The first stdout line is always kept, and
            // later lines mentioning 'ping statistics' or 'rtt min' are dropped, so callers
            // searching the text never see that summary.
            var line = bufferedReader.readLine()
            if (line != null) {
                successMsg.append(line)
                while (bufferedReader.readLine().also { line = it } != null) {
                    // 去除冗余的统计数据
                    val current = line!!
                    if (!(current.contains("ping statistics") || current.contains("rtt min"))) {
                        successMsg.append(line)
                    }
                }
            }
            errorDrain.join()
            code = process.waitFor()
            try {
                bufferedReader.close()
                errorReader.close()
                process.destroy()
            } catch (ignore: IOException) {
            }
        } catch (t: Throwable) {
            // On failure the exit code stays -1 and the partial output is still returned. The
            // readers and the process are released here just as on the normal path.
            try {
                bufferedReader?.close()
                errorReader?.close()
                process?.destroy()
            } catch (ignore: IOException) {
            }
        }
        return PingResult(code, successMsg.toString(), errorMsg.toString())
    }

}
