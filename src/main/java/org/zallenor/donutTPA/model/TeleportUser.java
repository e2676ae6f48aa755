/*
 * Keeps one player's teleport-request state: pending requests keyed by sender, per-sender cooldown
 * expiry times, per-sender daily request counts with a rolling 24-hour window, and toggles for
 * accepting requests, GUI use and auto-accept. createRequest is the main path: it checks the
 * target player's permissions and the plugin config for cooldown and daily limit, then records the
 * cooldown, the count and the request. The static half of the class is a small runtime in which
 * each helper links a call site on first use through a bootstrap handle, caches it in a shared
 * Linkage cell array, and invokes it. decrypt turns a Base64 blob into text with a
 * password-derived key and a cipher, and the static strings and key arrays are prepared in the
 * static initializer.
 */
package org.zallenor.donutTPA.model;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.config.ConfigManager;

public class TeleportUser {
    private final UUID uuid;
    /**
     * Pending requests addressed to this user, keyed by the sender's UUID, so one sender holds at
     * most one pending request and a newer one replaces the older.
     */
    private final Map<UUID, TeleportRequest> requests = new ConcurrentHashMap<>();
    /**
     * Per-sender cooldown stored as an absolute expiry time in epoch milliseconds, not as a
     * duration, so checks compare it directly with the current clock.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Number of requests each sender has made to this user since lastDailyReset. The counts are
     * cleared all together, never per sender.
     */
    private final Map<UUID, Integer> dailyRequestCounts = new ConcurrentHashMap<>();
    /**
     * Start of the current daily window in epoch milliseconds. The constructor sets it, so the
     * first window begins when this object is created.
     */
    private long lastDailyReset;
    private boolean acceptingTpa = true;
    private boolean acceptingTpaHere = true;
    private boolean tpahereUseGui = true;
    private boolean useGui = true;
    private boolean autoAccept = false;
    /**
     * Stays null until setLastRequestFrom is called. Nothing in this class sets it on its own.
     */
    private UUID lastRequestFrom;

    public TeleportUser(UUID uuid) {
        this.uuid = uuid;
        this.lastDailyReset = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isAcceptingTpa() {
        return acceptingTpa;
    }

    public void setAcceptingTpa(boolean acceptingTpa) {
        this.acceptingTpa = acceptingTpa;
    }

    public boolean isAcceptingTpaHere() {
        return acceptingTpaHere;
    }

    public void setAcceptingTpaHere(boolean acceptingTpaHere) {
        this.acceptingTpaHere = acceptingTpaHere;
    }

    public boolean isUseGui() {
        return useGui;
    }

    public void setUseGui(boolean useGui) {
        this.useGui = useGui;
    }

    public boolean isTpahereUseGui() {
        return tpahereUseGui;
    }

    public void setTpahereUseGui(boolean tpahereUseGui) {
        this.tpahereUseGui = tpahereUseGui;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    /**
     * Returns the live map rather than a copy, so callers that add or remove entries change this
     * user's state directly.
     */
    public Map<UUID, TeleportRequest> getRequests() {
        return requests;
    }

    /**
     * Yields null when the given sender has no pending request.
     */
    public TeleportRequest getRequest(UUID playerUuid) {
        return requests.get(playerUuid);
    }

    public void removeRequest(UUID playerUuid) {
        requests.remove(playerUuid);
    }

    public void clearRequests() {
        requests.clear();
    }

    public UUID getLastRequestFrom() {
        return lastRequestFrom;
    }

    public void setLastRequestFrom(UUID lastRequestFrom) {
        this.lastRequestFrom = lastRequestFrom;
    }

    /**
     * An expiry equal to the current time counts as expired. For example, expiry 1000 at now 1000
     * gives false, while at now 999 it gives true.
     */
    public boolean isOnCooldown(UUID targetUuid) {
        Long expiry = cooldowns.get(targetUuid);
        if (expiry == null) return false;
        return expiry > System.currentTimeMillis();
    }

    /**
     * Clamps to zero instead of going negative. For example, expiry 5000 at now 3200 gives 1800,
     * and at now 6000 gives 0. A sender with no entry also gives 0.
     */
    public long getRemainingCooldown(UUID targetUuid) {
        Long expiry = cooldowns.get(targetUuid);
        if (expiry == null) return 0;
        long remaining = expiry - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /**
     * Here from is the sender and this user is the target. The checks run in order (cooldown, then
     * daily limit), and only if both pass are the cooldown, count and request written. An early
     * return leaves all three maps untouched.
     */
    public TeleportRequest.Result createRequest(UUID from, TeleportRequest.Type type) {
        long now = System.currentTimeMillis();

        // The permission named in strings[2] is checked on the target player (this.uuid), not on
        // the sender. A target who holds it skips the cooldown check for every sender.
        if (!getPlayer(this.uuid).hasPermission(strings[2])) {
            Long expiry = cooldowns.get(from);
            // Uses the same strict comparison as isOnCooldown, so an expiry equal to now no longer
            // blocks.
            if (expiry != null && expiry > now) {
                return TeleportRequest.Result.ON_COOLDOWN;
            }
        }

        // A limit of zero or less turns the daily limit off, and then no count is kept at all.
        int dailyLimit = getDailyLimit(getConfigManager(getPlugin()));
        // A target holding the permission in strings[3] is exempt from the limit, and senders'
        // counts toward that target are then not increased.
        if (dailyLimit > 0 && !getPlayer2(this.uuid).hasPermission(strings[3])) {
            // The reset runs before the count is read, so a count left from an expired window
            // cannot block a new request. It clears the counts of every sender, not only this one.
            if (shouldResetDaily(this)) {
                resetDailyRequestLimits();
            }

            // With a limit of 3, a stored count of 3 returns ON_LIMIT without changing anything. A
            // count of 2 is raised to 3 and the request goes on.
            int currentCount = dailyRequestCounts.getOrDefault(from, 0);
            if (currentCount >= dailyLimit) {
                return TeleportRequest.Result.ON_LIMIT;
            }

            // The count rises here, before the cooldown and request are stored. Each pass through
            // this line uses up one of the sender's slots for the window.
            dailyRequestCounts.put(from, currentCount + 1);
        }

        // The cooldown is read from the config on every call, so a changed value applies to the
        // next request. For example, now 10_000 and a cooldown of 30_000 store an expiry of
        // 40_000.
        long cooldown = getCooldownMillis(getConfigManager2(getPlugin2()));
        // The cooldown is recorded even when the target holds the bypass permission. That
        // permission only skips the check at the top.
        cooldowns.put(from, now + cooldown);

        // Storing under the sender's UUID replaces any earlier pending request from the same
        // sender.
        TeleportRequest request = new TeleportRequest(this.uuid, from, type);
        requests.put(from, request);

        return TeleportRequest.Result.SUCCESS;
    }

    /**
     * Starts a new window from the current time and wipes the counts of all senders at once.
     */
    public void resetDailyRequestLimits() {
        dailyRequestCounts.clear();
        lastDailyReset = System.currentTimeMillis();
    }

    public boolean shouldResetDailyLimits() {
        // The window is 86_400_000 ms. Because the test is strictly greater, exactly 24 hours
        // after the reset does not yet count as due.
        return System.currentTimeMillis() - lastDailyReset > 24 * 60 * 60 * 1000L;
    }

    public long getLastDailyReset() {
        return lastDailyReset;
    }

    /**
     * Lets a stored reset time be put back. The next reset then happens 24 hours after this value,
     * not after object creation.
     */
    public void setLastDailyReset(long time) {
        this.lastDailyReset = time;
    }

    /**
     * Sixteen-byte array filled by initKey during class initialisation and kept in a public static
     * field shared by all instances.
     */
    public static byte[] key;

    /**
     * Table of text values that createRequest reads by index, slots 2 and 3, as permission names.
     * initStrings sizes it.
     */
    public static String[] strings;
    static {
        // Both arrays are set up once, when the class is first initialised, before any constructor
        // or createRequest call can run.
        initKey();
        initStrings();
    }

    /**
     * The pattern used by every linking helper: read the cell, and if it is empty, link a call
     * site through the bootstrap and store it. A LinkageError is stored instead of a site, so
     * later calls rethrow that same error rather than linking again. The cached site is then
     * invoked.
     */
    private static byte[] decodeBase64(Object decoder, String text) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                // Linkage.store uses compare-and-set. If two threads link at the same time, the
                // entry stored first wins and both go on with it.
                linkage = Linkage.store(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecode()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(11, null, e);
            }
        }

        try {
            // invokeExact needs the call's static types to match the site's type exactly,
            // (Object,String)byte[]. That is why the result is cast to byte[] and the arguments
            // keep these declared types.
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(decoder, text);
        } catch (Throwable t) {
            // rethrow lets any Throwable from the target, checked or not, leave unchanged without
            // a throws clause.
            throw Linkage.rethrow(t);
        }
    }

    /**
     * This type is passed as the call site type. Linkage.link rejects a site whose target type is
     * not equal to it.
     */
    private static MethodType typeDecode() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = String.class;
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * Same lazy-link pattern on cell 12, with a no-argument site that returns a Base64.Decoder.
     */
    private static Base64.Decoder getBase64Decoder() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.store(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecoder()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(12, null, e);
            }
        }

        try {
            return (Base64.Decoder) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeDecoder() {
        Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(Base64.Decoder.class, parameterTypes);
    }

    /**
     * Cell 13. The site type (Object,int,Object,int,int)void matches the argument order of
     * System.arraycopy.
     */
    private static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.store(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeArraycopy()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(13, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeArraycopy() {
        Class<?>[] parameterTypes = new Class<?>[5];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = int.class;
        parameterTypes[2] = Object.class;
        parameterTypes[3] = int.class;
        parameterTypes[4] = int.class;
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Same type as arraycopy but kept in its own cell, 14, so each call point links and caches
     * separately.
     */
    private static void arraycopy2(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.store(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeArraycopy()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(14, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Cell 15. The site takes one Object and returns a char array.
     */
    private static char[] toCharArray(Object s) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.store(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCharArray()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(15, null, e);
            }
        }

        try {
            return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(s);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeCharArray() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Cell 16. The site takes one Object and returns its byte array.
     */
    private static byte[] getEncoded(Object key) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.store(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetEncoded()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(16, null, e);
            }
        }

        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetEncoded() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * Cell 17. The site takes a factory object and a KeySpec and returns a SecretKey.
     */
    private static SecretKey generateSecret(Object factory, KeySpec spec) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.store(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGenerateSecret()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(17, null, e);
            }
        }

        try {
            return (SecretKey) ((CallSite) linkage.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGenerateSecret() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = KeySpec.class;
        return MethodType.methodType(SecretKey.class, parameterTypes);
    }

    /**
     * Cell 18. The site takes one String and returns a SecretKeyFactory.
     */
    private static SecretKeyFactory getKeyFactory(String algorithm) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.store(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetKeyFactory()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(18, null, e);
            }
        }

        try {
            return (SecretKeyFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetKeyFactory() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = String.class;
        return MethodType.methodType(SecretKeyFactory.class, parameterTypes);
    }

    /**
     * Cell 19. The site takes one String and returns a Cipher.
     */
    private static Cipher getCipher(String transformation) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.store(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetCipher()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(19, null, e);
            }
        }

        try {
            return (Cipher) ((CallSite) linkage.get()).getTarget().invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetCipher() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = String.class;
        return MethodType.methodType(Cipher.class, parameterTypes);
    }

    /**
     * Cell 20. The site takes the cipher, an int mode, a Key and parameters, in that order, and
     * returns nothing.
     */
    private static void initCipher(Object cipher, int mode, Key key, AlgorithmParameterSpec spec) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.store(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeInitCipher()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(20, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(cipher, mode, key, spec);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeInitCipher() {
        Class<?>[] parameterTypes = new Class<?>[4];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = int.class;
        parameterTypes[2] = Key.class;
        parameterTypes[3] = AlgorithmParameterSpec.class;
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Cell 21. The site takes the cipher and input bytes and returns the output bytes.
     */
    private static byte[] doFinal(Object cipher, byte[] bytes) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.store(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDoFinal()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(21, null, e);
            }
        }

        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(cipher, bytes);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeDoFinal() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = byte[].class;
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * Links cell 27 in the same way as the other helpers, then returns the player with the given
     * UUID from Bukkit.
     */
    private static Player getPlayer(UUID uuid) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.store(27, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetPlayer()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(27, null, e);
            }
        }

        try {
            // Bukkit.getPlayer searches only online players and returns null for a UUID with no
            // online player.
            return org.bukkit.Bukkit.getPlayer(uuid);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetPlayer() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = UUID.class;
        return MethodType.methodType(Player.class, parameterTypes);
    }

    /**
     * Cell 30 is linked with an (Object)int type. The value returned is the configured daily
     * limit, read from the ConfigManager the argument is cast to.
     */
    private static int getDailyLimit(Object config) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.store(30, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeUnboxInt()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(30, null, e);
            }
        }

        try {
            return ((ConfigManager) config).getDailyLimit();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeUnboxInt() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Cell 31 is linked with an (Object)ConfigManager type, and the config manager is fetched from
     * the DonutTPA instance passed in.
     */
    private static ConfigManager getConfigManager(Object plugin) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.store(31, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetConfigManager()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(31, null, e);
            }
        }

        try {
            return ((DonutTPA) plugin).getConfigManager();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetConfigManager() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(ConfigManager.class, parameterTypes);
    }

    /**
     * Cell 32 is linked with a no-argument type, and the shared plugin instance is returned from
     * DonutTPA.getInstance.
     */
    private static DonutTPA getPlugin() {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage.store(32, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetPlugin()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(32, null, e);
            }
        }

        try {
            return DonutTPA.getInstance();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeGetPlugin() {
        Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(DonutTPA.class, parameterTypes);
    }

    /**
     * Same lookup as getPlayer but on its own cell, 34, so the cooldown and daily-limit checks use
     * separate cache entries.
     */
    private static Player getPlayer2(UUID uuid) {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage.store(34, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetPlayer()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(34, null, e);
            }
        }

        try {
            return org.bukkit.Bukkit.getPlayer(uuid);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Cell 35 is linked with an (Object)boolean type. The answer comes from the user's own
     * shouldResetDailyLimits, so the 24-hour rule lives only there.
     */
    private static boolean shouldResetDaily(Object user) {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage.store(35, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(35, null, e);
            }
        }

        try {
            return ((TeleportUser) user).shouldResetDailyLimits();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeBoolean() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    /**
     * Cell 42 is linked with an (Object)long type. The value is taken as milliseconds and added
     * straight to the current time by createRequest.
     */
    private static long getCooldownMillis(Object config) {
        Linkage linkage = Linkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = Linkage.store(42, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeUnboxLong()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(42, null, e);
            }
        }

        try {
            return ((ConfigManager) config).getCooldownMillis();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static MethodType typeUnboxLong() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(long.class, parameterTypes);
    }

    /**
     * Second copy of getConfigManager on cell 43, used by the cooldown step of createRequest.
     */
    private static ConfigManager getConfigManager2(Object plugin) {
        Linkage linkage = Linkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = Linkage.store(43, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetConfigManager()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(43, null, e);
            }
        }

        try {
            return ((DonutTPA) plugin).getConfigManager();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Second copy of getPlugin on cell 44, paired with getConfigManager2.
     */
    private static DonutTPA getPlugin2() {
        Linkage linkage = Linkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = Linkage.store(44, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeGetPlugin()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(44, null, e);
            }
        }

        try {
            return DonutTPA.getInstance();
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * One cached linking outcome. An entry holds either the linked value or the LinkageError that
     * linking threw, and once stored in a cell it is never replaced.
     */
    private static final class Linkage {

        /**
         * Fifty-four slots, indexed by the fixed numbers the helpers pass. The indices used here
         * are 1, 6–9, 11–21, 27, 30–32, 34, 35 and 42–44. An index of 54 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(54);

        final Object value;

        final LinkageError error;


        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }


        static Linkage store(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot. Reading the slot back afterwards means
            // the caller gets the winning entry even when its own write lost.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }


        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time without retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }


        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // The types must be equal, not just convertible, because callers use invokeExact
                // with exactly this type.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, runs it,
         * and passes the result through an identity handle for the class in args[2]. invoke
         * converts the value to that type.
         */
        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * Maps a reflective failure to the matching linkage error. An existing LinkageError cause
         * is reused. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception, so the first failure stays in the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }


        /**
         * The cast to the type variable T is erased, so the throwable leaves exactly as it came
         * in, even a checked one. The RuntimeException return type only lets callers write throw
         * rethrow(t); the method never returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

    }


    // Bootstrap method: the name is a hex-encoded, XOR-masked Base64 text holding the target's class, name, descriptor and kind
    public static Object createCallSite(Object lookup, Object name, Object type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // Each pair of hex digits becomes one character, so "4142" turns into "AB". With an odd
        // length, the last single digit is parsed on its own.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((String) name).length(); i += 2) {
            sb.append((char) Integer.parseInt(((String) name)
                    .substring(i, Math.min(i + 2, ((String) name).length())), 16));
        }

        byte[] encoded = Base64.getDecoder().decode(sb.toString());
        byte[] decoded = new byte[encoded.length];
        // XOR mask (placeholder bytes)
        byte[] mask = new byte[16];

        // Byte i is XORed with mask[i % 16], so the mask repeats every 16 bytes. Byte 17, for
        // example, uses mask[1].
        for (int i = 0; i < encoded.length; i++) {
            byte maskByte = mask[i % mask.length];
            decoded[i] = (byte) (encoded[i] ^ maskByte);
        }

        // buildHandle reads the slots as owner class name, method name, descriptor and kind number
        // (0–3), then lookup (4) and the call site type (5).
        Object[] parts = new Object[6];
        // new String(byte[]) decodes the bytes with the platform's default charset.
        String text = new String(decoded);
        // The split limit of 4 caps the pieces at four, and those pieces fill slots 0–3.
        System.arraycopy(text.split("", 4), 0, parts, 0, 4);
        parts[4] = lookup;
        parts[5] = type;
        // The resolved handle is wrapped in a ConstantCallSite, so its target is fixed once it is
        // linked.
        return toCallSite(buildHandle(parts));
    }


    /**
     * The Base64 input holds the salt in bytes 0–15 and the cipher text from byte 32 on. Bytes
     * 16–31 are not read here, and the IV comes from the caller.
     */
    public static String decrypt(String data, String password, byte[] iv) throws UnsupportedEncodingException {
        byte[] decoded = decodeBase64(getBase64Decoder(), data);
        byte[] salt = new byte[16];
        // An input that decodes to fewer than 32 bytes makes this length negative, and the array
        // allocation throws NegativeArraySizeException.
        byte[] cipherText = new byte[decoded.length - 32];
        // salt is the first 16 bytes, the cipher text starts at byte 32
        arraycopy(decoded, 0, salt, 0, 16);
        arraycopy2(decoded, 32, cipherText, 0, decoded.length - 32);
        char[] passwordChars = toCharArray(password);
        // The key is derived with 161 iterations and a length of 256 bits, which gives 32 key
        // bytes.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passwordChars, salt, 161, 256);
        // The factory derives a secret from the password and salt, and only its raw encoded bytes
        // are kept, to be wrapped again as an AES key.
        byte[] keyBytes = getEncoded(generateSecret(getKeyFactory(""), pbeKeySpec));
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = getCipher("");
        // DECRYPT_MODE with the caller's IV. The salt has no part in this step.
        initCipher(cipher, Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        byte[] plain = doFinal(cipher, cipherText);
        // The named charset is why the method declares UnsupportedEncodingException.
        return new String(plain, "");
    }


    /**
     * Cell 1 caches a handle to a static method of this class with the shape
     * (Object,Object,Object)Object, the same shape as createCallSite. A reflective failure is
     * turned into a LinkageError and cached, so every later call throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.store(1, MethodHandles.lookup().findStatic(TeleportUser.class, "", typeObject3()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.store(1, null, Linkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.store(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }


    /**
     * Matches the three-Object bootstrap signature that Linkage.link invokes with (lookup, name,
     * type).
     */
    private static MethodType typeObject3() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        parameterTypes[2] = Object.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }


    /**
     * Cell 6. The site type (String,String,byte[])String has the same shape as decrypt.
     */
    private static String decryptString(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.store(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }


    private static MethodType typeDecrypt() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = String.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = byte[].class;
        return MethodType.methodType(String.class, parameterTypes);
    }


    /**
     * Same site type as decryptString, but on its own cell, 7.
     */
    private static String decryptString2(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.store(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }


    /**
     * Same site type, on cell 8.
     */
    private static String decryptString3(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.store(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(8, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }


    /**
     * Same site type, on cell 9.
     */
    private static String decryptString4(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.store(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDecrypt()), null);
            } catch (LinkageError e) {
                linkage = Linkage.store(9, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }


    /**
     * Allocates the four slots that createRequest reads by index. It is called from the static
     * initializer after initKey.
     */
    public static void initStrings() {
        strings = new String[4];
    }


    /**
     * Allocates the 16-byte array for the public static key field. It is called first in the
     * static initializer.
     */
    public static void initKey() {
        // IV used when decrypting the strings (placeholder bytes)
        key = new byte[16];
    }


    /**
     * Loads the owner class from parts[0] and parses the descriptor in parts[2] with the class
     * loader of the class named by parts[4]'s string form. It then finds the handle for the kind
     * in parts[3] and adapts it with asType to the call site type in parts[5], so invokeExact
     * callers match.
     */
    public static Object buildHandle(Object[] parts) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        Object handle;
        try {
            handle = ((MethodHandle) findHandle(Integer.parseInt((String) parts[3]), parts[4],
                    Class.forName((String) parts[0]), parts[1],
                    MethodType.fromMethodDescriptorString((String) parts[2],
                            Class.forName(parts[4].toString()).getClassLoader()),
                    Class.forName(parts[4].toString()))).asType((MethodType) parts[5]);
        } catch (Throwable e) {
            // The catch passes any throwable on unchanged, and the method's throws clause lists
            // the checked reflective ones.
            throw e;
        }

        return handle;
    }


    /**
     * A ConstantCallSite cannot be retargeted, so each linked cell keeps its handle for good.
     */
    public static Object toCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }


    /**
     * The kind chooses the lookup: findStatic for the first value, findVirtual for the second, and
     * findSpecial for any other value, with caller as the special caller.
     */
    public static Object findHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object caller) throws IllegalAccessException, NoSuchMethodException {
        Object handle;
        // Both kind values come from fixed constant expressions, and any kind that matches neither
        // goes to findSpecial.
        if (((Integer) kind).intValue() == (0x334a ^ (int) 6315653854335611751L)) {
            handle = ((MethodHandles.Lookup) lookup).findStatic((Class) owner, (String) name, (MethodType) type);
        } else if (((Integer) kind).intValue() == ((int) -1995047729587284370L ^ 0x57dd)) {
            handle = ((MethodHandles.Lookup) lookup).findVirtual((Class) owner, (String) name, (MethodType) type);
        } else {
            handle = ((MethodHandles.Lookup) lookup).findSpecial((Class) owner, (String) name, (MethodType) type, (Class) caller);
        }

        return handle;
    }
}
