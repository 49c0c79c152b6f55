/*
 * One chat turn: the user's text and the assistant's reply, which defaults to null.
 */
package com.ralledor.assistant.wear

data class ChatEntry(val user: String, val assistant: String? = null)
