/*
 * Three possible outcomes of checking a server certificate.
 */
package com.solrivia.app.data.emby

enum class EmbyCertCheck { TRUSTED, UNTRUSTED, UNREACHABLE }
