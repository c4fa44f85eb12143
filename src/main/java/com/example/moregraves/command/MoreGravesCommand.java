/*
 * Handles two commands through one executor: /lang lets a player pick a message language, and
 * /moregraves reloads the plugin or shows and changes how long graves last. A lifetime change
 * parses a compact duration such as 1h30m into seconds and applies it as set, add or remove
 * against the configured value. It stores the result under grave.lifetime-seconds, saves the
 * config and then reloads the grave manager. Every reply is looked up through LanguageManager in
 * the sender's language, with %name% placeholders filled in. Tab completion offers language codes,
 * subcommands and sample durations.
 */
package com.example.moregraves.command;

import com.example.moregraves.MoreGravesPlugin;
import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.lang.LanguageManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class MoreGravesCommand implements CommandExecutor, TabCompleter {
    /**
     * Matches one duration piece: digits with an optional unit. "mo" is listed before "m" so "1mo"
     * reads as a month, not one minute followed by a stray "o".
     */
    private static final Pattern DURATION_PART_PATTERN = Pattern.compile("(\\d+)(mo|y|w|d|h|m|s)?");
    /**
     * Floor in seconds for any lifetime read or written here; shorter parsed inputs are rejected
     * and removals are clamped up to it.
     */
    private static final long MIN_LIFETIME_SECONDS = 5L;
    private final MoreGravesPlugin plugin;
    private final GraveManager graveManager;
    private final LanguageManager languageManager;

    public MoreGravesCommand(MoreGravesPlugin plugin, GraveManager graveManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.languageManager = languageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both registered commands share this class, so the command's name, not the typed label,
        // decides which handler runs.
        if (command.getName().equalsIgnoreCase("lang")) {
            return handleLangCommand(sender, args);
        }

        // reload takes exactly one argument. It reloads graves first and then rereads the language
        // files, so the reply already comes from the reloaded messages.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            graveManager.reload();
            plugin.getLanguageManager().load();
            sender.sendMessage(languageManager.getMessage(sender, "command.reload-success"));
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("lifetime")) {
            return handleLifetimeCommand(sender, args);
        }

        // Anything else, including no arguments, gets the usage message. Returning true keeps
        // Bukkit from also printing the plugin.yml usage.
        sender.sendMessage(languageManager.getMessage(sender, "command.moregraves-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For /lang the only argument is the language code, so only the first position completes,
        // to the sorted loaded codes.
        if (command.getName().equalsIgnoreCase("lang")) {
            if (args.length == 1) {
                return languageManager.getAvailableLanguages();
            }
            return List.of();
        }

        if (args.length == 1) {
            return List.of("reload", "lifetime");
        }

        // The second word may be an action or a duration on its own, since a bare duration is
        // treated as set.
        if (args.length == 2 && args[0].equalsIgnoreCase("lifetime")) {
            return List.of("show", "set", "add", "remove", "reset", "5s", "10s", "30s", "1m", "2m", "3m", "5m", "10m", "15m", "30m", "1h", "1h30m", "1d", "1w");
        }

        // Durations offered as the third word, after set, add or remove.
        if (args.length == 3 && args[0].equalsIgnoreCase("lifetime")) {
            return List.of("5s", "10s", "15s", "30s", "45s", "1m", "2m", "3m", "5m", "10m", "15m", "20m", "30m", "45m", "1h", "1h30m", "3h", "1d", "1w", "1mo", "1y");
        }

        return List.of();
    }

    private boolean handleLangCommand(CommandSender sender, String[] args) {
        // Choices are stored per player UUID, so the console is refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(languageManager.getMessage(sender, "command.player-only"));
            return true;
        }

        // /lang takes only the code, for example /lang de; any other argument count lists the
        // loaded codes.
        if (args.length != 1) {
            sender.sendMessage(languageManager.format(player, "command.lang-usage", Map.of(
                "languages", String.join(", ", languageManager.getAvailableLanguages())
            )));
            return true;
        }

        String selected = args[0].toLowerCase();
        // setLanguage returns false for a code that is not loaded, leaving the saved choice
        // unchanged.
        if (!languageManager.setLanguage(player, selected)) {
            sender.sendMessage(languageManager.format(player, "command.lang-invalid", Map.of(
                "languages", String.join(", ", languageManager.getAvailableLanguages())
            )));
            return true;
        }

        // This reply is formatted after the change, so it already comes out in the newly chosen
        // language.
        sender.sendMessage(languageManager.format(player, "command.lang-changed", Map.of(
            "language", selected
        )));
        return true;
    }

    private boolean handleLifetimeCommand(CommandSender sender, String[] args) {
        // Every lifetime form, even just showing it, requires moregraves.admin.
        if (!sender.hasPermission("moregraves.admin")) {
            sender.sendMessage(languageManager.getMessage(sender, "command.no-permission"));
            return true;
        }

        // Falls back to 10800 seconds (three hours) when unset and never reports below 5, so add
        // and remove start from at least the floor.
        long currentLifetime = Math.max(MIN_LIFETIME_SECONDS, plugin.getConfig().getLong("grave.lifetime-seconds", 10800L));
        if (args.length == 1) {
            sender.sendMessage(languageManager.format(sender, "command.lifetime-current", Map.of(
                "seconds", Long.toString(currentLifetime)
            )));
            return true;
        }

        String action = args[1].toLowerCase();
        if (action.equals("show")) {
            sender.sendMessage(languageManager.format(sender, "command.lifetime-current", Map.of(
                "seconds", Long.toString(currentLifetime)
            )));
            return true;
        }

        // reset writes the 10800-second default and reports it as the literal "3h".
        if (action.equals("reset")) {
            long newLifetime = 10800L;
            plugin.getConfig().set("grave.lifetime-seconds", newLifetime);
            plugin.saveConfig();
            graveManager.reload();
            sender.sendMessage(languageManager.format(sender, "command.lifetime-updated", Map.of(
                "input", "3h",
                "seconds", Long.toString(newLifetime)
            )));
            return true;
        }

        // With three or more words the duration is the third one, as in lifetime add 30m. With two
        // words it is the second one, so lifetime 30m behaves like set and stores 1800.
        String valueInput = args.length >= 3 ? args[2] : args[1];
        long inputSeconds = parseDurationToSeconds(valueInput);
        // Rejects parse failures, which come back as -1, and anything under 5 seconds, such as 0
        // or 3s.
        if (inputSeconds < MIN_LIFETIME_SECONDS) {
            sender.sendMessage(languageManager.getMessage(sender, "command.lifetime-invalid"));
            return true;
        }

        long newLifetime;
        // Example with 10800 stored: add 1h30m gives 10800 + 5400 = 16200, and remove 1d gives
        // max(5, 10800 - 86400) = 5. Any other action word, set included, stores the input as is.
        if (action.equals("add")) {
            newLifetime = currentLifetime + inputSeconds;
        } else if (action.equals("remove")) {
            newLifetime = Math.max(MIN_LIFETIME_SECONDS, currentLifetime - inputSeconds);
        } else {
            newLifetime = inputSeconds;
        }

        // The value is saved to the config before graveManager.reload runs. The reply echoes the
        // typed input in lowercase next to the stored seconds.
        plugin.getConfig().set("grave.lifetime-seconds", newLifetime);
        plugin.saveConfig();
        graveManager.reload();
        sender.sendMessage(languageManager.format(sender, "command.lifetime-updated", Map.of(
            "input", valueInput.toLowerCase(),
            "seconds", Long.toString(newLifetime)
        )));
        return true;
    }

    /**
     * Sums consecutive number-and-unit pieces into seconds. It returns -1 for blank input, a gap
     * or stray character between pieces, trailing text, or a total that turns negative. For
     * example, "1h30m" matches "1h" (3600) then "30m" (1800) for 5400, and a bare "90" counts as
     * seconds. "1x" fails because matching stops after "1" while the string is longer.
     */
    private long parseDurationToSeconds(String input) {
        String normalized = input.toLowerCase();
        if (normalized.isBlank()) {
            return -1L;
        }

        Matcher matcher = DURATION_PART_PATTERN.matcher(normalized);
        int lastEnd = 0;
        long totalSeconds = 0L;

        while (matcher.find()) {
            // find skips ahead over text it cannot match, so a start past lastEnd means something
            // unparsable sat between pieces, as in "1h x2m".
            if (matcher.start() != lastEnd) {
                return -1L;
            }

            lastEnd = matcher.end();
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);
            long multiplier;
            switch (unit == null ? "" : unit) {
                case "s", "" -> multiplier = 1L;
                case "m" -> multiplier = 60L;
                case "h" -> multiplier = 3600L;
                case "d" -> multiplier = 86_400L;
                case "w" -> multiplier = 604_800L;
                // A month is taken as 30 days and a year as 365 days.
                case "mo" -> multiplier = 2_592_000L;
                case "y" -> multiplier = 31_536_000L;
                default -> {
                    return -1L;
                }
            }

            totalSeconds += value * multiplier;
            // A sum that has wrapped to a negative value is rejected.
            if (totalSeconds < 0L) {
                return -1L;
            }
        }

        // Catches text left after the last piece, which find alone would ignore.
        if (lastEnd != normalized.length()) {
            return -1L;
        }

        return totalSeconds;
    }
}
