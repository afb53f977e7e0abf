/*
 * Holds the password string carried by a reset password response.
 */
package com.zalneto.qhsdr.model.response

data class ResetPasswordResponse(var password:String = "")
