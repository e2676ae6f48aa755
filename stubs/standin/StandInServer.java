// Stand-in for a Paper server: loads the plug-in named by plugin.yml, enables it, and takes typed lines
// (join NAME, quit NAME, NAME /command args, console /command args, stop). Every chat line and action bar
// that a player or the console receives is printed, tagged with the receiver. Not a Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final World world = () -> "world";
    private final CommandSender console;
    private final JavaPlugin plugin;
    private boolean running = true;

    /** Loads the plug-in from plugin.yml on the classpath, with its data folder under dir/plugins, and enables it. */
    public StandInServer(File dir, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println("[console] chat: " + message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "console";
            }
        };
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.get("commands");
        plugin.init(name, new File(new File(dir, "plugins"), name), commands.keySet());
        plugin.onEnable();
        out.println("[server] " + name + " enabled");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "target/server"), System.out);
        server.readLines(System.in);
        while (server.running) {
            server.run(server.tasks.take());
        }
        System.exit(0);
    }

    /** Reads typed lines on a thread of their own and hands each to the main thread; the end of input stops. */
    private void readLines(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    String typed = line.trim();
                    tasks.add(() -> handle(typed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            tasks.add(() -> {
                if (running) {
                    stop();
                }
            });
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs one typed line. */
    public void handle(String line) {
        String[] words = line.split("\\s+", 2);
        if (line.equals("stop")) {
            stop();
        } else if (words.length == 2 && words[0].equals("join")) {
            join(words[1]);
        } else if (words.length == 2 && words[0].equals("quit")) {
            quit(words[1]);
        } else if (words.length == 2 && words[1].startsWith("/")) {
            CommandSender sender = words[0].equals("console") ? console : players.get(words[0]);
            if (sender == null) {
                out.println("[server] " + words[0] + " is not online");
            } else {
                dispatch(sender, words[1].substring(1));
            }
        } else if (!line.isEmpty()) {
            out.println("[server] unknown line: " + line);
        }
    }

    public Player join(String name) {
        StandInPlayer player = new StandInPlayer(name);
        players.put(name, player);
        out.println("[server] " + name + " joined");
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = players.get(name);
        if (player != null) {
            fire(new PlayerQuitEvent(player));
            players.remove(name);
            out.println("[server] " + name + " left");
        }
    }

    /** Runs a command line (without its slash) for the sender, as the server's command map does. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            out.println("[server] unknown command: /" + words[0]);
            return;
        }
        // The executor's false result is dropped here, whereas Bukkit then sends the command's
        // usage text; nor does this stub check the command's own permission before running it.
        run(() -> command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** Disables the plug-in; the server then ends. */
    public void stop() {
        plugin.onDisable();
        running = false;
        out.println("[server] stopped");
    }

    /** Runs the tasks that wait for the main thread. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            run(task);
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public CommandSender getConsole() {
        return console;
    }

    private void fire(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are scanned here and handlers run in registration order, while
            // Bukkit also finds a listener's own non-public handlers and orders them by
            // EventPriority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        report(e.getCause());
                    } catch (IllegalAccessException e) {
                        report(e);
                    }
                }
            }
        }
    }

    /** Runs a command or task; what it throws is reported, and the server goes on. */
    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            report(e);
        }
    }

    private void report(Throwable thrown) {
        out.println("[server] error: " + thrown);
        thrown.printStackTrace();
    }

    @Override
    public Player getPlayer(UUID uuid) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        // The owner is ignored and no BukkitTask comes back, unlike Bukkit; the task just joins
        // the queue that the main loop or tick drains in order.
        tasks.add(task);
    }

    /** A player with an offline-mode UUID from its name; it holds no permissions. */
    private final class StandInPlayer implements Player {
        private final String name;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] chat: " + message);
        }

        @Override
        public void sendActionBar(String message) {
            out.println("[" + name + "] action bar: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always false, unlike Bukkit, where a permission declared with default true, or one
            // granted through an attachment, still gives true for a player who is not an operator.
            return false;
        }
    }
}
