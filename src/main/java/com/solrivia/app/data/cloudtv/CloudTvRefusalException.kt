package com.solrivia.app.data.cloudtv

/** CloudTV refused the request; [message] is the reason shown to the user. */
class CloudTvRefusalException(message: String) : IllegalArgumentException(message)
