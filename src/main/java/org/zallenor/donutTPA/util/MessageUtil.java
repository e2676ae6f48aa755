/*
 * Sends chat and action-bar messages whose text comes from the plugin's ConfigManager. sendMessage
 * and sendActionBar each fetch the text by key and drop it when it is null or empty. They then
 * substitute caller-supplied pairs, run PlaceholderAPI expansion, translate '&' colour codes and
 * deliver the result. Every step goes through a small static helper: on its first call it tries to
 * link a call site through bootstrap and records the outcome in its own slot of the shared
 * CallLinkage cache, then does its work by a direct call. bootstrap, resolveHandle, lookupHandle
 * and toCallSite form that linking chain: decode a descriptor string, resolve a MethodHandle from
 * it, adapt its type and wrap it in a ConstantCallSite.
 */
package org.zallenor.donutTPA.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.config.ConfigManager;

/**
 * Instances hold only the plugin; every helper is static, so the cache slots are shared by all
 * instances.
 */
public class MessageUtil {

    /**
     * Source of the ConfigManager; both send paths fetch the manager from it again on each call
     * instead of keeping it.
     */
    private final DonutTPA plugin;

    public MessageUtil(DonutTPA plugin) {
        this.plugin = plugin;
    }

    // Decodes the hex/Base64/XOR-encoded call-site descriptor and links it to a constant call site.
    public static Object bootstrap(Object lookupObj, Object encodedObj, Object typeObj) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // Decoding runs in three stages. Each pair of hex digits becomes one character, those
        // characters are read as Base64, and the decoded bytes are XORed with a 16-byte key that
        // repeats. With an odd-length input, Math.min lets the last part be a single hex digit.
        // For example, "4142" yields the text "AB" before the Base64 step. A pair that is not hex
        // makes parseInt throw NumberFormatException.
        String encoded = (String) encodedObj;
        StringBuilder base64Chars = new StringBuilder();
        for (int i = 0; i < encoded.length(); i += 2) {
            String part = encoded.substring(i, Math.min(i + 2, encoded.length()));
            base64Chars.append((char) Integer.parseInt(part, 16));
        }
        String base64Text = base64Chars.toString();
        byte[] data = Base64.getDecoder().decode(base64Text);
        byte[] result = new byte[data.length];
        // XOR key bytes (placeholder)
        byte[] key = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        // The key index wraps with i % key.length; for a 20-byte input, byte 19 uses key[3].
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        // Layout: [0] owner class, [1] method name, [2] descriptor, [3] handle kind, [4] lookup, [5] call-site type
        final Object[] args = new Object[6];
        // Only the first four parts are copied into args, so the decoded text must split into at
        // least four parts; fewer makes arraycopy throw ArrayIndexOutOfBoundsException before any
        // lookup happens.
        final String[] split = new String(result).split("", 4);
        System.arraycopy(split, 0, args, 0, 4);
        // The lookup and the expected call-site type come straight from the caller, so
        // resolveHandle checks access against that lookup and adapts the handle to that type.
        args[4] = lookupObj;
        args[5] = typeObj;
        return toCallSite(resolveHandle(args));
    }

    /**
     * Wraps the handle in a ConstantCallSite, whose target can never be rebound; an argument that
     * is not a MethodHandle fails with ClassCastException.
     */
    public static Object toCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * Chooses the lookup form by the numeric kind: 406 selects findStatic, 19026 selects
     * findVirtual, and any other value selects findSpecial, the only branch that uses
     * specialCaller. Every argument is cast, so wrong types surface as ClassCastException. Lookup
     * failures propagate as the declared IllegalAccessException or NoSuchMethodException.
     */
    public static Object lookupHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object specialCaller) throws IllegalAccessException, NoSuchMethodException {
        String targetName = (String) name;
        MethodType types = (MethodType) type;
        int t = ((Integer) kind).intValue();
        if (t == 406) {
            return ((MethodHandles.Lookup) lookup).findStatic((Class) owner, targetName, types);
        } else if (t == 19026) {
            return ((MethodHandles.Lookup) lookup).findVirtual((Class) owner, targetName, types);
        } else {
            return ((MethodHandles.Lookup) lookup).findSpecial((Class) owner, targetName, types, (Class) specialCaller);
        }
    }

    /**
     * Replacements alternate placeholder and value. For example, ("%player%", "Steve", "%x%")
     * yields one pair, and the unpaired trailing "%x%" is ignored. PlaceholderAPI expansion runs
     * only when the sender is a Player, so console senders get just the literal substitutions
     * before colour codes are translated.
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        String message = lookupMessage(this.getConfigManager(plugin), key);

        // The null test must come first: isEmpty casts and calls String.isEmpty, which would throw
        // NullPointerException on a missing message.
        if (message == null || isEmpty(message)) return;

        Map<String, String> placeholders = new HashMap<>();
        // Stepping by two keeps pairs aligned, and the inner bound check drops an odd final
        // element. A repeated placeholder keeps the later value, because HashMap.put overwrites
        // the earlier one.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                this.putPlaceholder(placeholders, replacements[i], replacements[i + 1]);
            }
        }

        // Each placeholder is replaced wherever it occurs. HashMap iteration order is unspecified,
        // so when one value contains another placeholder, whether that text is replaced again
        // depends on that order.
        for (Iterator iterator = this.iteratorOf(this.entrySetOf(placeholders)); this.hasNext(iterator);) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) this.nextEntry(iterator);
            message = this.replaceText(message, (CharSequence) this.entryKey(entry), (CharSequence) this.entryValue(entry));
        }

        if (sender instanceof Player) {
            message = this.applyPlaceholders((Player) sender, message);
        }

        // Colour translation runs last, so '&' codes inside substituted values or PlaceholderAPI
        // output are also turned into colours.
        this.deliverMessage(sender, colorize(message));
    }

    /**
     * Reads the parts laid out by bootstrap: parts[3] must be a decimal kind, parts[0] a class
     * name for Class.forName, and parts[2] a method descriptor. The descriptor is parsed with the
     * class loader of the class named by the lookup's string form, and that same class is passed
     * as the special caller. The handle is then adapted with asType to the call-site type in
     * parts[5], which throws WrongMethodTypeException when no conversion fits.
     */
    public static Object resolveHandle(Object[] parts) throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException {
        MethodHandle mh;
        try {
            mh = (MethodHandle) lookupHandle(Integer.parseInt((String) parts[3]),
                    parts[4], Class.forName((String) parts[0]), parts[1],
                    MethodType.fromMethodDescriptorString((String)
                            parts[2], (Class.forName(parts[4].toString())).getClassLoader()),
                    Class.forName(parts[4].toString()));
            return mh.asType((MethodType) parts[5]);
        } catch (Throwable e) {
            throw e;
        }

    }

    /**
     * Same pipeline as sendMessage, aimed at the action bar. The text comes from the same
     * ConfigManager.getMessage lookup, but the steps use their own cache slots. PlaceholderAPI
     * expansion always runs here, because the target is already a Player.
     */
    public void sendActionBar(Player player, String key, String... replacements) {
        String message = lookupActionBarMessage(this.getActionBarConfigManager(plugin), key);

        if (message == null || isEmptyActionBar(message)) return;

        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                this.putActionBarPlaceholder(placeholders, replacements[i], replacements[i + 1]);
            }
        }

        for (Iterator iterator = this.actionBarIteratorOf(this.actionBarEntrySetOf(placeholders)); actionBarHasNext(iterator);) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) actionBarNextEntry(iterator);
            message = replaceActionBarText(message, (CharSequence) actionBarEntryKey(entry), (CharSequence) actionBarEntryValue(entry));
        }

        message = applyActionBarPlaceholders(player, message);

        this.deliverActionBar(player, colorizeActionBar(message));
    }

    /**
     * Slot 0. On the first call only, it tries to link a call site of shape (Object, String) to
     * String through bootstrapHandle and keeps either the linkage or its LinkageError in the slot.
     * Later calls skip this step because the slot is no longer null. When no error escapes, the
     * returned message comes from the direct getMessage call below.
     */
    private static String lookupMessage(Object config, String key) {
        CallLinkage linkage = CallLinkage.cache.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(0, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(0, null, e);
            }
        }
        try {
            return ((ConfigManager) config).getMessage(key);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 1 holds the handle for the bootstrap step that the other helpers link through. A failed
     * lookup is converted by toError into a LinkageError and stored, so resolve throws that same
     * error on this call and every later one. Callers catch it as a LinkageError and record it in
     * their own slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cache.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(1, MethodHandles.lookup().findStatic(MessageUtil.class, "", MessageUtil.typeObjectsToObject()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.store(1, null, CallLinkage.toError(e));
            } catch (LinkageError e2) {
                linkage = CallLinkage.store(1, null, e2);
            }
        }
        return (MethodHandle) linkage.resolve();
    }

    /**
     * Shape (Object, Object, Object) to Object, matching bootstrap's signature; the two map-put
     * helpers request it too.
     */
    private static MethodType typeObjectsToObject() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Shape (Object, String) to String, requested by both message lookups.
     */
    private static MethodType typeObjectStringToString() {
        return MethodType.methodType(String.class, Object.class, String.class);
    }

    /**
     * Slot 2; casts the argument to DonutTPA and returns its ConfigManager by a direct call.
     */
    private static ConfigManager getConfigManager(Object plugin) {
        CallLinkage linkage = CallLinkage.cache.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(2, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToConfig()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(2, null, e);
            }
        }
        try {
            return ((DonutTPA) plugin).getConfigManager();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Object) to ConfigManager for slots 2 and 16.
     */
    private static MethodType typeObjectToConfig() {
        return MethodType.methodType(ConfigManager.class, Object.class);
    }

    /**
     * Slot 3; the argument must be a String, so any other type fails with ClassCastException,
     * passed on unchanged by rethrow.
     */
    private static boolean isEmpty(Object s) {
        CallLinkage linkage = CallLinkage.cache.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(3, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToBoolean()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(3, null, e);
            }
        }
        try {
            return ((String) s).isEmpty();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Boolean.TYPE is primitive boolean, giving shape (Object) to boolean for the empty checks and
     * the hasNext helpers.
     */
    private static MethodType typeObjectToBoolean() {
        return MethodType.methodType(Boolean.TYPE, Object.class);
    }

    /**
     * Slot 4; returns the previous value for the key, or null if there was none, as Map.put does;
     * sendMessage ignores it.
     */
    private static Object putPlaceholder(Object placeholders, Object key, Object value) {
        CallLinkage linkage = CallLinkage.cache.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(4, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectsToObject()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(4, null, e);
            }
        }
        try {
            return ((Map) placeholders).put(key, value);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 5; the iterator walks the entry set, which is a view of the live map.
     */
    private static Iterator iteratorOf(Object s) {
        CallLinkage linkage = CallLinkage.cache.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(5, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToIterator()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(5, null, e);
            }
        }
        try {
            return ((Set) s).iterator();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Object) to Iterator for slots 5 and 19.
     */
    private static MethodType typeObjectToIterator() {
        return MethodType.methodType(Iterator.class, Object.class);
    }

    /**
     * Slot 6; entrySet is backed by the map, so no entries are copied.
     */
    private static Set entrySetOf(Object map) {
        CallLinkage linkage = CallLinkage.cache.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(6, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToSet()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(6, null, e);
            }
        }
        try {
            return ((Map) map).entrySet();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Object) to Set for slots 6 and 20.
     */
    private static MethodType typeObjectToSet() {
        return MethodType.methodType(Set.class, Object.class);
    }

    /**
     * Slot 7; serves as the loop condition for sendMessage's substitution loop.
     */
    private static boolean hasNext(Object i) {
        CallLinkage linkage = CallLinkage.cache.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(7, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToBoolean()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(7, null, e);
            }
        }
        try {
            return ((Iterator) i).hasNext();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 8; Iterator.next throws NoSuchElementException past the end, which is why the loop
     * tests hasNext first.
     */
    private static Object nextEntry(Object i) {
        CallLinkage linkage = CallLinkage.cache.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(8, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(8, null, e);
            }
        }
        try {
            return ((Iterator) i).next();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Object) to Object, shared by the next-entry, entry-key and entry-value helpers.
     */
    private static MethodType typeObjectToObject() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 9; String.replace swaps every occurrence without regular expressions, so characters
     * such as '$' or '.' in a placeholder match as written. For example, "Hi %p%, %p%" with %p%
     * set to Bob gives "Hi Bob, Bob". A null placeholder value makes replace throw
     * NullPointerException.
     */
    private static String replaceText(Object message, CharSequence target, CharSequence value) {
        CallLinkage linkage = CallLinkage.cache.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(9, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectCharSequencesToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(9, null, e);
            }
        }
        try {
            return ((String) message).replace(target, value);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Object, CharSequence, CharSequence) to String for slots 9 and 23.
     */
    private static MethodType typeObjectCharSequencesToString() {
        return MethodType.methodType(String.class, Object.class, CharSequence.class, CharSequence.class);
    }

    /**
     * Slot 10; returns the placeholder text of one map entry.
     */
    private static Object entryKey(Object e) {
        CallLinkage linkage = CallLinkage.cache.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(10, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e2) {
                linkage = CallLinkage.store(10, null, e2);
            }
        }
        try {
            return ((Map.Entry) e).getKey();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 11; returns the replacement value of one map entry.
     */
    private static Object entryValue(Object e) {
        CallLinkage linkage = CallLinkage.cache.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(11, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e2) {
                linkage = CallLinkage.store(11, null, e2);
            }
        }
        try {
            return ((Map.Entry) e).getValue();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 12; delegates to PlaceholderAPI.setPlaceholders for the given player, so that class
     * must be loadable when this runs, or the call fails with NoClassDefFoundError.
     */
    private static String applyPlaceholders(Player player, String message) {
        CallLinkage linkage = CallLinkage.cache.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(12, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typePlayerStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(12, null, e);
            }
        }
        try {
            return me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (Player, String) to String for slots 12 and 26.
     */
    private static MethodType typePlayerStringToString() {
        return MethodType.methodType(String.class, Player.class, String.class);
    }

    /**
     * Slot 13; casts to CommandSender, so players and the console alike receive the text as a chat
     * message.
     */
    private static void deliverMessage(Object sender, String message) {
        CallLinkage linkage = CallLinkage.cache.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(13, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectStringToVoid()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(13, null, e);
            }
        }
        try {
            ((CommandSender) sender).sendMessage(message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Void.TYPE is primitive void, giving shape (Object, String) to void for both delivery
     * helpers.
     */
    private static MethodType typeObjectStringToVoid() {
        return MethodType.methodType(Void.TYPE, Object.class, String.class);
    }

    /**
     * Slot 14; only an '&' followed by a valid colour or format code is translated. For example,
     * "&aHi" becomes green "Hi", while a lone "&" stays as written.
     */
    private static String colorize(String message) {
        CallLinkage linkage = CallLinkage.cache.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(14, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(14, null, e);
            }
        }
        try {
            return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Shape (String) to String for both colour helpers.
     */
    private static MethodType typeStringToString() {
        return MethodType.methodType(String.class, String.class);
    }

    /**
     * Slot 15; reads from the same getMessage source as chat messages, so one key can feed either
     * path.
     */
    private static String lookupActionBarMessage(Object config, String key) {
        CallLinkage linkage = CallLinkage.cache.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(15, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(15, null, e);
            }
        }
        try {
            return ((ConfigManager) config).getMessage(key);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 16; same direct ConfigManager fetch as slot 2, kept in its own slot for the action-bar
     * path.
     */
    private static ConfigManager getActionBarConfigManager(Object plugin) {
        CallLinkage linkage = CallLinkage.cache.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(16, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToConfig()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(16, null, e);
            }
        }
        try {
            return ((DonutTPA) plugin).getConfigManager();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 17; non-String input fails with ClassCastException, passed on unchanged.
     */
    private static boolean isEmptyActionBar(Object s) {
        CallLinkage linkage = CallLinkage.cache.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(17, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToBoolean()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(17, null, e);
            }
        }
        try {
            return ((String) s).isEmpty();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 18; a later duplicate placeholder overwrites the earlier value.
     */
    private static Object putActionBarPlaceholder(Object placeholders, Object key, Object value) {
        CallLinkage linkage = CallLinkage.cache.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(18, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectsToObject()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(18, null, e);
            }
        }
        try {
            return ((Map) placeholders).put(key, value);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 19; iterates the live entry set of the action-bar placeholder map.
     */
    private static Iterator actionBarIteratorOf(Object s) {
        CallLinkage linkage = CallLinkage.cache.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(19, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToIterator()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(19, null, e);
            }
        }
        try {
            return ((Set) s).iterator();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 20; returns a view backed by the map, not a copy.
     */
    private static Set actionBarEntrySetOf(Object map) {
        CallLinkage linkage = CallLinkage.cache.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(20, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToSet()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(20, null, e);
            }
        }
        try {
            return ((Map) map).entrySet();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 21; guards actionBarNextEntry from running past the end.
     */
    private static boolean actionBarHasNext(Object i) {
        CallLinkage linkage = CallLinkage.cache.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(21, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToBoolean()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(21, null, e);
            }
        }
        try {
            return ((Iterator) i).hasNext();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 22; yields each map entry in HashMap order, which is unspecified.
     */
    private static Object actionBarNextEntry(Object i) {
        CallLinkage linkage = CallLinkage.cache.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(22, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(22, null, e);
            }
        }
        try {
            return ((Iterator) i).next();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 23; literal replacement of every occurrence, as in slot 9.
     */
    private static String replaceActionBarText(Object message, CharSequence target, CharSequence value) {
        CallLinkage linkage = CallLinkage.cache.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(23, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectCharSequencesToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(23, null, e);
            }
        }
        try {
            return ((String) message).replace(target, value);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 24; returns the placeholder text of one entry.
     */
    private static Object actionBarEntryKey(Object e) {
        CallLinkage linkage = CallLinkage.cache.get(24);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(24, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e2) {
                linkage = CallLinkage.store(24, null, e2);
            }
        }
        try {
            return ((Map.Entry) e).getKey();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 25; returns the replacement value of one entry.
     */
    private static Object actionBarEntryValue(Object e) {
        CallLinkage linkage = CallLinkage.cache.get(25);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(25, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectToObject()), null);
            } catch (LinkageError e2) {
                linkage = CallLinkage.store(25, null, e2);
            }
        }
        try {
            return ((Map.Entry) e).getValue();
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 26; PlaceholderAPI expansion for the action-bar path, with the same class-loading
     * requirement as slot 12.
     */
    private static String applyActionBarPlaceholders(Player player, String message) {
        CallLinkage linkage = CallLinkage.cache.get(26);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(26, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typePlayerStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(26, null, e);
            }
        }
        try {
            return me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 27; the argument must be a Player, since the text is sent with Player.sendActionBar.
     */
    private static void deliverActionBar(Object player, String message) {
        CallLinkage linkage = CallLinkage.cache.get(27);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(27, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeObjectStringToVoid()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(27, null, e);
            }
        }
        try {
            ((Player) player).sendActionBar(message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Slot 28; '&' colour translation for the action-bar path, run after all substitutions.
     */
    private static String colorizeActionBar(String message) {
        CallLinkage linkage = CallLinkage.cache.get(28);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(28, CallLinkage.link(MessageUtil.bootstrapHandle(), MethodHandles.lookup(), "", MessageUtil.typeStringToString()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.store(28, null, e);
            }
        }
        try {
            return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    /**
     * Holds one linking outcome: target is the linked object and failure is the LinkageError from
     * linking; the callers here set at most one of the two. Entries are written once and never
     * cleared, so a failure is remembered for as long as the class stays loaded.
     */
    private static final class CallLinkage {
        /**
         * 29 slots, indices 0 to 28, one per helper above; an index outside that range throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallLinkage> cache = new AtomicReferenceArray<>(29);
        final Object target;
        final LinkageError failure;

        CallLinkage(Object target, LinkageError failure) {
            this.target = target;
            this.failure = failure;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads race the first entry
         * wins, and each thread gets that entry back from the re-read. A later store can never
         * replace an earlier failure.
         */
        static CallLinkage store(int key, Object target, LinkageError failure) {
            CallLinkage.cache.compareAndSet(key, null, new CallLinkage(target, failure));
            return CallLinkage.cache.get(key);
        }

        /**
         * Throws the stored error on every call, not just once, so a failed link keeps failing in
         * the same way.
         */
        Object resolve() {
            if (this.failure != null) {
                throw this.failure;
            }
            return this.target;
        }

        /**
         * Calls the bootstrap handle with args, which callers pass as lookup, name and type. The
         * result must be a CallSite whose target type equals args[2], the requested MethodType;
         * otherwise ClassCastException or WrongMethodTypeException is thrown and then wrapped.
         * Errors pass through as they are, and any other throwable becomes a BootstrapMethodError,
         * so callers that catch LinkageError see every failure except other Errors.
         */
        static Object link(MethodHandle mh, Object... args) {
            try {
                Object r = mh.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * For bootstraps that produce a constant value, the handle must take at least two
         * parameters with a Lookup first, or BootstrapMethodError is thrown. The result goes
         * through MethodHandles.identity for the class in args[2], which casts it to that type.
         * Failures are wrapped as in link.
         */
        static Object linkConstant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         * Otherwise the new error's cause is the original cause, or the exception itself when
         * there is none; a bare NoSuchMethodException becomes a NoSuchMethodError caused by that
         * exception.
         */
        static LinkageError toError(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError)re.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                error = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(re.getMessage());
            }
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        /**
         * Throws t unchanged, and T is inferred as RuntimeException at each call, so checked
         * exceptions escape without being declared. The method never returns; its return type only
         * lets callers write throw rethrow(th) so the compiler treats the catch branch as ending
         * there.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
