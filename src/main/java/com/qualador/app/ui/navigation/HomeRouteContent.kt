/*
 * Shows the home screen and gives it create, join and contact actions that navigate to their
 * routes. These actions are guarded by loading flags and a navigation lock that come from outside.
 * Create and join are blocked by either loading flag or by the lock. Contact is blocked only by
 * the lock.
 */
package com.qualador.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualador.app.ui.screens.HomeScreen

internal class HomeRouteContent(
    private val navController: NavHostController,
    private val createLoading: MutableState<Boolean>,
    private val joinLoading: MutableState<Boolean>,
    private val navLocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Navigation is ignored while a lobby request is running or navigation is locked.
        val onCreate = remember(navController) {
            {
                if (!createLoading.value && !joinLoading.value && !navLocked.value) {
                    // launchSingleTop stops repeated taps from stacking a second copy of the
                    // create screen on top of itself.
                    navController.navigate(Route.Create.path) { launchSingleTop = true }
                }
            }
        }
        val onJoin = remember(navController) {
            {
                if (!createLoading.value && !joinLoading.value && !navLocked.value) {
                    // Uses the same guard as create, so join cannot open while a create request is
                    // still running.
                    navController.navigate(Route.Join.path) { launchSingleTop = true }
                }
            }
        }
        val onContact = remember(navController) {
            {
                // Contact stays reachable while a lobby request is running, and only the
                // navigation lock blocks it.
                if (!navLocked.value) {
                    navController.navigate(Route.Contact.path) { launchSingleTop = true }
                }
            }
        }
        HomeScreen(onCreate, onJoin, onContact)
    }
}
