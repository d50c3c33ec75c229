/*
 * IllegalStateException that also carries an integer status and a revoked flag defaulting to
 * false.
 */
package com.solrivia.app.data.provider

class PortalHttpException(val status: Int, message: String, val revoked: Boolean = false) :
    IllegalStateException(message)
