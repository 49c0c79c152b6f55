package com.ralledor.assistant.shared.utils

import android.net.Uri

object NetworkUtils {

    /**
     * True for https or wss, and for http or ws only when the host is local or private. A URL with
     * no scheme gets https, so "example.com" counts as secure.
     */
    fun isUrlSecure(urlString: String?): Boolean {
        if (urlString.isNullOrBlank()) return false
        
        val uri = try {
            // Ensure it has a scheme for proper parsing.
            val normalizedUrl = if (urlString.contains("://")) urlString else "https://$urlString"
            Uri.parse(normalizedUrl)
        } catch (e: Exception) {
            return false
        }
        
        // The scheme is lowercased, so "HTTPS" and "Https" match too.
        return when (uri.scheme?.lowercase()) {
            "https", "wss" -> true
            "http", "ws" -> {
                // Plain HTTP/WS is only considered secure if targeting localhost 
                // or a private network IP.
                // Uri gives an IPv6 host with its brackets ("[::1]").
                val host = uri.host?.removeSurrounding("[", "]") ?: return false
                isLocalHost(host)
            }
            else -> false
        }
    }

    private fun isLocalHost(host: String): Boolean {
        // Common local domains
        if (host.equals("localhost", ignoreCase = true) || 
            host.endsWith(".local", ignoreCase = true)) {
            return true
        }

        // Check for IPv4 loopback and private ranges
        val parts = host.split(".")
        // Only four dot-separated numbers are checked. Forms like "10.1" and names other than
        // localhost or .local return false.
        if (parts.size == 4) {
            val p1 = parts[0].toIntOrNull() ?: return false
            val p2 = parts[1].toIntOrNull() ?: return false
            val p3 = parts[2].toIntOrNull() ?: return false
            val p4 = parts[3].toIntOrNull() ?: return false

            // Ensure parts are within 0-255
            if (p1 !in 0..255 || p2 !in 0..255 || p3 !in 0..255 || p4 !in 0..255) return false

            // 127.0.0.0 - 127.255.255.255
            if (p1 == 127) return true

            // 10.0.0.0 - 10.255.255.255
            if (p1 == 10) return true

            // 172.16.0.0 - 172.31.255.255
            if (p1 == 172 && p2 in 16..31) return true

            // 192.168.0.0 - 192.168.255.255
            if (p1 == 192 && p2 == 168) return true
        }

        // Check for common IPv6 local formats
        if (host == "::1" || host == "0:0:0:0:0:0:0:1") {
            return true
        }

        return false
    }
}
