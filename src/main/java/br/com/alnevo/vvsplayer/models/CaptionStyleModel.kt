/*
 * Pairs a caption text color with its background color as color ints.
 */
package br.com.alnevo.vvsplayer.models

data class CaptionStyleModel(val textColor: Int, val backgroundColor: Int)
