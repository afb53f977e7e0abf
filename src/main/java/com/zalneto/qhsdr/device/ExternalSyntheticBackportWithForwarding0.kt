/*
 * Declares an empty class with no members or behavior.
 */
package com.zalneto.qhsdr.device

class ExternalSyntheticBackportWithForwarding0
