/*
 * Shows the app-update flow as a modal dialog whose content depends on the current UpdateState: an
 * optional update offer, a forced update, download progress, or an install prompt. The caller owns
 * the state and the actions. The dialog only reports what the user chose through its callbacks and
 * never changes the state itself. Both offer screens pass the raw changelog through
 * formatChangelog, which turns it into a short bullet list shown in a scrollable box. Any state
 * variant not matched below still opens the dialog, but its padded card is empty.
 */
package com.talrario.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talrario.android.R
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.util.AppUpdateManager.UpdateState

/**
 * Soft character budget for the formatted changelog. It is checked before each line is added, so a
 * line is never cut midway. The first line is always kept whatever its length, and the
 * two-character bullet and the newline are not counted.
 */
private const val MAX_NOTE_CHARS = 900
/**
 * Counts only lines that are non-empty after trimming, because the filter runs before take.
 */
private const val MAX_NOTE_LINES = 8

/**
 * All branches share one Dialog and Surface. Only the inner column changes with the state, and a
 * smart cast on the when subject gives each branch its own fields.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onUpdate: (downloadUrl: String, version: String, sha256: String?) -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onOpenBrowser: () -> Unit = {}
) {
    // This one flag drives both the DialogProperties and the onDismissRequest guard. Every state
    // except Mandatory, including Downloading and ReadyToInstall, can therefore be closed by back
    // press or an outside tap, and those paths call onDismiss.
    val isMandatory = state is UpdateState.Mandatory

    // The guard inside onDismissRequest repeats the property flags, so a mandatory update cannot
    // be dismissed from either path.
    Dialog(
        onDismissRequest = {
            if (!isMandatory) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !isMandatory,
            dismissOnClickOutside = !isMandatory,
            usePlatformDefaultWidth = false
        )
    ) {
        // usePlatformDefaultWidth is false, which removes the platform's width constraint, so the
        // card sets its own width at 92% of the window.
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(16.dp),
            color = AppTheme.palette.background,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (state) {
                    is UpdateState.Available -> {
                        Text(
                            text = stringResource(R.string.update_dialog_title),
                            color = AppTheme.palette.textInverse,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.update_dialog_version, state.version),
                            color = AppTheme.palette.accentText,
                            fontSize = 14.sp
                        )
                        // This is recomputed on every recomposition. A blank result hides the
                        // spacer and the note together, so an empty changelog leaves no gap.
                        val note = formatChangelog(state.changelog)
                        if (note.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            // heightIn caps the note box at 168dp and verticalScroll lets longer
                            // notes scroll inside it instead of pushing the buttons off the card.
                            Text(
                                text = note,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 168.dp)
                                    .verticalScroll(rememberScrollState()),
                                color = AppTheme.palette.textFaint,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // "Later" calls onDismiss directly. What dismissal means is left to
                            // the caller.
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = AppTheme.palette.textFaint
                                )
                            ) {
                                Text(stringResource(R.string.later))
                            }
                            // Passes the state's URL, version and hash unchanged. The hash may be
                            // null, and the callback's type allows for that.
                            Button(
                                onClick = { onUpdate(state.downloadUrl, state.version, state.sha256) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AppTheme.palette.accent,
                                    contentColor = AppTheme.palette.textOnAccent
                                )
                            ) {
                                Text(stringResource(R.string.update_now))
                            }
                        }
                    }

                    is UpdateState.Mandatory -> {
                        // The mandatory screen adds a fixed explanation above the version line.
                        // Its note box below is capped lower, at 140dp, so the taller content
                        // still fits with the buttons.
                        Text(
                            text = stringResource(R.string.update_mandatory_title),
                            color = AppTheme.palette.textInverse,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.update_mandatory_body),
                            color = AppTheme.palette.textFaint,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.update_dialog_version, state.version),
                            color = AppTheme.palette.accentText,
                            fontSize = 14.sp
                        )
                        val note = formatChangelog(state.changelog)
                        if (note.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = note,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 140.dp)
                                    .verticalScroll(rememberScrollState()),
                                color = AppTheme.palette.textFaint,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Here the secondary button opens the browser instead of dismissing.
                            // The default onOpenBrowser is an empty lambda, so a caller that omits
                            // it gets a button that does nothing.
                            OutlinedButton(
                                onClick = onOpenBrowser,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = AppTheme.palette.textFaint
                                )
                            ) {
                                Text(stringResource(R.string.deploy_dialog_open_browser))
                            }
                            // Same onUpdate call as on the optional-update screen. Only the
                            // surrounding text and the secondary action differ.
                            Button(
                                onClick = { onUpdate(state.downloadUrl, state.version, state.sha256) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AppTheme.palette.accent,
                                    contentColor = AppTheme.palette.textOnAccent
                                )
                            ) {
                                Text(stringResource(R.string.update_now))
                            }
                        }
                    }

                    is UpdateState.Downloading -> {
                        Text(
                            text = stringResource(R.string.update_downloading),
                            color = AppTheme.palette.textInverse,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(16.dp))

                        // isIndeterminate picks an animated bar with no value here. The same flag
                        // picks the caption text below, so the two always match.
                        if (state.isIndeterminate) {
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp),
                                color = AppTheme.palette.accentText,
                                trackColor = AppTheme.palette.progressTrackSolid,
                                strokeCap = androidx.compose.ui.graphics.StrokeCap.Round
                            )
                        } else {
                            // Converts the percentage to the 0–1 fraction the indicator expects,
                            // for example 45 becomes 0.45. The lambda reads the value when the bar
                            // draws. An empty drawStopIndicator hides the Material 3 stop dot at
                            // the end of the track.
                            LinearProgressIndicator(
                                progress = { state.progressPercent / 100f },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp),
                                color = AppTheme.palette.accentText,
                                trackColor = AppTheme.palette.progressTrackSolid,
                                strokeCap = androidx.compose.ui.graphics.StrokeCap.Round,
                                drawStopIndicator = {}
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows the "connecting" string while indeterminate, otherwise the bare
                        // number with a percent sign, for example "45%".
                        Text(
                            text = if (state.isIndeterminate) {
                                stringResource(R.string.update_connecting)
                            } else {
                                "${state.progressPercent}%"
                            },
                            color = AppTheme.palette.textFaint,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Cancel uses the same onDismiss callback as "Later". Whatever the caller
                        // does on dismiss therefore also runs during a download.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = AppTheme.palette.textFaint
                            )
                        ) {
                            Text(stringResource(R.string.cancel))
                        }
                    }

                    is UpdateState.ReadyToInstall -> {
                        // The install prompt has a single action. Closing it is possible only
                        // through back press or an outside tap, which route to onDismiss.
                        Text(
                            text = stringResource(R.string.update_downloaded),
                            color = AppTheme.palette.textInverse,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.update_downloaded_hint),
                            color = AppTheme.palette.textFaint,
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Button(
                            onClick = onInstall,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppTheme.palette.accent,
                                contentColor = AppTheme.palette.textOnAccent
                            )
                        ) {
                            Text(stringResource(R.string.update_install))
                        }
                    }

                    else -> Unit
                }
            }
        }
    }
}

/**
 * Turns a raw changelog into a bullet list, keeping at most [MAX_NOTE_LINES] non-empty lines
 * and stopping before the text would exceed [MAX_NOTE_CHARS].
 */
private fun formatChangelog(raw: String): String {
    // Splits on '\n' only. A trailing '\r' from CRLF text is removed by the trim. Each line then
    // loses one leading "-" or "•" and surrounding spaces, for example "  - Fixed crash" becomes
    // "Fixed crash". A line holding only a marker becomes empty and is dropped before take counts
    // it. Only the first marker is stripped, so "- • x" becomes "• x" and is shown as "• • x".
    val lines = raw.split('\n')
        .map { it.trim().removePrefix("-").removePrefix("•").trim() }
        .filter { it.isNotEmpty() }
        .take(MAX_NOTE_LINES)
    val builder = StringBuilder()
    for (line in lines) {
        // The check runs only once something is already built, which is why the first line always
        // gets in. It uses break, not continue, so when the builder holds 880 characters and the
        // next line has 30 (910 > 900), that line and every later one are dropped, even shorter
        // ones.
        if (builder.isNotEmpty() && builder.length + line.length > MAX_NOTE_CHARS) break
        // Newlines go only between entries, so the result has no trailing newline.
        if (builder.isNotEmpty()) builder.append('\n')
        builder.append("• ").append(line)
    }
    // Returns an empty string when no non-empty lines remain. The caller reads that as "no note"
    // and shows nothing.
    return builder.toString()
}
