package com.zalneto.qhsdr.model.response

/**
 * Capacities are whole megabytes; isFull is an Int flag where 1 means full.
 */
data class SystemSpaceResponse(
    var totalSpace: Int = 0,//总容量(MB)
    var free: Int = 0,//剩余容量(MB)
    var useRate: Int = 0,//带宽使用率(%)
    var isFull: Int = 0//是否满容量(1 满 0 不满)

)
