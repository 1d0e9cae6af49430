/*
 * Hosts the app's Compose navigation graph and ties every route to one LobbyViewModel built from
 * the Application. It chooses the start route once, then lets three keyed effects move the user to
 * the lobby or the join screen when a saved lobby can be resumed or a lobby code is pending. Error
 * text, loading flags and the navigation lock are remembered here and handed to the routes, so
 * they outlive screen changes. Location permission results always lead on to a Bluetooth check,
 * and both lobby navigation helpers respect the shared lock.
 */
package com.qualador.app.ui.navigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.qualador.app.data.local.PreferencesStore
import com.qualador.app.ui.LobbyViewModel
import com.qualador.app.ui.buildDisplayParticipants
import kotlinx.coroutines.delay

internal const val CONNECTION_ERROR = "COULD NOT REACH SERVER — CHECK YOUR CONNECTION."
internal const val SERVER_NOT_CONFIGURED = "SERVER NOT CONFIGURED — THIS BUILD HAS NO SUPABASE CONNECTION."
/**
 * trimEnd removes any trailing slashes, so this value never ends in one.
 */
internal val SHARE_BASE_URL = "https://www.lobbylink.example".trimEnd('/')

/**
 * The parameters are MutableState so this composable can read flags set by the caller and clear
 * pendingLobbyCode once it has been handled.
 */
@Composable
fun QualadorNav(
    pendingLobbyCode: MutableState<String?> = mutableStateOf(null),
    resumeLobbyIfPossible: Boolean = false,
    openedFromNotification: MutableState<Boolean> = mutableStateOf(false),
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // The AndroidViewModelFactory for the Application lets the view model receive the Application
    // in its constructor.
    val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
    val lobbyViewModel: LobbyViewModel = viewModel(factory = factory)
    // The State holder is kept as well as the delegated value because the lobby route takes the
    // State object itself.
    val lobbyUiStateHolder = lobbyViewModel.state.collectAsState()
    val lobbyUiState by lobbyUiStateHolder

    // remember reads savedName only once, so a name saved later is not seen by this composition.
    val savedName = remember { lobbyViewModel.savedName }

    // Decide the start route once: an alive lobby code plus a saved name open the lobby, otherwise home.
    // Any failure while reading the saved lobby falls back to home.
    val startRoute = remember {
        // Exceptions from resuming are ignored. When the resume fills state.lobbyCode, that code
        // is used. Otherwise the stored code is used, but only while the preferences mark the
        // lobby as alive.
        runCatching { lobbyViewModel.resumeSavedLobbyIfAny() }
        // Example: the state code is blank, the preferences say the lobby is alive with code
        // "ABC", and savedName is "Ann", so the start route is Lobby. If savedName were blank, it
        // would be Home.
        val code = lobbyViewModel.state.value.lobbyCode.takeIf { it.isNotBlank() }
            ?: try {
                val prefs = PreferencesStore(app)
                if (prefs.isLobbyAlive) prefs.lobbyCode else ""
            } catch (e: Exception) {
                ""
            }
        if (code.isBlank() || savedName.isBlank()) Route.Home.path else Route.Lobby.path
    }
    val scope = rememberCoroutineScope()
    // These states live above the NavHost, so their values survive moving between routes.
    val createError = remember { mutableStateOf<String?>(null) }
    val joinError = remember { mutableStateOf<String?>(null) }
    val createLoading = remember { mutableStateOf(false) }
    val joinLoading = remember { mutableStateOf(false) }
    val joinCodePrefill = remember { mutableStateOf<String?>(null) }
    // Shared lock for top-level navigation so a second tap can't start another navigation meanwhile.
    val navLocked = remember { mutableStateOf(false) }
    val lobbyPermissionsPrimed = remember { mutableStateOf(false) }

    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val bluePerms = bluetoothPermissions()
        // Before Android 12 the Bluetooth list is empty, so the result counts as granted.
        val allGranted = bluePerms.isEmpty() || bluePerms.all { permissions[it] == true }
        if (allGranted) lobbyViewModel.onBlePermissionsGranted()
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fineGranted = result.filterKeys { it in locationPermissions() }.values.any { it }
        if (fineGranted) {
            lobbyViewModel.onRuntimePermissionsGranted(true)
        } else {
            lobbyViewModel.onLocationPermissionDenied()
        }
        // The Bluetooth step runs whether or not location was granted.
        requestBluetoothIfNeeded(bluetoothPermissionLauncher, lobbyViewModel, context, allowPermissionPrompt = true)
    }

    // The effect is keyed on the flag, so it runs again each time the flag changes. A failed
    // resume is ignored and the user stays on the current route.
    LaunchedEffect(resumeLobbyIfPossible) {
        if (!resumeLobbyIfPossible) return@LaunchedEffect
        // Short delay before resuming; longer when opened from a notification.
        delay(if (openedFromNotification.value) 400L else 200L)
        try {
            if (lobbyViewModel.resumeSavedLobbyIfAny()) {
                navigateToLobby(navController, navLocked = navLocked)
            }
        } catch (e: Exception) {
        }
    }
    // This runs each time the flag turns true. If the resume effect also succeeds, launchSingleTop
    // stops a second Lobby entry from being pushed while Lobby is already on top.
    LaunchedEffect(openedFromNotification.value) {
        if (!openedFromNotification.value) return@LaunchedEffect
        delay(250L)
        try {
            if (lobbyViewModel.resumeSavedLobbyIfAny()) {
                navigateToLobby(navController, navLocked = navLocked)
            }
        } catch (e: Exception) {
        }
    }
    LaunchedEffect(pendingLobbyCode.value) {
        // The code is cleared after use so the same deep link is not handled twice when this
        // effect reruns (clearing it before would restart this effect and cancel the join).
        val code = pendingLobbyCode.value ?: return@LaunchedEffect
        joinCodePrefill.value = code
        joinError.value = null

        // With a blank name no join is tried. The code only pre-fills the Join screen.
        val trimmedName = savedName.trim()
        if (trimmedName.isNotBlank()) {
            joinLoading.value = true
            try {
                val joined = lobbyViewModel.joinLobby(code, trimmedName)
                joinLoading.value = false
                if (joined) {
                    navigateToLobby(navController, navLocked = navLocked)
                    pendingLobbyCode.value = null
                    return@LaunchedEffect
                }
                joinError.value = "LOBBY NOT FOUND — CHECK THE CODE OR CREATE A NEW LOBBY."
            } catch (e: Exception) {
                joinLoading.value = false
                joinError.value = "LOBBY NOT FOUND — CHECK THE CODE OR CREATE A NEW LOBBY."
            }
        }

        // This is reached when the name is blank or the join failed. popUpTo without inclusive
        // keeps Home under Join, so back returns to Home.
        navController.navigate(Route.Join.path) {
            popUpTo(Route.Home.path)
        }
        pendingLobbyCode.value = null
    }

    // Participants are rebuilt only when the collected lobby state changes.
    val displayParticipants = remember(lobbyUiState) {
        buildDisplayParticipants(lobbyUiState, lobbyViewModel.userId)
    }

    // startRoute is fixed at first composition. Later moves go through navController.
    NavHost(navController = navController, startDestination = startRoute) {
        composable(Route.Home.path) {
            HomeRouteContent(
                navController = navController,
                createLoading = createLoading,
                joinLoading = joinLoading,
                navLocked = navLocked,
            )(this, it)
        }
        composable(Route.Contact.path) {
            ContactRouteContent(navController = navController)(this, it)
        }
        composable(Route.Create.path) {
            CreateLobbyRouteContent(
                savedName = savedName,
                navController = navController,
                scope = scope,
                lobbyViewModel = lobbyViewModel,
                createError = createError,
                createLoading = createLoading,
                navLocked = navLocked,
            )(this, it)
        }
        composable(Route.Join.path) {
            JoinLobbyRoute(
                savedName = savedName,
                navController = navController,
                scope = scope,
                lobbyViewModel = lobbyViewModel,
                deepLinkJoinCode = joinCodePrefill,
                joinError = joinError,
                joinLoading = joinLoading,
                navLocked = navLocked,
            )
        }
        composable(Route.Lobby.path) {
            LobbyDestinationContent(
                lobbyViewModel = lobbyViewModel,
                navController = navController,
                lobbyState = lobbyUiStateHolder,
                app = app,
                openedFromNotification = openedFromNotification,
                blePermissionLauncher = bluetoothPermissionLauncher,
                context = context,
                displayParticipants = displayParticipants,
                permissionLauncher = locationPermissionLauncher,
                navLocked = navLocked,
                lobbyPermissionsPrimed = lobbyPermissionsPrimed,
            )(this, it)
        }
    }
}

/**
 * The lock turns this call into a no-op while another navigation holds it. Popping Home
 * inclusively removes Home and everything above it, so back from Lobby does not return to Home,
 * Create or Join.
 */
internal fun navigateToLobby(navController: NavHostController, navLocked: MutableState<Boolean>) {
    if (navLocked.value) return
    navLocked.value = true
    navController.navigate(Route.Lobby.path) {
        launchSingleTop = true
        popUpTo(Route.Home.path) { inclusive = true }
    }
    navLocked.value = false
}

internal fun navigateHome(
    navController: NavHostController,
    navLocked: MutableState<Boolean>,
    popUpToHome: Boolean = true,
) {
    if (navLocked.value) return
    navLocked.value = true
    navController.navigate(Route.Home.path) {
        launchSingleTop = true
        // With popUpToHome false the existing back stack is kept and Home is pushed on top unless
        // already there. Otherwise the whole back stack is cleared, also when Home is not on it,
        // so back from Home leaves the app.
        if (popUpToHome) {
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }
    navLocked.value = false
}

/** Location permissions requested for the lobby. */
private fun locationPermissions(): Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Runtime Bluetooth scan, advertise and connect permissions exist only from Android 12 (S). On
 * earlier versions the list is empty, and callers treat that as already granted.
 */
private fun bluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyArray()
    }

internal fun requestLocation(launcher: ActivityResultLauncher<Array<String>>) {
    // Both location permissions are asked for together. The user may grant only the coarse one,
    // and the result handler accepts that.
    launcher.launch(locationPermissions())
}

internal fun requestBluetoothIfNeeded(launcher: ActivityResultLauncher<Array<String>>, viewModel: LobbyViewModel, context: Context, allowPermissionPrompt: Boolean = false) {
    // missing is true as soon as any one Bluetooth permission is not granted. An empty list gives
    // false.
    val missing = bluetoothPermissions().firstOrNull {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    } != null
    // When nothing is missing, the view model is told right away and no prompt is shown. When
    // something is missing and allowPermissionPrompt is false, nothing happens.
    if (!missing) {
        viewModel.onBlePermissionsGranted()
    } else if (allowPermissionPrompt && bluetoothPermissions().isNotEmpty()) {
        launcher.launch(bluetoothPermissions())
    }
}
