package androidx.wear.compose.material

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Access the semantic colors, typography and shapes defined in the current
 * [MaterialTheme][androidx.wear.compose.material.MaterialTheme].
 */
object MaterialTheme {
    /**
     * Retrieves the current [Colors] definition that can be defined via [MaterialTheme].
     */
    val colors: Colors
        /**
         * The getter only reads the composition local and emits no UI, which is what
         * ReadOnlyComposable allows.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current

    /**
     * Retrieves the current [Typography] definition that can be defined via [MaterialTheme].
     */
    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = LocalTypography.current

    /**
     * Retrieves the current [Shapes] definition that can be defined via [MaterialTheme].
     */
    val shapes: Shapes
        @Composable
        @ReadOnlyComposable
        get() = LocalShapes.current
}
