// Stand-in for a Minecraft server: loads the plugins, runs 20 ticks a second and takes console lines.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {
    private record Task(Runnable run, long start, long period) {
    }

    private final File folder;
    private final PrintStream out;
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private long tick;
    private boolean running = true;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one; Bukkit's setServer refuses a second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File[] files = Objects.requireNonNullElse(new File("plugins").listFiles(), new File[0]);
        for (File file : files) {
            if (file.getName().endsWith(".jar")) {
                server.load(file);
            }
        }
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.currentTimeMillis();
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.handle(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (server.running) {
                server.tick();
                Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
            }
        }
        System.exit(0);
    }

    public void load(File file) throws Exception {
        URLClassLoader jar = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        if (jar.findResource("plugin.yml") == null) {
            return;
        }
        Map<String, Object> description = new Yaml().load(read(jar, "plugin.yml"));
        Map<String, Command> own = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> own.put(String.valueOf(name), new Command()));
        }
        commands.putAll(own);
        JavaPlugin plugin = (JavaPlugin) jar.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, String.valueOf(description.get("version")), new File(folder, "plugins/" + description.get("name")), read(jar, "config.yml"), own);
        plugin.onEnable();
    }

    private static String read(URLClassLoader jar, String name) throws IOException {
        try (InputStream in = jar.findResource(name).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void handle(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split(" +");
        if (line.trim().equals("stop")) {
            running = false;
        } else if (words.length == 2 && words[0].equals("join")) {
            Player player = new Player(this, words[1]);
            players.put(words[1], player);
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Only join events reach listeners here, unlike Bukkit, which delivers every
                    // event type a listener handles.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == PlayerJoinEvent.class) {
                        method.invoke(listener, new PlayerJoinEvent(player));
                    }
                }
            }
        } else if (words.length == 2 && words[0].equals("op")) {
            ops.add(words[1]);
        } else if (words[0].endsWith(":") && players.containsKey(words[0].replace(":", ""))) {
            players.get(words[0].replace(":", "")).chat(line.substring(line.indexOf(":") + 1).strip());
        } else if (!line.isBlank()) {
            dispatch(this, line);
        }
    }

    public void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (tick >= task.start && (tick - task.start) % Math.max(task.period, 1) == 0) {
                task.run.run();
            }
        }
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void broadcast(String message) {
        sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
    }

    public void sendMessage(String message) {
        out.println(message);
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public CommandSender getConsoleSender() {
        return this;
    }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(run, tick + delay, period));
        return tasks.size();
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable run, long delay, long period) {
        scheduleSyncRepeatingTask(plugin, () -> new Thread(run).start(), delay, period);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }
}
