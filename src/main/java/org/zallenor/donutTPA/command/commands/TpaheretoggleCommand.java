/*
 * Handles the tpahere toggle command. execute casts the sender to a player, loads that player's
 * TeleportUser from the plugin's StorageManager and flips its accepting-tpahere flag. It then
 * sends confirmation messages through the ConfigManager, with config paths chosen by the new
 * state, and finally asks storage to save the user. The command name and the message paths come
 * from the static strings array, which the static initialiser allocates through linkInit1 after
 * linkInit0 has filled cipherData. The rest of the class links method handles lazily: each wrapper
 * bootstraps a CallSite once, keeps it or its LinkageError in a shared AtomicReferenceArray cell,
 * and invokes the target with an exact type.
 */
package org.zallenor.donutTPA.command.commands;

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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.command.CommandManager;
import org.zallenor.donutTPA.config.ConfigManager;
import org.zallenor.donutTPA.model.TeleportUser;
import org.zallenor.donutTPA.storage.StorageManager;

/**
 * Toggles the player's tpahere setting.
 */
public class TpaheretoggleCommand extends CommandManager.AbstractCommand {

    /**
     * initStrings allocates this array with 14 slots during class initialisation, and this command
     * reads indices 7 through 13, all inside that range. Because the field is public and
     * non-final, other code can replace the array, and every read here sees whatever array is
     * current.
     */
    public static String[] strings;

    public TpaheretoggleCommand(DonutTPA plugin) {
        // strings[7] is read each time a command object is built. That happens after the static
        // initialiser has run, so the array exists by then.
        super(plugin, strings[7], null, null, true);
    }

    /**
     * Runs the toggle on every invocation, and args is not read. Each call inverts the stored
     * flag, so two calls in a row restore the original state.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast throws ClassCastException when the sender is not a Player, for example the
        // console.
        Player player = (Player) sender;
        UUID playerUuid = getUuid(player);

        // The user record is fetched by the player's UUID. The flag change below is made on this
        // object, so saveUser at the end must receive this same instance for the change to be
        // stored.
        TeleportUser user =
                getTeleportUser(getStorage1(plugin), playerUuid);
        // Inverts the current value: a user who is accepting (true) becomes false and takes the
        // else branch, and a user who is not accepting becomes true.
        boolean newState =
                !isEnabled(user);
        setEnabled(user, newState);

        // Each branch sends two messages, one through sendMessage to the CommandSender and one
        // through sendPlayerMessage, both with an empty replacement array. Enabling uses paths
        // strings[8] and strings[9], and disabling uses strings[10] and strings[11].
        if (newState) {
            sendMessage1(getConfig1(plugin), player,
                    strings[8],
                    new String[]{});
            sendPlayerMessage1(getConfig2(plugin), player,
                    strings[9],
                    new String[]{});
        } else {
            sendMessage2(getConfig3(plugin), player, strings[10],
                    new String[]{});
            sendPlayerMessage2(getConfig4(plugin), player,
                    strings[11],
                    new String[]{});
        }

        // A third message follows in both branches, picked by the new state: strings[12] after
        // enabling, strings[13] after disabling. This overload takes no replacement parts.
        sendPlayerText(getConfig5(plugin), player,
                newState ? strings[12] : strings[13]);

        // Saving comes last so that the stored record carries the flipped flag. execute does not
        // wait on the returned future.
        saveUser(getStorage2(plugin), user);
    }

    // Helpers used by execute


    private static TeleportUser getTeleportUser(Object storage, UUID uuid) {

        // The parameter is typed Object and cast here, so passing anything other than a
        // StorageManager throws ClassCastException.
        return ((StorageManager) storage).getTeleportUser(uuid);
    }

    /**
     * Returns the player's UUID, which is the key execute uses for the storage lookup.
     */
    private static UUID getUuid(Object player) {

        return ((Player) player).getUniqueId();
    }

    /**
     * Reads the tpahere-acceptance flag that execute inverts.
     */
    private static boolean isEnabled(Object target) {

        return ((TeleportUser) target).isAcceptingTpaHere();
    }

    /**
     * Writes the flag back onto the same TeleportUser. Persisting the change is left to saveUser.
     */
    private static void setEnabled(Object target, boolean value) {
        ((TeleportUser) target).setAcceptingTpaHere(value);
    }

    /**
     * Forwards the path and replacement parts to ConfigManager.sendMessage. sendMessage2 has the
     * same body and serves the disabling branch.
     */
    private static void sendMessage1(Object config, CommandSender recipient, String path, String[] parts) {

        ((ConfigManager) config).sendMessage(recipient, path, parts);
    }

    /**
     * Forwards to ConfigManager.sendPlayerMessage. sendPlayerMessage2 has the same body and serves
     * the disabling branch.
     */
    private static void sendPlayerMessage1(Object config, Player player, String path, String[] parts) {

        ((ConfigManager) config).sendPlayerMessage(player, path, parts);
    }

    private static void sendPlayerMessage2(Object config, Player player, String path, String[] parts) {

        ((ConfigManager) config).sendPlayerMessage(player, path, parts);
    }

    /**
     * Uses the two-argument sendMessage overload, which takes no replacement parts.
     */
    private static void sendPlayerText(Object config, Player player, String path) {
        ((ConfigManager) config).sendMessage(player, path);
    }

    /**
     * Passes the storage manager's future straight back, and execute ignores it.
     */
    private static CompletableFuture saveUser(Object storage, TeleportUser user) {

        return ((StorageManager) storage).saveUser(user);
    }

    /**
     * getStorage1 and getStorage2 both return the plugin's storage manager. execute uses the first
     * for the lookup and the second for the save.
     */
    private static StorageManager getStorage1(Object plugin) {

        return ((DonutTPA) plugin).getStorageManager();
    }

    private static StorageManager getStorage2(Object plugin) {

        return ((DonutTPA) plugin).getStorageManager();
    }

    /**
     * getConfig1 through getConfig5 each fetch the plugin's config manager on every call, and each
     * one feeds one message call in execute.
     */
    private static ConfigManager getConfig1(Object plugin) {

        return ((DonutTPA) plugin).getConfigManager();
    }

    private static ConfigManager getConfig2(Object plugin) {

        return ((DonutTPA) plugin).getConfigManager();
    }

    private static void sendMessage2(Object config, CommandSender recipient, String path, String[] parts) {

        ((ConfigManager) config).sendMessage(recipient, path, parts);
    }

    private static ConfigManager getConfig3(Object plugin) {

        return ((DonutTPA) plugin).getConfigManager();
    }

    private static ConfigManager getConfig4(Object plugin) {

        return ((DonutTPA) plugin).getConfigManager();
    }

    private static ConfigManager getConfig5(Object plugin) {

        return ((DonutTPA) plugin).getConfigManager();
    }

    // <editor-fold desc="Encrypted String Infrastructure">

    public static Object resolveHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object caller) throws IllegalAccessException, NoSuchMethodException {
        // Chooses the lookup method by the integer kind: 312 resolves a static method, 16637 a
        // virtual method, and any other value a special method checked against the caller class.
        // The cast unboxes kind, so the comparison is by value. kind must be an Integer, or the
        // cast throws ClassCastException.
        return (Integer) kind == 312
                ? ((MethodHandles.Lookup) lookup).findStatic((Class) owner, (String) name, (MethodType) type)
                : (Integer) kind == 16637
                ? ((MethodHandles.Lookup) lookup).findVirtual((Class) owner, (String) name, (MethodType) type)
                : ((MethodHandles.Lookup) lookup).findSpecial((Class) owner, (String) name, (MethodType) type, (Class) caller);
    }

    public static Object toCallSite(Object handle) {
        // A ConstantCallSite keeps its target permanently, so the returned site always invokes the
        // handle it was built with.
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * Expects Base64 text whose decoded bytes hold a 16-byte salt at offsets 0 to 15 and cipher
     * text from offset 32 onward; bytes 16 to 31 are not copied. For 48 decoded bytes, the salt is
     * bytes 0 to 15 and encryptedBytes receives bytes 32 to 47.
     */
    public static String decrypt(String base64Data, String password, byte[] iv) throws UnsupportedEncodingException {
        byte[] bytes = decodeBytes(base64Decoder(), base64Data);
        byte[] salt = new byte[16];
        // Decoded data shorter than 32 bytes makes this length negative, and the allocation throws
        // NegativeArraySizeException.
        byte[] encryptedBytes = new byte[bytes.length - 32];
        // The first 16 bytes of the data are the salt, the cipher text starts at 32
        copyBytes(bytes, 0, salt, 0, 16);
        // Copies everything from offset 32 to the end. For 48 bytes that is 48 - 32 = 16 bytes.
        copyBytes2(bytes, 32, encryptedBytes, 0, bytes.length - 32);
        // Key derivation takes the password characters, the salt, 113 iterations and a requested
        // length of 256 bits. The same password and salt always derive the same key, so the salt
        // must be the one used when the data was encrypted.
        PBEKeySpec keySpec = new PBEKeySpec(toPassword(password), salt, 113, 256);
        byte[] keyBytes = encodedKey(generateSecret(keyFactory(""), keySpec));
        // The derived key bytes are rewrapped as an AES key spec for the cipher.
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = cipherInstance("");
        // The IV comes from the caller rather than from the data, so it must equal the IV used at
        // encryption time, or the output will not match the original text.
        cipherInit(cipher, Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decryptedBytes = cipherDoFinal(cipher, encryptedBytes);
        return new String(decryptedBytes, "");
    }

    /**
     * Expects a six-slot array: slot 0 holds the owner class name, 1 the member name, 2 the method
     * descriptor, 3 the lookup kind as a decimal string, 4 the Lookup, and 5 the MethodType that
     * asType adapts the handle to. decodeBootstrap fills it in this layout. A non-numeric slot 3
     * throws NumberFormatException.
     */
    public static Object buildHandle(Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        try {
            return ((MethodHandle) resolveHandle(Integer.parseInt((String) args[3]), args[4], Class.forName((String) args[0]), args[1], MethodType.fromMethodDescriptorString((String) args[2], Class.forName(args[4].toString()).getClassLoader()), Class.forName(args[4].toString()))).asType((MethodType) args[5]);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Turns encoded text into a CallSite in stages. Hex pairs become characters, the characters
     * are Base64-decoded, and each byte is XORed with a 16-byte key. The result is split into the
     * four string slots that buildHandle expects, and the handle it builds is wrapped in a
     * constant call site.
     */
    public static Object decodeBootstrap(Object lookup, Object encoded, Object callerType) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        StringBuilder sb = new StringBuilder();
        // Reads two hex digits at a time, so "41" gives 65, which is appended as 'A'. For
        // odd-length input, the min bound makes the last substring a single digit, which is parsed
        // on its own.
        for (int i = 0; i < ((String) encoded).length(); i += 2) {
            sb.append((char) Integer.parseInt(((String) encoded).substring(i, Math.min(i + 2, ((String) encoded).length())), 16));
        }
        byte[] rawBytes = Base64.getDecoder().decode(sb.toString());
        byte[] decryptedBytes = new byte[rawBytes.length];
        byte[] keyBytes = new byte[16]; // placeholder XOR key
        // Key bytes repeat every 16 positions, so data byte 17 is combined with key byte 1 (17 %
        // 16).
        for (int i = 0; i < rawBytes.length; i++) {
            byte keyByte = keyBytes[i % keyBytes.length];
            decryptedBytes[i] = (byte) (rawBytes[i] ^ keyByte);
        }
        Object[] resolverArgs = new Object[6];
        // new String without a charset decodes the bytes using the platform default charset.
        String decrypted = new String(decryptedBytes);
        // Exactly four pieces are copied into slots 0 to 3. The split must therefore produce at
        // least four pieces, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(decrypted.split("", 4), 0, resolverArgs, 0, 4);
        // Slots 4 and 5 complete buildHandle's layout with the lookup and the type the handle is
        // adapted to.
        resolverArgs[4] = lookup;
        resolverArgs[5] = callerType;
        Object handle = buildHandle(resolverArgs);
        return toCallSite(handle);
    }

    /**
     * Sixteen bytes filled by initCipherData during class initialisation, before strings is
     * allocated.
     */
    public static byte[] cipherData;

    /**
     * Runs first in the static initialiser. It records in cell 0 either a bootstrapped CallSite
     * for a no-argument void site or the LinkageError that bootstrapping raised. initCipherData
     * then runs in either case, and a stored failure is not rethrown here.
     */
    private static void linkInit0() {
        MethodHandle mh;
        // A filled cell means an earlier call already recorded the outcome, so linking is skipped
        // and that outcome is reused. Every wrapper below follows this same pattern with its own
        // cell index.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(
                        0,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType1()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(0, null, failure);
            }
        }
        try {
            // pass rethrows any throwable from initCipherData unchanged, without wrapping it.
            initCipherData();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Looks up, once, the static method on this class whose shape is siteType0 and caches it in
     * cell 1. A lookup failure is turned into a LinkageError and cached instead, so later calls
     * rethrow that same error rather than looking up again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                MethodHandle handle =
                        MethodHandles.lookup()
                                .findStatic(
                                        TpaheretoggleCommand.class,
                                        "",
                                        siteType0());
                link = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                // Reflective exceptions are mapped through Linkage.failure, so this cell only ever
                // stores a LinkageError as its failure.
                link = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                link = Linkage.keep(1, null, failure);
            }
        }

        // get throws the cached error when the lookup failed. The wrappers call this inside their
        // try blocks, catch the error as a LinkageError and store it in their own cell.
        return (MethodHandle) link.get();
    }

    /**
     * Three Object parameters returning Object, matching the lookup, name and type that
     * Linkage.bootstrap passes to the bootstrap handle.
     */
    private static MethodType siteType0() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        Object.class,
                        Object.class,
                };
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * No parameters and a void return; cells 0 and 2 are linked with this shape.
     */
    private static MethodType siteType1() {
        Class<?>[] ptypes =
                new Class<?>[]{
                };
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Runs second in the static initialiser. It records cell 2 the same way linkInit0 records cell
     * 0, then allocates strings through initStrings, so strings exists only after cipherData is
     * filled.
     */
    private static void linkInit1() {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(
                        2,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType1()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(2, null, failure);
            }
        }
        try {
            initStrings();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Uses cell 3. invokeExact requires the call's symbolic type to equal siteType2 exactly, so
     * the (Object, String) arguments and the byte[] cast must stay as written, or
     * WrongMethodTypeException is thrown.
     */
    private static byte[] decodeBytes(Object decoder, String text) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(
                        3,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType2()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(3, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (byte[])
                    mh.invokeExact(decoder, text);
        } catch (Throwable e) {
            // pass rethrows the original throwable, so checked exceptions from the target reach
            // the caller unwrapped even though this method declares none.
            throw Linkage.pass(e);
        }
    }

    /**
     * The receiver is typed Object, so any decoder object can be passed at this site.
     */
    private static MethodType siteType2() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        String.class,
                };
        return MethodType.methodType(byte[].class, ptypes);
    }

    /**
     * Uses cell 4 with no arguments. The cast to Base64.Decoder must match siteType3's return type
     * for invokeExact to succeed.
     */
    private static Base64.Decoder base64Decoder() {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(
                        4,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType3()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(4, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (Base64.Decoder)
                    mh.invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType3() {
        Class<?>[] ptypes =
                new Class<?>[]{
                };
        return MethodType.methodType(Base64.Decoder.class, ptypes);
    }

    /**
     * A five-argument void site in cell 5; decrypt uses it to copy the 16 salt bytes. The int
     * offsets and length stay primitive to match siteType4.
     */
    private static void copyBytes(Object source, int sourceOffset, Object target, int targetOffset, int length) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(
                        5,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType4()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(5, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            mh.invokeExact(source, sourceOffset, target, targetOffset, length);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType4() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        int.class,
                        Object.class,
                        int.class,
                        int.class,
                };
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Same shape as copyBytes (siteType4) but with its own cell 6, so the two sites link and fail
     * independently. decrypt uses it to copy the cipher text from offset 32.
     */
    private static void copyBytes2(Object source, int sourceOffset, Object target, int targetOffset, int length) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(
                        6,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType4()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(6, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            mh.invokeExact(source, sourceOffset, target, targetOffset, length);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Uses cell 7 and returns the char array that decrypt hands to PBEKeySpec as the password.
     */
    private static char[] toPassword(Object text) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(
                        7,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType5()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(7, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (char[])
                    mh.invokeExact(text);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType5() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                };
        return MethodType.methodType(char[].class, ptypes);
    }

    /**
     * Uses cell 8 and yields the raw key bytes of the derived SecretKey, which decrypt wraps as an
     * AES key spec.
     */
    private static byte[] encodedKey(Object secretKey) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(
                        8,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType6()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(8, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (byte[])
                    mh.invokeExact(secretKey);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType6() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                };
        return MethodType.methodType(byte[].class, ptypes);
    }

    /**
     * Uses cell 9. The spec is typed KeySpec rather than Object because siteType7 declares KeySpec
     * in that slot.
     */
    private static SecretKey generateSecret(Object factory, KeySpec keySpec) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(
                        9,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType7()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(9, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (SecretKey)
                    mh.invokeExact(factory, keySpec);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType7() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        KeySpec.class,
                };
        return MethodType.methodType(SecretKey.class, ptypes);
    }

    /**
     * Uses cell 10 with a single String argument, matching siteType8.
     */
    private static SecretKeyFactory keyFactory(String transformation) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(
                        10,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType8()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(10, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (SecretKeyFactory)
                    mh.invokeExact(transformation);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType8() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        String.class,
                };
        return MethodType.methodType(SecretKeyFactory.class, ptypes);
    }

    /**
     * Uses cell 11 with a single String argument, returning a Cipher as siteType9 requires.
     */
    private static Cipher cipherInstance(String algorithmName) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(11);
        if (link == null) {
            try {
                link = Linkage.keep(
                        11,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType9()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(11, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (Cipher)
                    mh.invokeExact(algorithmName);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType9() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        String.class,
                };
        return MethodType.methodType(Cipher.class, ptypes);
    }

    /**
     * Uses cell 12. mode is passed as a primitive int because siteType10 declares int in that
     * slot; boxing it would break invokeExact.
     */
    private static void cipherInit(Object cipher, int mode, Key key, AlgorithmParameterSpec params) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(12);
        if (link == null) {
            try {
                link = Linkage.keep(
                        12,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType10()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(12, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            mh.invokeExact(cipher, mode, key, params);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType10() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        int.class,
                        Key.class,
                        AlgorithmParameterSpec.class,
                };
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Uses cell 13 and returns the bytes produced from the cipher text.
     */
    private static byte[] cipherDoFinal(Object cipher, byte[] encryptedBytes) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(13);
        if (link == null) {
            try {
                link = Linkage.keep(
                        13,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType11()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(13, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (byte[])
                    mh.invokeExact(cipher, encryptedBytes);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType11() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        Object.class,
                        byte[].class,
                };
        return MethodType.methodType(byte[].class, ptypes);
    }

    /**
     * decryptString1 through decryptString14 all use siteType12 but occupy cells 14 to 27 in
     * order, one cell each. Each one therefore links on its own first call and caches its own
     * outcome.
     */
    private static String decryptString1(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(14);
        if (link == null) {
            try {
                link = Linkage.keep(
                        14,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(14, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType siteType12() {
        Class<?>[] ptypes =
                new Class<?>[]{
                        String.class,
                        String.class,
                        byte[].class,
                };
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decryptString2(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(15);
        if (link == null) {
            try {
                link = Linkage.keep(
                        15,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(15, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString3(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(16);
        if (link == null) {
            try {
                link = Linkage.keep(
                        16,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(16, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString4(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(17);
        if (link == null) {
            try {
                link = Linkage.keep(
                        17,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(17, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString5(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(18);
        if (link == null) {
            try {
                link = Linkage.keep(
                        18,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(18, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString6(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(19);
        if (link == null) {
            try {
                link = Linkage.keep(
                        19,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(19, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString7(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(20);
        if (link == null) {
            try {
                link = Linkage.keep(
                        20,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(20, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString8(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(21);
        if (link == null) {
            try {
                link = Linkage.keep(
                        21,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(21, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString9(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(22);
        if (link == null) {
            try {
                link = Linkage.keep(
                        22,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(22, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString10(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(23);
        if (link == null) {
            try {
                link = Linkage.keep(
                        23,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(23, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString11(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(24);
        if (link == null) {
            try {
                link = Linkage.keep(
                        24,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(24, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString12(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(25);
        if (link == null) {
            try {
                link = Linkage.keep(
                        25,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(25, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decryptString13(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(26);
        if (link == null) {
            try {
                link = Linkage.keep(
                        26,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(26, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * decryptString14 uses cell 27, the highest index used in this class, well inside the 45
     * cells.
     */
    private static String decryptString14(String base64Data, String key, byte[] iv) {
        MethodHandle mh;
        Linkage link = Linkage.cells.get(27);
        if (link == null) {
            try {
                link = Linkage.keep(
                        27,
                        Linkage.bootstrap(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                siteType12()),
                        null);
            } catch (LinkageError failure) {
                link = Linkage.keep(27, null, failure);
            }
        }
        try {
            mh = ((CallSite) link.get()).getTarget();
            return (String)
                    mh.invokeExact(base64Data, key, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Holds a linked value or the LinkageError that prevented it. The shared cells array maps each
     * site index to the single outcome recorded for it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(45);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only while the cell is still null. If two threads link the same
         * site at once, the first stored result wins, and the re-read returns it to both.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Failures are permanent: once a cell holds an error, every later get rethrows that same
         * error object.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments are (lookup, name, type) in that order. Index 2 is the expected MethodType,
         * and the returned CallSite's target must have exactly that type.
         */
        static Object bootstrap(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                // Errors, including LinkageErrors, pass through unchanged. Anything else is
                // wrapped in BootstrapMethodError, which is itself a LinkageError, so the
                // wrappers' catch blocks see every bootstrap failure.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first being a Lookup. It
         * invokes the handle and passes the result through an identity handle for the class in
         * arguments[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. An existing LinkageError cause
         * is returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable leaves as it is, including checked exceptions.
         * The RuntimeException return type only lets callers write throw pass(e); pass itself
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Replaces strings with a new 14-slot array covering indices 0 to 13.
     */
    public static void initStrings() {
        strings = new String[14];
    }

    /**
     * Fills a new 16-byte array. Each index from 0 to 15 is assigned exactly once, so the order of
     * the assignments does not change the result.
     */
    public static void initCipherData() {
        cipherData = new byte[16];
        cipherData[13] = (byte) (73);
        cipherData[2] = (byte) (32);
        cipherData[4] = (byte) (12);
        cipherData[14] = (byte) (73);
        cipherData[9] = (byte) (17);
        cipherData[12] = (byte) (-75);
        cipherData[10] = (byte) (101);
        cipherData[15] = (byte) (68);
        cipherData[8] = (byte) (-69);
        cipherData[7] = (byte) (-116);
        cipherData[11] = (byte) (83);
        cipherData[1] = (byte) (-64);
        cipherData[0] = (byte) (-84);
        cipherData[5] = (byte) (-86);
        cipherData[6] = (byte) (-41);
        cipherData[3] = (byte) (0);
    }

    // Static data is initialised through the linked call sites
    static {
        // Order matters here: linkInit0 fills cipherData before linkInit1 allocates strings, and
        // both finish before any constructor reads strings[7].
        linkInit0();
        linkInit1();
    }
}
