package com.zalneto.qhsdr.airecorderk

/**
 * 64 KiB, that is 65,536 bytes.
 */
private const val DEFAULT_BUFFER_SIZE = 64 * 1024
