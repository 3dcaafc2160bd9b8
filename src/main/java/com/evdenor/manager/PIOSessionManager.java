package com.evdenor.manager;

import java.util.UUID;

/**
 * Singleton class :
 * <p/>
 * Is responsible for managing Session ID
 */
enum PIOSessionManager {

    INSTANCE;

    /**
     * Function to get the session id
     *
     * @return unique session id
     */
    protected String getSessionId() {
        return generateSessionID();
    }

    /**
     * Using {@code java.util.UUID}
     * to create a unique id string
     *
     * @return unique {@code String}
     */
    protected String generateSessionID() {
        return UUID.randomUUID().toString();
    }

}
