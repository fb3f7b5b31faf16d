/*
 * Sets up the app's single activity and its Compose screen tree, with every screen sharing one
 * view model. On first run only a disclaimer is shown; accepting it is saved in the view model's
 * prefs, and after that the navigation host with a bottom bar is built. While that tree is shown,
 * a loop reloads prefs every two seconds, and an effect turns the view model's message into a
 * snackbar and then clears it. The first screen is pairing or home, depending on whether the view
 * model reports a pairing.
 */
package com.evsalio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evsalio.app.ui.DetailScreen
import com.evsalio.app.ui.DisclaimerGate
import com.evsalio.app.ui.DisclaimerPage
import com.evsalio.app.ui.HelpScreen
import com.evsalio.app.ui.HomeScreen
import com.evsalio.app.ui.PairScreen
import com.evsalio.app.ui.PaymentsScreen
import com.evsalio.app.ui.SettingsScreen
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * The view model is scoped to this activity, so it outlives configuration changes and the same
     * instance is passed to every screen.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot(vm) } }
    }
}

/** A bottom-bar entry: the route it opens, its label and its icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/** Compose root: navigation with a bottom bar, gated by the one-time disclaimer. */
@Composable
fun AppRoot(vm: MainViewModel) {
    /**
     * Seeded from prefs once and held by remember, so the gate callback must update both the
     * stored flag and this local state to persist the choice and recompose now.
     */
    var accepted by remember { mutableStateOf(vm.prefs.disclaimerAccepted) }
    if (!accepted) {
        DisclaimerGate {
            vm.prefs.disclaimerAccepted = true
            accepted = true
        }
        // Returning early means the nav controller, snackbar host and refresh loop are never
        // created until the disclaimer is accepted.
        return
    }

    val nav = rememberNavController()
    val snack = remember { SnackbarHostState() }

    val tabs = listOf(
        Tab("home", "Home", Icons.Filled.Home),
        Tab("payments", "Payments", Icons.Filled.Payments),
        Tab("pair", "Pair", Icons.Filled.QrCodeScanner),
        Tab("settings", "Settings", Icons.Filled.Settings),
        Tab("help", "Help", Icons.Filled.Help),
    )

    // Reload prefs every two seconds while the app is in use.
    LaunchedEffect(Unit) {
        // The loop runs only while this composable is in the composition and is cancelled with it,
        // so no refresh happens behind the disclaimer gate.
        while (true) {
            vm.refreshPrefs()
            delay(2_000)
        }
    }

    // Surface transient messages as snackbars.
    LaunchedEffect(vm.message) {
        // showSnackbar suspends until the snackbar is dismissed; clearing the message afterwards
        // changes the key, and the restarted effect finds null and does nothing.
        vm.message?.let {
            snack.showSnackbar(it)
            vm.message = null
        }
    }

    val backstack by nav.currentBackStackEntryAsState()
    /**
     * The route is null until the graph has a destination, and the bar stays hidden then; a
     * pattern route such as "detail/{id}" is matched by the startsWith check.
     */
    val currentRoute = backstack?.destination?.route
    val showBar = currentRoute != null &&
        !currentRoute.startsWith("detail") && currentRoute != "disclaimer"

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar {
                    tabs.forEach { t ->
                        NavigationBarItem(
                            selected = currentRoute == t.route,
                            onClick = {
                                nav.navigate(t.route) {
                                    // Going back to the start destination, saving the state of the
                                    // tab being left, keeps tabs from piling up on the back stack;
                                    // single-top and restoreState bring back a tab's saved state
                                    // without creating a duplicate.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(t.icon, t.label) },
                            label = { Text(t.label) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        NavHost(
            navController = nav,
            startDestination = if (vm.paired) "home" else "pair",
            modifier = Modifier.padding(pad),
        ) {
            composable("pair") {
                PairScreen(vm) {
                    // Popping the start destination inclusively removes the pair screen when it
                    // was the start, so Back from home leaves the app instead of returning to
                    // pairing.
                    nav.navigate("home") { popUpTo(nav.graph.findStartDestination().id) { inclusive = true } }
                }
            }
            composable("home") { HomeScreen(vm) { route -> nav.navigate(route) } }
            composable("payments") {
                PaymentsScreen(vm) { id -> nav.navigate("detail/$id") }
            }
            // The id argument comes as a string; one that is absent or not a number loads no row,
            // so DetailScreen shows "Not found".
            composable("detail/{id}") { backEntry ->
                DetailScreen(vm, backEntry.arguments?.getString("id")?.toLongOrNull() ?: -1L) { nav.popBackStack() }
            }
            composable("settings") { SettingsScreen(vm) }
            composable("help") { HelpScreen { nav.navigate("disclaimer") } }
            composable("disclaimer") { DisclaimerPage() }
        }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only these three roles are set; every other color keeps the light scheme's default.
    val scheme = lightColorScheme(
        primary = Color(0xFF6C5CE7),
        secondary = Color(0xFF00B5B0),
        tertiary = Color(0xFF00B5B0),
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
