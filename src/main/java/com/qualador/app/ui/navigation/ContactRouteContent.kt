/*
 * Shows the contact screen for its route, giving it a back action that pops the back stack and a
 * send callback that does nothing.
 */
package com.qualador.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualador.app.ui.screens.ContactScreen

internal class ContactRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // Unit gives the lambda the type () -> Unit, since popBackStack returns a Boolean.
                Unit
            }
        }
        val onSent = remember { { } }
        ContactScreen(onBack, onSent)
    }
}
