/*
 * Singleton created on first instance() call; its only method returns a fixed URL string.
 */
package com.quavivan;

public class divejava {
    private static divejava m_instance;

    public static divejava instance() {
        if (m_instance == null)
            m_instance = new divejava();
        return m_instance;
    }

    private divejava() {
    }

    public String getURL() {
        return "http://blah.com";
    }
}
