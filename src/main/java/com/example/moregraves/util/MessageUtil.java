package com.example.moregraves.util;

import org.bukkit.ChatColor;

public final class MessageUtil {
    private MessageUtil() {
    }

    /**
     * Turns &-codes such as &a into the section-sign colour codes the server shows.
     */
    public static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
