/*
 * Turns an ExoPlayer Download into a flat record holding the request URI as a string, a string
 * state code and an optional extraData value. The extraData value is read from JSON in the
 * request's custom data bytes. Property initializers run top to bottom, so errorMessage exists
 * before getExtraData runs and can be set by it.
 */
package br.com.alnevo.vvsplayer.models

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.util.Util

import org.json.JSONObject

class MediaDownloadedModel(downloadObject: Download) {

    /**
     * Must stay declared above extraData; otherwise its null initializer would run after
     * getExtraData and erase any parse error message.
     */
    var errorMessage: String? = null
    val url = downloadObject.request.uri.toString()
    var stateCode = getStateCode(downloadObject.state)
    var extraData = downloadObject.request.data.getExtraData()

    /**
     * Maps Download state ints to this class's string constants; any value without a matching case
     * becomes STATE_UNKNOW.
     */
    private fun getStateCode(state: Int): String{
        return when(state){
            Download.STATE_QUEUED -> STATE_QUEUED
            Download.STATE_STOPPED -> STATE_STOPPED
            Download.STATE_DOWNLOADING -> STATE_DOWNLOADING
            Download.STATE_COMPLETED -> STATE_COMPLETED
            Download.STATE_FAILED -> STATE_FAILED
            Download.STATE_REMOVING -> STATE_REMOVING
            Download.STATE_RESTARTING -> STATE_RESTARTING
            else -> STATE_UNKNOW
        }
    }

    /**
     * Returns null for empty bytes, for JSON without the extraData key, or after a decode or parse
     * failure, which is recorded in errorMessage.
     */
    private fun ByteArray.getExtraData() : String?{
        try {
            if(this.isNotEmpty()){
                val dataString = Util.fromUtf8Bytes(this)
                val jsonObject = JSONObject(dataString)
                if(jsonObject.has(KEY_EXTRA_DATA)){
                    return jsonObject.getString(KEY_EXTRA_DATA)
                }
            }
        }
        catch (ex: Exception){
            errorMessage = ex.message
        }
        return null
    }


    companion object{
        const val KEY_EXTRA_DATA = "extraData"
        const val STATE_UNKNOW = "STATE_UNKNOW"
        const val STATE_QUEUED = "STATE_QUEUED"
        const val STATE_STOPPED = "STATE_STOPPED"
        const val STATE_DOWNLOADING = "STATE_DOWNLOADING"
        const val STATE_COMPLETED = "STATE_COMPLETED"
        const val STATE_FAILED = "STATE_FAILED"
        const val STATE_REMOVING = "STATE_REMOVING"
        const val STATE_RESTARTING = "STATE_RESTARTING"

    }
}
