/*
 * Orders files newest first by last-modified time.
 */
package com.calnenor.toolbox.tools.secure

import java.io.File
import java.util.Comparator

private class FileByLastModifiedDescending : Comparator<File> {
    /**
     * Passing b before a reverses compareValues' ascending order, so later timestamps sort first.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
