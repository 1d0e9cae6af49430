package com.qualador.app.location

/**
 * Puente entre el service y quien escuche las posiciones: [onPosition] recibe cada payload.
 */
object LobbyLocationBridge {
    /**
     * Holds a single listener; while null, every position from the service is dropped.
     */
    var onPosition: ((LobbyServicePayload) -> Unit)? = null
}
