/*
 * Holds a mutable pair of a duration and its text content.
 */
package com.elnoto.voicediarynotes

class DataItemDurationText(var duration: Long, var textContent: String)
