// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Loads, enables and disables plug-ins, and hands each event to every @EventHandler method that
 * takes it.
 */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    public Plugin loadPlugin(File file) throws Exception {
        Plugin plugin = loader.loadPlugin(file);
        plugins.add(plugin);
        return plugin;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        loader.enablePlugin(plugin);
    }

    /**
     * Its listeners and tasks go with it.
     */
    public void disablePlugin(Plugin plugin) {
        loader.disablePlugin(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here; Bukkit also takes the class's own private handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        // Runs in registration order, cancelled events included; Bukkit sorts by EventPriority and
        // honours ignoreCancelled.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
                }
            }
        }
    }
}
