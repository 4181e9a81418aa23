/*
 * Exception that carries an integer status code alongside its message.
 */
package com.solletec.companion.net

class ApiException(val status: Int, message: String) : Exception(message)
