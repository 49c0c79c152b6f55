/*
 * Test helpers that read and drive a Compose screen under Robolectric without the Compose test
 * library. They find the ViewRootForTest in the view tree, flatten its unmerged semantics tree,
 * match nodes by text, content description or editable text, and invoke semantics actions or
 * dispatch raw touch and rotary events. Every action ends with settle so recomposition runs before
 * the test asserts, while waitUntil mixes real sleeps with simulated time for work done on other
 * threads.
 */
package com.ralledor.assistant.wear

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Lectura del árbol de semántica de Compose sin ui-test: textos, descripciones y acciones. */

/**
 * Base de las pruebas con Robolectric: Compose guarda un solo AndroidUiDispatcher.Main por sandbox, y
 * si una prueba acaba con una llamada suya aún en cola, Robolectric la tira y el dispatcher no vuelve
 * a correr. Por eso cada prueba vacía el hilo principal al acabar.
 */
abstract class MainLooperTest {
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()
}

/** Deja correr el hilo principal (y los fotogramas de Compose) durante [ms] de reloj simulado. */
internal fun settle(ms: Long = 300) {
    // Advances in 50 ms steps using integer division: settle(120) runs two steps, 100 ms in all,
    // and anything under 50 runs none.
    repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
}

/** Espera, con el reloj real, a algo que llega desde otro hilo (OkHttp, el ejecutor de diagnóstico). */
internal fun waitUntil(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // Fails with IllegalStateException once the real-time deadline passes; each round sleeps
        // 20 ms of real time and advances 50 ms of looper time.
        check(System.currentTimeMillis() < end) { "No llegó a tiempo" }
        Thread.sleep(20)
        settle(50)
    }
}

/**
 * Depth-first search in child order; returns the first view that is a Compose root, or null when
 * there is none.
 */
private fun findRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }

internal fun Activity.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
    // The unmerged tree keeps each text as its own node; the !! fails when the activity shows no
    // Compose content.
    walk(findRoot(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    return out
}

private fun SemanticsNode.words(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** Todos los textos y descripciones que hay en pantalla. */
internal fun Activity.texts(): List<String> = nodes().flatMap { it.words() }

/**
 * Returns the first match in depth-first order; the error message lists every visible text.
 */
internal fun Activity.node(text: String): SemanticsNode =
    nodes().firstOrNull { text in it.words() } ?: error("No está '$text' en ${texts()}")

/** Pulsa el nodo con ese texto, o el primer antecesor que sea pulsable. */
internal fun Activity.click(text: String) {
    var node: SemanticsNode? = node(text)
    // If no ancestor has OnClick, the loop ends at null and the !! below throws.
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Escribe en el campo de texto número [field] de la pantalla. */
internal fun Activity.type(text: String, field: Int = 0) {
    // field counts only nodes with SetText, in tree order; an index past the last one throws.
    nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[field]
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}

/** Lleva el paginador vertical a [page] (0 ajustes, 1 avatar, 2 chat). */
internal fun Activity.showPage(page: Int) {
    nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        .config[SemanticsActions.ScrollToIndex].action!!.invoke(page)
    settle()
}

/** Lo que se ve en la pantalla, dibujado en un bitmap. */
internal fun Activity.screenshot(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Toca el centro de la pantalla (el avatar en la página 1); con [holdMs] es una pulsación larga. */
internal fun Activity.touchCenter(holdMs: Long = 0) {
    val view = window.decorView
    val x = view.width / 2f
    val y = view.height / 2f
    // Down and up share one downTime so they form a single gesture; up carries the later time
    // after the hold.
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    // El tiempo de pulsación larga de Compose corre con el reloj real.
    repeat((holdMs / 50).toInt()) { Thread.sleep(50); settle(50) }
    settle(50)
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    settle()
}

/** Gira la corona [steps] pasos hacia abajo; Compose se lo da al nodo que tiene el foco. */
internal fun Activity.turnCrown(steps: Float) {
    // The axis value is negated so a positive steps count scrolls downward.
    val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, -steps) }
    val now = SystemClock.uptimeMillis()
    // The event is tagged with the rotary encoder source and sent to the Compose root view rather
    // than the decor view.
    val event = MotionEvent.obtain(
        now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0,
    )
    (findRoot(window.decorView) as View).dispatchGenericMotionEvent(event)
    settle()
}
