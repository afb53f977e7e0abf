/*
 * Holds a file clear reply, whose status has no default and must be given.
 */
package com.zalneto.qhsdr.model.response

data class FileClearResponse(
    val status: Int
) {
}
