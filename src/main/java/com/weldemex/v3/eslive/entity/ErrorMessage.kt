/*
 * Pairs a numeric error code with its message text.
 */
package com.weldemex.v3.eslive.entity

data class ErrorMessage(val code: Int, val message: String)
