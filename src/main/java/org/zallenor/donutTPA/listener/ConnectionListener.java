/*
 * Handles player join and quit for the plugin's teleport-user storage. On join, a task is
 * scheduled on the player's entity scheduler through FoliaLib; it loads the user asynchronously
 * and then caches the result. On quit, a user already held by storage is saved asynchronously and
 * removed only after that save completes. Each private helper first records a linking outcome in
 * the shared Linkage cell array (cells 0 and 2–20 hold call sites, cell 1 holds the bootstrap
 * handle), then performs its direct call. Any throwable from a helper is rethrown unchecked. The
 * static bootstrap turns encoded call-site data into a constant call site through resolveHandle
 * and findHandle.
 */
package org.zallenor.donutTPA.listener;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.lib.folialib.FoliaLib;
import org.zallenor.donutTPA.lib.folialib.impl.PlatformScheduler;
import org.zallenor.donutTPA.model.TeleportUser;
import org.zallenor.donutTPA.storage.StorageManager;

/**
 * Bukkit listener whose two handlers share only the plugin reference; all other state lives in the
 * static Linkage cells.
 */
public class ConnectionListener implements Listener {
    /**
     * Source of the storage manager and the FoliaLib instance that both handlers read on every
     * event.
     */
    private final DonutTPA plugin;

    /*
     * Resolves a method handle from the decoded call-site data:
     * [0] owner class name, [1] member name, [2] descriptor, [3] opcode, [4] lookup, [5] call-site type.
     */
    public static Object resolveHandle(Object[] parts) {
        try {
            // The class named by the lookup's string form supplies the class loader for parsing
            // the descriptor and is the caller for findSpecial. asType adapts the handle to the
            // call-site type, so Linkage.callSite's type check can pass.
            return ((MethodHandle) findHandle(Integer.parseInt((String) parts[3]), parts[4],
                    Class.forName((String) parts[0]), parts[1],
                    MethodType.fromMethodDescriptorString((String) parts[2],
                            Class.forName(parts[4].toString()).getClassLoader()),
                    Class.forName(parts[4].toString())))
                    .asType((MethodType) parts[5]);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not; the throw expression only
            // satisfies the compiler's need for a result.
            throw sneakyThrow(thrown);
        }
    }

    public ConnectionListener(DonutTPA plugin) {
        this.plugin = plugin;
    }

    /**
     * A ConstantCallSite's target is fixed once made, so a linked call site always invokes this
     * handle.
     */
    public static Object toCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * The kind value chooses the lookup. 260 gives findStatic, 19842 gives findVirtual, and any
     * other value gives findSpecial with caller as the special caller. For example, kind 19842
     * with owner Player resolves a virtual method on Player.
     */
    public static Object findHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object caller) {
        try {
            return ((Integer) kind) == 260 ? ((MethodHandles.Lookup) lookup).findStatic(((Class<?>) owner), ((String) name), ((MethodType) type)) :
                    ((Integer) kind) == 19842 ? ((MethodHandles.Lookup) lookup).findVirtual(((Class<?>) owner), ((String) name), ((MethodType) type)) :
                            ((MethodHandles.Lookup) lookup).findSpecial(((Class<?>) owner), ((String) name), ((MethodType) type), ((Class<?>) caller));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * MONITOR priority makes this run after listeners at every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = quitPlayer(event);
        // getUser may return null, in which case storage holds nothing to save or remove for this
        // player.
        TeleportUser user = getUser(getStorage(plugin), getUniqueId(player));
        if (user != null) {
            // thenRun chains the removal after the save future. If the save completes
            // exceptionally, the dependent stage also fails and the removal does not run, so an
            // unsaved user stays in storage.
            runAfter(saveUserAsync(getStorageForAsyncSave(plugin), user), () -> removeUserById(getStorageForRemove(plugin), getQuitUniqueId(player)));
        }
    }

    // Bootstrap: decodes the hex/Base64 call-site data and links it to a constant call site
    public static Object bootstrap(Object lookup, Object encoded, Object type) {
        StringBuilder hexBuilder = new StringBuilder();
        // Reads two hex digits per character, so "4142" becomes "AB". With an odd length, the last
        // single digit is parsed on its own.
        for (int pos = 0; pos < ((String) encoded).length(); pos += 2) {
            char ch = (char) Integer.parseInt(((String) encoded).substring(pos, Math.min(pos + 2, ((String) encoded).length())), 16);
            hexBuilder.append(ch);
        }
        encoded = hexBuilder.toString();
        // Throws IllegalArgumentException if the hex-decoded text is not valid Base64.
        byte[] encData = Base64.getDecoder().decode((String) encoded);
        byte[] decryptedBytes = new byte[encData.length];
        // XOR key for the call-site data (placeholder)
        byte[] keyBytes = new byte[]{(byte) 0x00};
        // Each byte is combined with the key byte at its index modulo the key length, so the key
        // repeats over the data.
        for (int i = 0; i < encData.length; i++) {
            byte key = keyBytes[i % keyBytes.length];
            decryptedBytes[i] = (byte) (encData[i] ^ key);
        }
        // The limit of 4 caps the result at four pieces, the last holding the remainder. If fewer
        // pieces come back, the arraycopy of four elements throws ArrayIndexOutOfBoundsException.
        String[] processedData = new String(decryptedBytes).split("", 4);
        Object[] methodArgs = new Object[6];
        System.arraycopy(processedData, 0, methodArgs, 0, 4);
        // Slots 4 and 5 follow the layout resolveHandle reads: the lookup, then the expected
        // call-site type.
        methodArgs[4] = lookup;
        methodArgs[5] = type;
        return toCallSite(resolveHandle(methodArgs));
    }

    /**
     * T is inferred at each call site, so checked exceptions escape without being declared or
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw ((T) thrown);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // MONITOR priority again, so the load starts after other join listeners have run.
        Player player = joinPlayer(event);
        // The load runs inside the entity task, and caching happens in a thenAccept stage once
        // loadUser's future completes. cacheUser receives whatever that future yields, cast to
        // TeleportUser. None of the returned futures is awaited, so the handler returns at once.
        scheduleEntityTask(getScheduler(getFoliaLib(plugin)), player, (task) -> acceptAfter(getUserAsync(getStorageForLoad(plugin), getJoinUniqueId(player)), (user) -> cacheUser(getStorageForCache(plugin), (TeleportUser) user)));
    }

    private static Player quitPlayer(Object event) {
        // Cell 0 holds this helper's linkage. Only the first call with an empty cell tries to
        // link; later calls skip straight to the direct call.
        Linkage onDemand = Linkage.cells.get(0);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (LinkageError error) {
                // A linking failure is recorded too, so it is not retried on later events.
                // bootstrapHandle's own stored error also lands here, since it is a LinkageError.
                onDemand = Linkage.store(0, null, error);
            }
        }
        try {
            // A non-PlayerQuitEvent argument throws ClassCastException, which rethrow passes on
            // unchanged.
            return ((PlayerQuitEvent) event).getPlayer();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself, shared by every other helper's linking step.
        Linkage onDemand = Linkage.cells.get(1);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(1, MethodHandles.lookup().findStatic(ConnectionListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become LinkageErrors through toError, so the cell can
                // store them like any other linking error.
                onDemand = Linkage.store(1, null, Linkage.toError(error));
            } catch (LinkageError error) {
                onDemand = Linkage.store(1, null, error);
            }
        }
        // get throws the stored error on every call once a failure is recorded, so a failed lookup
        // stays failed for the class's lifetime.
        return (MethodHandle) onDemand.get();
    }

    private static final MethodType bootstrapType() {
        // Three Object parameters returning Object, matching bootstrap's declared signature for
        // the findStatic lookup.
        Class<?>[] paramTypes = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static final MethodType playerType() {
        Class<?>[] paramTypes = {Object.class};
        // The call-site type asks for a Player from one Object argument, as the joinPlayer and
        // quitPlayer helpers take.
        return MethodType.methodType(Player.class, paramTypes);
    }

    private static final TeleportUser getUser(Object storage, UUID uniqueId) {
        // Cell 2; the requested type (Object, UUID)TeleportUser is checked against the produced
        // call site's target type.
        Linkage onDemand = Linkage.cells.get(2);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", userLookupType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(2, null, error);
            }
        }
        try {
            return ((StorageManager) storage).getUser(uniqueId);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType userLookupType() {
        Class<?>[] paramTypes = {Object.class, UUID.class};
        return MethodType.methodType(TeleportUser.class, paramTypes);
    }

    private static final StorageManager getStorage(Object plugin) {
        // Cells 3, 7, 9, 17 and 20 all make this same getStorageManager call, but each helper
        // links into its own cell.
        Linkage onDemand = Linkage.cells.get(3);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", storageType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(3, null, error);
            }
        }
        try {
            // Throws ClassCastException if the argument is not the DonutTPA plugin.
            return ((DonutTPA) plugin).getStorageManager();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType storageType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(StorageManager.class, paramTypes);
    }

    private static final UUID getUniqueId(Object player) {
        // Cells 4, 10 and 18 each resolve a player's UUID with the same uuidType.
        Linkage onDemand = Linkage.cells.get(4);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", uuidType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(4, null, error);
            }
        }
        try {
            return ((Player) player).getUniqueId();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType uuidType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(UUID.class, paramTypes);
    }

    private static final CompletableFuture runAfter(Object future, Runnable action) {
        Linkage onDemand = Linkage.cells.get(5);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", runnableFutureType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(5, null, error);
            }
        }
        try {
            // The returned stage completes after both the source future and the action finish. An
            // exception from action completes that stage exceptionally rather than propagating
            // here.
            return ((CompletableFuture) future).thenRun(action);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType runnableFutureType() {
        Class<?>[] paramTypes = {Object.class, Runnable.class};
        return MethodType.methodType(CompletableFuture.class, paramTypes);
    }

    private static final CompletableFuture saveUserAsync(Object storage, TeleportUser user) {
        Linkage onDemand = Linkage.cells.get(6);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", userFutureType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(6, null, error);
            }
        }
        try {
            // The save's future is what runAfter chains the removal onto in onPlayerQuit.
            return ((StorageManager) storage).saveUser(user);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType userFutureType() {
        Class<?>[] paramTypes = {Object.class, TeleportUser.class};
        return MethodType.methodType(CompletableFuture.class, paramTypes);
    }

    private static final StorageManager getStorageForAsyncSave(Object plugin) {
        Linkage onDemand = Linkage.cells.get(7);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", storageType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(7, null, error);
            }
        }
        try {
            return ((DonutTPA) plugin).getStorageManager();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final void removeUserById(Object storage, UUID uuid) {
        Linkage onDemand = Linkage.cells.get(8);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", uuidVoidType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(8, null, error);
            }
        }
        try {
            ((StorageManager) storage).removeUser(uuid);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType uuidVoidType() {
        Class<?>[] paramTypes = {Object.class, UUID.class};
        // Void.TYPE is the primitive void return, matching removeUser's void result.
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    private static final StorageManager getStorageForRemove(Object plugin) {
        Linkage onDemand = Linkage.cells.get(9);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", storageType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(9, null, error);
            }
        }
        try {
            return ((DonutTPA) plugin).getStorageManager();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final UUID getQuitUniqueId(Object player) {
        Linkage onDemand = Linkage.cells.get(10);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", uuidType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(10, null, error);
            }
        }
        try {
            return ((Player) player).getUniqueId();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final Player joinPlayer(Object event) {
        Linkage onDemand = Linkage.cells.get(11);
        if (onDemand == null) {
            try {
                // Cell 11 shares playerType with cell 0 but casts to PlayerJoinEvent instead.
                onDemand = Linkage.store(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(11, null, error);
            }
        }
        try {
            return ((PlayerJoinEvent) event).getPlayer();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final CompletableFuture scheduleEntityTask(Object scheduler, Entity entity, Consumer task) {
        Linkage onDemand = Linkage.cells.get(12);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", entityTaskType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(12, null, error);
            }
        }
        try {
            // Runs task against the given entity through the platform scheduler; the Consumer
            // receives the scheduler's task object, which the join handler ignores.
            return ((PlatformScheduler) scheduler).runAtEntity(entity, task);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType entityTaskType() {
        Class<?>[] paramTypes = {Object.class, Entity.class, Consumer.class};
        // The entity parameter stays typed as Entity, so a Player passes without a cast.
        return MethodType.methodType(CompletableFuture.class, paramTypes);
    }

    private static final PlatformScheduler getScheduler(Object instance) {
        Linkage onDemand = Linkage.cells.get(13);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", schedulerType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(13, null, error);
            }
        }
        try {
            // Requires a FoliaLib instance; getFoliaLib supplies it from the plugin.
            return ((FoliaLib) instance).getScheduler();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType schedulerType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(PlatformScheduler.class, paramTypes);
    }

    private static final FoliaLib getFoliaLib(Object instance) {
        Linkage onDemand = Linkage.cells.get(14);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", foliaLibType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(14, null, error);
            }
        }
        try {
            return ((DonutTPA) instance).getFoliaLib();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType foliaLibType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(FoliaLib.class, paramTypes);
    }

    private static final CompletableFuture acceptAfter(Object future, Consumer action) {
        Linkage onDemand = Linkage.cells.get(15);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", consumerFutureType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(15, null, error);
            }
        }
        try {
            // action runs with the future's result only on normal completion; if the load fails,
            // the returned stage fails and nothing is cached.
            return ((CompletableFuture) future).thenAccept(action);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType consumerFutureType() {
        Class<?>[] paramTypes = {Object.class, Consumer.class};
        return MethodType.methodType(CompletableFuture.class, paramTypes);
    }

    private static final CompletableFuture getUserAsync(Object storage, UUID uniqueId) {
        Linkage onDemand = Linkage.cells.get(16);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(16, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", uuidFutureType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(16, null, error);
            }
        }
        try {
            // Returns a future rather than a user, so the join path never blocks on storage.
            return ((StorageManager) storage).loadUser(uniqueId);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType uuidFutureType() {
        Class<?>[] paramTypes = {Object.class, UUID.class};
        return MethodType.methodType(CompletableFuture.class, paramTypes);
    }

    private static final StorageManager getStorageForLoad(Object plugin) {
        Linkage onDemand = Linkage.cells.get(17);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(17, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", storageType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(17, null, error);
            }
        }
        try {
            return ((DonutTPA) plugin).getStorageManager();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final UUID getJoinUniqueId(Object player) {
        Linkage onDemand = Linkage.cells.get(18);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(18, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", uuidType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(18, null, error);
            }
        }
        try {
            return ((Player) player).getUniqueId();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final void cacheUser(Object storage, TeleportUser user) {
        // Cell 19, the last linking step on the join path.
        Linkage onDemand = Linkage.cells.get(19);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(19, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", userVoidType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(19, null, error);
            }
        }
        try {
            ((StorageManager) storage).cacheUser(user);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static final MethodType userVoidType() {
        Class<?>[] paramTypes = {Object.class, TeleportUser.class};
        return MethodType.methodType(Void.TYPE, paramTypes);
    }

    private static final StorageManager getStorageForCache(Object plugin) {
        // Cell 20 is the highest index, which is why the cell array has 21 slots.
        Linkage onDemand = Linkage.cells.get(20);
        if (onDemand == null) {
            try {
                onDemand = Linkage.store(20, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", storageType()), null);
            } catch (LinkageError error) {
                onDemand = Linkage.store(20, null, error);
            }
        }
        try {
            return ((DonutTPA) plugin).getStorageManager();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Immutable record of one linking outcome: either a value or a LinkageError, never read except
     * through get.
     */
    private static final class Linkage {
        /**
         * Size 21 covers cells 0 to 20. A new helper needs a new index and a larger array,
         * otherwise cells.get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first record stored in a cell. When two threads race,
            // the loser's record is dropped and both return the winner's, so all callers see one
            // outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value, or throws the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with arguments in the order lookup, name, type, then requires a
         * CallSite whose target type equals the requested type in arguments[2].
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is
                // MethodHandles.Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity for the class in arguments[2]
                // converts it to that type, so a mismatch throws ClassCastException, which gets
                // wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it for
            // access, missing-method and missing-field failures; for example,
            // ClassNotFoundException stays an IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original's cause when present, otherwise the reflective
            // exception itself, so the stack trace still leads back to the lookup failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; the helpers use it to pass call failures through
         * without wrapping.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
