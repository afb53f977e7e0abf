/*
 * Holds a session list response made of three integers and a list of FileInfo items.
 */
package com.zalneto.qhsdr.model.response

data class SessionListResponse(var uid:Int = 0, var totals:Int = 0,
                               var start: Int = 0, var item:List<FileInfo> = listOf<FileInfo>())
