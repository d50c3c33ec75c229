package com.solrivia.app.ui.common

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.emby.EmbyAuthState
import com.solrivia.app.data.emby.EmbyReSignInResult
import com.solrivia.app.data.emby.EmbySignedOut
import com.solrivia.app.ui.mode.LocalIsMobile
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The Emby signed-out banner. Renders nothing while the Emby session is
 * signed in.
 *
 * When the device can sign in again, the primary button re-signs in in place,
 * and a result message appears below it. Further ways out (signing in from
 * Settings or entering a new code) appear once the result calls for them.
 *
 * `onSignedInFromCard` runs on a TV when the session comes back while this
 * card's primary button holds the focus.
 */
@Composable
fun EmbySignedOutCard(
    graph: AppGraph,
    controller: NavController?,
    modifier: Modifier = Modifier,
    onSignedInFromCard: (() -> Unit)? = null,
) {
    val known by graph.emby.authState
        .collectAsState(initial = null)
    // This placeholder stands in only until the first emission.
    val auth = known ?: EmbyAuthState()
    val reSignIn = graph.embySignInAgain
    val isMobile = LocalIsMobile.current

    // This card's main button may have signed the user back in, so its news is
    // worth something only while that button holds the focus.
    var primaryFocused by remember { mutableStateOf(false) }
    // The focus callback reads this to ignore focus changes once signed in. When the button leaves
    // the screen it loses focus, and without this that would clear primaryFocused before the
    // effect above reads it.
    val signedOut by rememberUpdatedState(auth.signedOut)
    // Once the user has been offered another way out, the options must not be
    // taken away again by whatever the refresh did next.
    var waysOutRequested by remember { mutableStateOf(false) }
    // Keyed on the signed-out flag alone, so this runs once per flip rather than on every
    // emission. It acts only on a real state, never on the null before the first one, and only
    // when signed in: it clears the latched options and the old result, and hands focus news on
    // only on a TV.
    LaunchedEffect(known?.signedOut) {
        val state = known
        if (state != null && !state.signedOut) {
            waysOutRequested = false
            reSignIn.clearResult()
            if (primaryFocused && !isMobile) onSignedInFromCard?.invoke()
            primaryFocused = false
        }
    }

    // The effect above must stay registered before this return, or the card could never see the
    // session come back.
    if (!auth.signedOut) return

    val busy by reSignIn.busy.collectAsState()
    val result by reSignIn.result.collectAsState()
    val context = LocalContext.current

    // Refresh the clock once the wait runs out, so the message disappears
    // at that moment.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A deadline of 0 or one in the past means no wait. The auth deadline counts only when the
    // device can sign in again.
    val waitingForMs = when (val r = result) {
        is EmbyReSignInResult.Refused -> r.untilMs
        is EmbyReSignInResult.Blocked -> r.untilMs
        else -> if (auth.canSignInAgain) auth.blockedUntilMs else 0L
    }
    // A new deadline cancels the running wait and starts one for the new time.
    LaunchedEffect(waitingForMs) {
        nowMs = System.currentTimeMillis()
        if (waitingForMs > nowMs) {
            // The extra 500 ms lands the recheck just after the deadline, so every "> nowMs" test
            // below has flipped. With untilMs = now + 30_000, this waits 30_500 ms.
            delay(waitingForMs - nowMs + 500)
            nowMs = System.currentTimeMillis()
        }
    }

    // An expired Refused or Blocked result, or any unlisted one, falls through to the auth
    // deadline line below.
    val statusLine = when (val r = result) {
        is EmbyReSignInResult.Refused ->
            if (r.untilMs > nowMs) {
                "Emby refused the saved password. You can try again at " +
                    "${formatRetryTime(context, r.untilMs)}."
            } else {
                null
            }
        is EmbyReSignInResult.Blocked ->
            if (r.untilMs > nowMs) {
                "Emby refused the saved password. You can try again at " +
                    "${formatRetryTime(context, r.untilMs)}."
            } else {
                null
            }
        EmbyReSignInResult.Unreachable ->
            "Couldn't reach the Emby server. Check the connection and try again."
        EmbyReSignInResult.CertificateFailed ->
            "The Emby server's certificate is not trusted. Check Server certificate " +
                "in Settings > Accounts."
        EmbyReSignInResult.ServerError ->
            "The Emby server couldn't sign this device in. Try again later."
        EmbyReSignInResult.SavedLoginUnavailable ->
            "This device couldn't open the saved login just now. " +
                "Try again in a minute, or sign in by hand."
        EmbyReSignInResult.NoSavedPassword ->
            "The saved login can't be used on this device."
        EmbyReSignInResult.WrongUser ->
            "The saved login now signs in as a different Emby user. " +
                "Sign in again in Settings > Accounts."
        else -> null
    } ?: if (auth.canSignInAgain && auth.blockedUntilMs > nowMs) {
        "Emby refused the saved password. You can try again at " +
            "${formatRetryTime(context, auth.blockedUntilMs)}."
    } else {
        null
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = EmbySignedOut.message(auth.canSignInAgain),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        statusLine?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            modifier = Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val primaryLabel = when {
                auth.canSignInAgain -> if (busy) "Signing in…" else "Sign in again"
                controller != null -> "Sign in"
                else -> null
            }
            // With no way to sign in again and no controller, no buttons are shown at all.
            primaryLabel?.let {
                CardButton(
                    label = it,
                    isMobile = isMobile,
                    modifier = Modifier.onFocusChanged {
                        if (signedOut) primaryFocused = it.isFocused
                    },
                    onClick = {
                        if (auth.canSignInAgain) {
                            // A rapid second select simply waits for the
                            // live attempt instead of queueing another
                            // login behind it.
                            if (!busy) reSignIn.start()
                        } else {
                            controller?.navigate("setup?tab=1")
                        }
                    },
                )
            }
            val userWantsWaysOut =
                result is EmbyReSignInResult.Refused ||
                result is EmbyReSignInResult.Blocked ||
                result == EmbyReSignInResult.SavedLoginUnavailable ||
                auth.blockedUntilMs > nowMs
            val showWaysOut = waysOutRequested || userWantsWaysOut
            // This latches the request once the composition is applied. showWaysOut ORs in the
            // live value so the options appear in the same frame. Only a return to signed in
            // clears the latch.
            SideEffect {
                if (userWantsWaysOut) waysOutRequested = true
            }
            controller?.let {
                // When the device can't sign in again, the primary button already goes to this
                // screen, so no second "Sign in" is shown.
                if (auth.canSignInAgain && showWaysOut) {
                    CardButton(
                        label = "Sign in",
                        isMobile = isMobile,
                        onClick = { it.navigate("setup?tab=1") },
                    )
                }
                if (!auth.canSignInAgain || showWaysOut) {
                    CardButton(
                        label = "Enter a new code",
                        isMobile = isMobile,
                        onClick = { it.navigate("setup?tab=3") },
                    )
                }
            }
        }
    }
}

/**
 * This follows the device's locale and its 12/24-hour setting.
 */
private fun formatRetryTime(
    context: Context,
    epochMs: Long,
): String = DateFormat.getTimeFormat(context).format(Date(epochMs))

/**
 * An M3 `OutlinedButton` on a phone and a `TvOutlinedButton` on a TV.
 */
@Composable
private fun CardButton(
    label: String,
    isMobile: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (isMobile) {
        OutlinedButton(onClick = onClick, modifier = modifier) {
            Text(label)
        }
    } else {
        TvOutlinedButton(onClick = onClick, modifier = modifier) {
            Text(label)
        }
    }
}
