/*
 * Forwards two strings to AppGraph.xtreamKeyFor and returns the resulting key.
 */
package com.solrivia.app

class PortalKeyFunction(private val graph: AppGraph) : (String, String) -> String {
    override fun invoke(p1: String, p2: String): String = graph.xtreamKeyFor(p1, p2)
}
