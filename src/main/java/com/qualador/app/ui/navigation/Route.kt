/*
 * Sealed set of navigation destinations, each a singleton object carrying its route path string.
 */
package com.qualador.app.ui.navigation

sealed class Route(val path: String) {
    data object Home : Route("home")
    data object Create : Route("create")
    data object Join : Route("join")
    data object Contact : Route("contact")
    data object Lobby : Route("lobby")
}
