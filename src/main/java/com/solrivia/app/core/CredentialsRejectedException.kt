package com.solrivia.app.core

/**
 * The stored account credentials were refused, as opposed to the server being unreachable.
 */
class CredentialsRejectedException(message: String) : IllegalStateException(message)
