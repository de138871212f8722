/*
 * Joins stack trace elements into one string, one element per line; null or empty input returns an
 * empty string.
 */
package br.com.alnevo.vvsplayer.extentions

fun buildStackTraceString(stackTrace: Array<StackTraceElement>?): String{
    val str = StringBuilder()
    stackTrace?.let {
        if(it.size != 0){
            for (trace in it) {
                str.append(trace.toString())
                str.append("\n")
            }
        }
    }
    return str.toString()
}
