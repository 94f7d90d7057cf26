// Stand-in for RootEncoder's ConnectChecker (the library is served by no registry here): only the callbacks the app
// implements.
package com.pedro.common

/** Receives the outcome of a publisher's connection. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)

    fun onConnectionSuccess()

    fun onConnectionFailed(reason: String)

    fun onDisconnect()

    fun onAuthError()

    fun onAuthSuccess()
}
