/*
 * Models the outcome of sending a DeviceCommand as a closed set of cases (submitted, succeeded
 * with optional data, or failed with a reason and flags), so a `when` over them can be exhaustive.
 */
package com.zalneto.qhsdr.airecorderk.service.device

/**
 * 下发结果
 */
sealed class DeviceCommandResult {
    /**
     * Each case overrides this, so any result leads back to its command.
     */
    abstract val command: DeviceCommand

    /** 命令已提交。 */
    data class Submitted(override val command: DeviceCommand) : DeviceCommandResult()

    /** 命令成功。 */
    data class Success(
        override val command: DeviceCommand,
        val data: Any? = null
    ) : DeviceCommandResult()

    /** 命令失败或超时。 */
    data class Failure(
        override val command: DeviceCommand,
        val reason: String,
        val cause: Throwable? = null,
        val retriable: Boolean = false,
        val data: Any? = null,
        val type: FailureType = FailureType.GENERIC,
        val cancelledBecauseShutdown: Boolean = false,
    ) : DeviceCommandResult()

    /**
     * Failure defaults to GENERIC; TIMEOUT marks a timed-out command.
     */
    enum class FailureType {
        GENERIC,
        TIMEOUT,
    }
}
