/*
 * Holds a shell command's exit code with its collected stdout and stderr text, and equality and
 * hashing cover all three values.
 */
package com.heytap.nearx.http.detector.probe

class PingResult(val code: Int, val successMsg: String, val errorMsg: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingResult) return false
        return code == other.code && successMsg == other.successMsg && errorMsg == other.errorMsg
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + successMsg.hashCode()
        result = 31 * result + errorMsg.hashCode()
        return result
    }

    override fun toString(): String {
        // Colons in both messages are shown as '#', so the rendered text keeps no colons from the
        // command output.
        return "Result(code=$code successMsg=${successMsg.replace(":", "#")} errorMsg=${errorMsg.replace(":", "#")})"
    }
}
