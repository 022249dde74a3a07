// Stand-in for the LuckPerms plug-in: users' groups as inheritance nodes behind the parts of the LuckPerms API that zxSrv
// calls, the console command lp user <player> parent add|remove <group>, and UserDataRecalculateEvent after each change.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin implements CommandExecutor {
    private static final Object UNHANDLED = new Object();

    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final List<Consumer<? super UserDataRecalculateEvent>> subscribers = new CopyOnWriteArrayList<>();
    private final EventBus eventBus = proxy(EventBus.class, (name, args) -> {
        // Only the two-argument subscribe for this one event type works; LuckPerms also has a
        // subscribe that takes the owning plugin, and it accepts every other event type.
        if (!name.equals("subscribe") || args.length != 2 || args[0] != UserDataRecalculateEvent.class) return UNHANDLED;
        @SuppressWarnings("unchecked") Consumer<? super UserDataRecalculateEvent> handler = (Consumer<? super UserDataRecalculateEvent>) args[1];
        subscribers.add(handler);
        return proxy(EventSubscription.class, (n, a) -> UNHANDLED);
    });
    private final UserManager userManager = proxy(UserManager.class, (name, args) -> switch (name) {
        // Always gives a user, made with no groups if new; LuckPerms's getUser gives null for a
        // user that is not loaded.
        case "getUser" -> user((UUID) args[0]);
        case "loadUser" -> args.length == 2 ? CompletableFuture.completedFuture(user((UUID) args[0])) : UNHANDLED;
        case "saveUser" -> {
            changed(((User) args[0]).getUniqueId());
            yield CompletableFuture.completedFuture(null);
        }
        default -> UNHANDLED;
    });
    private final NodeBuilderRegistry nodeBuilders = proxy(NodeBuilderRegistry.class, (name, args) -> name.equals("forKey")
            ? proxy(NodeBuilder.class, (n, a) -> n.equals("build") ? node((String) args[0]) : UNHANDLED) : UNHANDLED);
    private final LuckPerms api = proxy(LuckPerms.class, (name, args) -> switch (name) {
        case "getEventBus" -> eventBus;
        case "getUserManager" -> userManager;
        case "getNodeBuilderRegistry" -> nodeBuilders;
        default -> UNHANDLED;
    });

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> calls) {
        InvocationHandler handler = (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "equals": if (a.length == 1) return self == a[0]; break;
                case "hashCode": if (a.length == 0) return System.identityHashCode(self); break;
                case "toString": if (a.length == 0) return "stand-in " + type.getSimpleName(); break;
                default: break;
            }
            Object result = calls.apply(method.getName(), a);
            if (result != UNHANDLED) return result;
            if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
            throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + method.getName());
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Node node(String key) {
        Class<? extends Node> type = key.startsWith("group.") ? InheritanceNode.class : Node.class;
        return proxy(type, (name, args) -> name.equals("getKey") ? key : UNHANDLED);
    }

    private User user(UUID id) {
        // A new user starts with no groups, where LuckPerms gives each user the default group.
        Set<String> own = groups.computeIfAbsent(id, k -> new TreeSet<>());
        NodeMap data = proxy(NodeMap.class, (name, args) -> {
            if (!name.equals("add") && !name.equals("remove") || args.length != 1) return UNHANDLED;
            String key = ((Node) args[0]).getKey();
            if (!key.startsWith("group.")) return DataMutateResult.FAIL;
            boolean done = name.equals("add") ? own.add(key.substring(6)) : own.remove(key.substring(6));
            return done ? DataMutateResult.SUCCESS : name.equals("add") ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.FAIL_LACKS;
        });
        return proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> id;
            case "getNodes" -> args.length == 0 ? own.stream().map(g -> node("group." + g)).toList() : UNHANDLED;
            case "data" -> data;
            default -> UNHANDLED;
        });
    }

    private void changed(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        StandInServer.print("[LuckPerms] " + (name != null ? name : id) + ": " + groups.get(id));
        User user = user(id);
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (n, a) -> n.equals("getUser") ? user : UNHANDLED);
        subscribers.forEach(s -> s.accept(event));
    }

    @Override
    public void onEnable() {
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((StandInServer) getServer()).register(LuckPerms.class, api);
        getCommand("lp").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 5 || !args[0].equals("user") || !args[2].equals("parent") || !List.of("add", "remove").contains(args[3])) {
            sender.sendMessage("Usage: lp user <player> parent add|remove <group>");
            return true;
        }
        User user = user(Bukkit.getOfflinePlayer(args[1]).getUniqueId());
        // Any group name is taken; LuckPerms refuses a group that has not been created.
        Node group = node("group." + args[4].toLowerCase());
        DataMutateResult result = args[3].equals("add") ? user.data().add(group) : user.data().remove(group);
        if (result.wasSuccessful()) changed(user.getUniqueId()); else sender.sendMessage("[LuckPerms] nothing to change: " + result);
        return true;
    }
}
