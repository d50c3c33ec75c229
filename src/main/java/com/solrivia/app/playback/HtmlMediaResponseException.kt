package com.solrivia.app.playback

import java.io.IOException

/**
 * A stream URL answered with an HTML page (a portal's login or error page) instead of media.
 * Thrown by the [withHtmlMediaDetection] interceptor; an [IOException] so the HTTP data source
 * reports it as a load error that [hasHtmlMediaResponse] can recognise.
 */
class HtmlMediaResponseException : IOException("The server sent a web page instead of the stream")
