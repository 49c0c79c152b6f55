/*
 * Draws one character's sprite for an emotion as a Compose Image, labelled with the character's
 * name, which tests also use to find the avatar by text. The modifier is built in order: the
 * caller's modifier, then a fixed size only when one is given, then, for a selected avatar in the
 * picker, a 2 dp circular border in the character's main palette color.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pinta el sprite del personaje para la emoción dada. Con [size] fija el tamaño; [selected]
 * lo rodea con el color del personaje (selector de avatar).
 */
@Composable
fun NovaAvatar(
    character: NovaCharacter,
    emotion: NovaEmotion,
    modifier: Modifier = Modifier,
    size: Dp = Dp.Unspecified,
    selected: Boolean = false,
) {
    var avatarModifier = if (size != Dp.Unspecified) modifier.size(size) else modifier
    if (selected) avatarModifier = avatarModifier.border(2.dp, Color(character.paletteMain), CircleShape)
    Image(
        painter = painterResource(character.sprite(emotion)),
        contentDescription = character.name,
        modifier = avatarModifier,
    )
}
