/*
 * Builds a watch settings screen that copies the stored values from the WearSettingsRepository
 * singleton into local Compose state and lets the user edit them in a scrolling column. The values
 * are written back only when the save button is pressed, and that button then calls onBack. Every
 * edit handler clears the shared status message. Microphone permission is checked once on first
 * composition and changes afterwards only through an activity-result launcher. Two private helpers
 * open system settings screens with FLAG_ACTIVITY_NEW_TASK and log the error instead of throwing
 * when the launch fails.
 */
package com.ralledor.assistant.wear

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.ToggleChip

/**
 * Pantalla de ajustes del reloj: URL, token, idioma, voz y permiso de micrófono.
 * Los valores iniciales se leen de [WearSettingsRepository].
 */
@Composable
fun SettingsPanel(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions, so getInstance runs only when
    // this composable first enters composition.
    val settings = remember { WearSettingsRepository.getInstance(context) }

    // Each field is read from the repository once, because remember has no key. Edits stay in this
    // local state and are not persisted until the save button copies them back.
    var url by remember { mutableStateOf(settings.httpUrl) }
    var token by remember { mutableStateOf(settings.authToken) }
    var language by remember { mutableStateOf(settings.speechLanguage) }
    var ttsEnabled by remember { mutableStateOf(settings.ttsEnabled) }
    var serverTtsEnabled by remember { mutableStateOf(settings.serverTtsEnabled) }
    var ttsVoice by remember { mutableStateOf(settings.ttsVoice) }

    // An empty string means there is no message, and the message row near the end of the list is
    // emitted only when this is non-empty. The same slot holds both the save confirmation and the
    // microphone-denied error.
    var savedMessage by remember { mutableStateOf("") }
    // This is recomputed only inside the save handler, so the status row reflects the last saved
    // values, not the fields currently being edited.
    var configured by remember { mutableStateOf(settings.isConfigured()) }

    // The permission is checked only when first composed. After that, micGranted changes only
    // through the launcher callback below, not when permission is granted from a system settings
    // screen.
    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // RequestPermission shows the system prompt for a single permission and delivers a boolean
    // result to this callback.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        micGranted = granted
        // Granting clears any message. Denial puts the error text into savedMessage, so it appears
        // in the message row and replaces any earlier confirmation.
        savedMessage = if (granted) "" else context.getString(R.string.error_mic_denied)
    }

    // Shared by all the text fields. The voice field copies it with a smaller 10sp size.
    val inputStyle = TextStyle(color = Color.White, fontSize = 11.sp)
    // The border is applied before the padding, so the padding sits inside the border between the
    // outline and the text.
    val inputModifier = Modifier
        .fillMaxWidth()
        .border(1.dp, Color.Gray, RoundedCornerShape(6.dp))
        .padding(horizontal = 6.dp, vertical = 4.dp)

    MaterialTheme {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            val listState = rememberScalingLazyListState()

            // Items are spaced 6dp apart and centred horizontally. The top and bottom content
            // padding keep the first and last items away from the screen edges.
            ScalingLazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 28.dp, bottom = 40.dp, start = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    Text(
                        text = context.getString(R.string.settings_title),
                        style = MaterialTheme.typography.title2,
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                }

                item {
                    Text(stringResource(R.string.server_url_label), fontSize = 10.sp, color = Color.Gray)
                }
                item {
                    BasicTextField(
                        value = url,
                        onValueChange = { url = it; savedMessage = "" },
                        singleLine = true,
                        textStyle = inputStyle,
                        cursorBrush = SolidColor(Color.White),
                        modifier = inputModifier
                    )
                }

                item {
                    Text(stringResource(R.string.auth_token_label), fontSize = 10.sp, color = Color.Gray)
                }
                item {
                    BasicTextField(
                        value = token,
                        onValueChange = { token = it; savedMessage = "" },
                        singleLine = true,
                        textStyle = inputStyle,
                        cursorBrush = SolidColor(Color.White),
                        modifier = inputModifier
                    )
                }

                item {
                    Text(stringResource(R.string.speech_language_label), fontSize = 10.sp, color = Color.Gray)
                }
                item {
                    BasicTextField(
                        value = language,
                        onValueChange = { language = it; savedMessage = "" },
                        singleLine = true,
                        textStyle = inputStyle,
                        cursorBrush = SolidColor(Color.White),
                        modifier = inputModifier
                    )
                }

                // ---- TTS ----
                item {
                    Text(stringResource(R.string.tts_enabled_label), fontSize = 10.sp, color = Color.Gray)
                }
                item {
                    // toggleControl is an empty lambda, so the only visible on/off indication is
                    // the label text, which switches with ttsEnabled.
                    ToggleChip(
                        checked = ttsEnabled,
                        onCheckedChange = { ttsEnabled = it; savedMessage = "" },
                        label = { Text(if (ttsEnabled) "TTS activado" else "TTS desactivado", fontSize = 11.sp) },
                        toggleControl = {},
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    // The label text here is fixed, so this chip's state is shown only by its
                    // checked styling.
                    ToggleChip(
                        checked = serverTtsEnabled,
                        onCheckedChange = { serverTtsEnabled = it; savedMessage = "" },
                        label = { Text("Voz de servidor", fontSize = 11.sp) },
                        toggleControl = {},
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The voice field is emitted only while server TTS is on. ttsVoice keeps its value
                // while hidden and is still written on save.
                if (serverTtsEnabled) {
                    item {
                        Text("Motor de voz", fontSize = 10.sp, color = Color.Gray)
                    }
                    item {
                        BasicTextField(
                            value = ttsVoice,
                            onValueChange = { ttsVoice = it; savedMessage = "" },
                            singleLine = true,
                            textStyle = inputStyle.copy(fontSize = 10.sp),
                            cursorBrush = SolidColor(Color.White),
                            modifier = inputModifier
                        )
                    }
                }

                // ---- Permiso de micrófono ----
                item {
                    Text(stringResource(R.string.settings_permissions), fontSize = 10.sp, color = Color.Gray)
                }
                item {
                    // The permission status text and colour (green versus red) both follow
                    // micGranted, so they update when the launcher callback changes it.
                    Text(
                        text = if (micGranted) {
                            context.getString(R.string.permission_mic_granted)
                        } else {
                            context.getString(R.string.permission_mic_missing)
                        },
                        fontSize = 10.sp,
                        color = if (micGranted) Color(0xFF4CAF50) else Color(0xFFF44336)
                    )
                }
                // The grant button exists only while permission is missing. Once the callback sets
                // micGranted to true, the next recomposition drops this item.
                if (!micGranted) {
                    item {
                        Button(
                            onClick = { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                            modifier = Modifier.fillMaxWidth().height(36.dp)
                        ) {
                            Text(stringResource(R.string.action_grant_mic), fontSize = 10.sp)
                        }
                    }
                }

                item {
                    Button(
                        onClick = {
                            settings.httpUrl = url
                            settings.authToken = token
                            settings.speechLanguage = language
                            settings.ttsEnabled = ttsEnabled
                            settings.serverTtsEnabled = serverTtsEnabled
                            settings.ttsVoice = ttsVoice
                            configured = settings.isConfigured()
                            savedMessage = context.getString(R.string.settings_saved)
                            onBack()
                        },
                        modifier = Modifier.fillMaxWidth().height(40.dp)
                    ) {
                        Text(stringResource(R.string.save_button), fontSize = 11.sp)
                    }
                }

                item {
                    // Green with a fixed text when configured is true, and red with the resource
                    // text when false. Both follow the value computed at first composition or at
                    // the last save.
                    Text(
                        text = if (configured) "Configuración válida" else stringResource(R.string.status_not_configured),
                        fontSize = 10.sp,
                        color = if (configured) Color(0xFF4CAF50) else Color(0xFFF44336),
                        textAlign = TextAlign.Center
                    )
                }

                item {
                    Text(
                        text = stringResource(R.string.settings_permission_hint),
                        fontSize = 9.sp,
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                }

                // ---- BOTONES DE AJUSTES DEL RELOJ ----
                item {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.settings_tap_to_grant),
                        fontSize = 9.sp,
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                }
                item {
                    // Opens this app's system details page, where the user can grant permissions
                    // by hand.
                    Button(
                        onClick = { openAppSettings(context) },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFF1E88E5), // Azul de Ajustes
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = stringResource(R.string.action_app_permissions),
                            fontSize = 11.sp
                        )
                    }
                }
                item {
                    // Tries the voice input settings first and falls back to general settings, as
                    // openAssistantSettings defines.
                    Button(
                        onClick = { openAssistantSettings(context) },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFFF44336), // Rojo de Mic
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = stringResource(R.string.open_assistant_settings),
                            fontSize = 11.sp
                        )
                    }
                }

                // Shown for both the save confirmation and the microphone-denied error, always in
                // green text.
                if (savedMessage.isNotEmpty()) {
                    item {
                        Text(savedMessage, fontSize = 10.sp, color = Color(0xFF4CAF50), textAlign = TextAlign.Center)
                    }
                }

                item {
                    // Calls onBack without writing anything, so unsaved edits in the local state
                    // are dropped.
                    Button(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color(0xFF37474F),
                            contentColor = Color.White
                        )
                    ) {
                        Text(stringResource(R.string.back_to_chat), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Lanza los ajustes del sistema para que el usuario conceda permisos a mano. */
private fun openAppSettings(context: Context) {
    // Any exception from startActivity, including the case where no activity handles the intent,
    // is caught and logged, and the user sees nothing.
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity,
        // and starting an activity from a non-Activity context requires a new task.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        Log.e("SettingsPanel", "No se pudieron abrir los ajustes de la app", e)
    }
}

/**
 * Abre los ajustes de entrada de voz del sistema; si no se pueden abrir,
 * prueba con los ajustes generales.
 */
private fun openAssistantSettings(context: Context) {
    // This is an ordered fallback list. The more specific voice input screen comes first and
    // general system settings come second.
    val candidates = listOf(
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
        Intent(Settings.ACTION_SETTINGS)
    )
    // The loop returns on the first intent that starts. If both fail, only two warnings are logged
    // and the method returns quietly.
    for (intent in candidates) {
        try {
            // addFlags changes the intent in place and returns the same instance, so the flagged
            // intent is what gets launched.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (e: Exception) {
            // The intent's action string appears in the warning, so the log shows which fallback
            // step failed.
            Log.w("SettingsPanel", "No se pudo abrir ${intent.action}", e)
        }
    }
}
