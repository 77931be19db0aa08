/*
 * Holds an old path with a temporary file and its final destination.
 */
package com.welsator.app

import java.io.File

private data class Staged(
    val oldPath: String,
    val tempFile: File,
    val finalFile: File
)
