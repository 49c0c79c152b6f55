/*
 * Shows a full-screen Wear OS picker that lists every character in NovaCharacters.all in rows of
 * three and marks the one whose id matches current. Tapping a character passes it to onSelect, and
 * the "Cerrar" text or a tap on the backdrop calls onClose. The picker does not close itself after
 * a selection, so the caller decides whether to dismiss it.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

@Composable
fun AvatarPicker(current: NovaCharacter, onSelect: (NovaCharacter) -> Unit, onClose: () -> Unit) {
    val characters = NovaCharacters.all
    // The dimmed backdrop takes taps through pointerInput, so a tap outside the panel dismisses
    // the picker the same way "Cerrar" does.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xF20B1017)).pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp).background(Color(0xFF111820), RoundedCornerShape(18.dp)).padding(horizontal = 8.dp, vertical = 8.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Elige a NOVA", color = Color.White, style = MaterialTheme.typography.title3, textAlign = TextAlign.Center)
            // chunked(3) splits the list into rows; with seven characters this gives rows of 3, 3
            // and 1.
            characters.chunked(3).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Selection is matched by id rather than by object identity, so an equal
                    // character built separately still shows as selected.
                    row.forEach { avatar -> AvatarChoice(avatar, avatar.id == current.id, Modifier.weight(1f), onSelect) }
                    // Padding short rows with weighted spacers keeps each cell at one third of the
                    // width; a row of 1 gets 2 spacers, so its avatar is not stretched across the
                    // row.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Text("Cerrar", color = Color(0xFF90A4AE), style = MaterialTheme.typography.caption2, modifier = Modifier.clickable(onClick = onClose).padding(horizontal = 0.dp, vertical = 2.dp))
        }
    }
}

/**
 * Each cell shows a 48 dp neutral avatar with its name, and the whole column is the tap target.
 */
@Composable
private fun AvatarChoice(character: NovaCharacter, selected: Boolean, modifier: Modifier = Modifier, onSelect: (NovaCharacter) -> Unit) {
    Column(
        modifier = modifier.clickable { onSelect(character) }.padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        NovaAvatar(character = character, emotion = NovaEmotion.NEUTRAL, size = 48.dp, selected = selected)
        Text(character.name, color = if (selected) Color.White else Color(0xFFB0BEC5), style = MaterialTheme.typography.caption2, textAlign = TextAlign.Center)
    }
}
