/*
 * Immutable record of one entry: name, pack, thumb, download count and time.
 */
package com.design.app

data class Item(
    val name: String,
    val pack: String,
    val thumb: String,
    val downloads: Int,
    val time: Long
)
