/*
 * Toggles a player's preference for using a GUI with /tpahere: execute flips the flag on the
 * player's TeleportUser, sends messages chosen by the new value, then asks storage to save the
 * user. Every call to plugin, storage and config objects goes through a private static wrapper
 * that, on first use, links a constant call site through bootstrap and caches the result or the
 * LinkageError in one slot of Linkage.cells. Wrappers in slots 0x0 to 0xf then make their call
 * directly, while those used by decrypt invoke the linked target. The static initializer runs
 * invokeIvInit then invokeStringsInit, so ivBytes and strings exist before any constructor reads
 * strings.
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
 * Command to toggle the /tpahere GUI for a player.
 */
public class TpahereguitoggleCommand extends CommandManager.AbstractCommand {

    /**
     * Filled by initIv during class initialization; being static, one array is shared by every
     * instance of the command.
     */
    public static byte[] ivBytes;
    /**
     * Allocated by initStrings during class initialization and indexed by the constructor and by
     * execute to pick the command name and the message keys.
     */
    public static String[] strings;

    static {
        // The order matters: invokeIvInit runs before invokeStringsInit, and both finish before
        // any constructor call, since the constructor reads strings.
        invokeIvInit();
        invokeStringsInit();
    }

    /**
     * Creates a new tpahereguitoggle command.
     *
     * @param tpa Plugin instance
     */
    public TpahereguitoggleCommand(DonutTPA tpa) {
        
        // Passes one entry of strings, two nulls and the constant comparison 65>48, which is true;
        // what each argument means is defined by AbstractCommand.
        super(tpa, strings[0x4fec ^ (int) -2065999098963537942L], null, (null), (65>48));
        
    }

    /**
     * Bootstrap method: decodes the encoded member reference and links it to a constant call site.
     */
    public static Object bootstrap(Object lookup, Object name, Object type)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // Rebuilds a text from name: the loop walks name two characters at a time, parses each
        // chunk as an integer in the radix given by the third parseInt argument and appends it as
        // a char; Math.min keeps the last chunk from running past the end of name.
        StringBuilder builder = new StringBuilder();
        for (int i = 0x75c3 ^ (int) 7364768473299318211L; i < ((String) name).length(); i += 2) {
            builder.append((char) Integer.parseInt(((String) name)
                    .substring(i, Math.min(i + ((int) 4847691082613421237L ^ 0x74b7), ((String) name).length())),
                    (int) 3797594720025203533L ^ 0x535d));
        }
        // The rebuilt text must be valid Base64, otherwise decode throws IllegalArgumentException
        // before any handle lookup happens.
        byte[] encoded = Base64.getDecoder().decode(builder.toString());
        byte[] decoded = new byte[encoded.length];
        // XOR key (placeholder)
        byte[] xorKey = new byte[(int) -866192455748265978L ^ 0x5816];
        // Each byte is XORed with the key byte at i modulo the key length, so a short key repeats
        // across longer input.
        for (int i = (int) 5645420295079605464L ^ 0x34d8; i < encoded.length; i++) {
            byte keyByte = xorKey[i % xorKey.length];
            decoded[i] = (byte) (encoded[i] ^ keyByte);
        }
        // parts holds every piece resolveHandle reads; the decoded text is split with a fixed
        // limit and arraycopy moves those pieces in, leaving slots for the lookup and the type.
        Object[] parts = new Object[0xa3 ^ (int) 3976723057023647909L];
        System.arraycopy(new String(decoded).split("", 0x6f2f ^ 0x6f2b), 0x1f3e ^ 0x1f3e, parts,
                (int) -7574749982746464096L ^ 0x30a0, 0x70f ^ (int) 9082729810874074891L);
        // The caller's Lookup and the requested call-site type get their own slots, so
        // resolveHandle can search with the lookup's access rights and adapt the handle to the
        // exact site type.
        parts[(int) -1741564725486919980L ^ 0x5ed0] = lookup;
        parts[0x527 ^ (int) -2242668043199052510L] = type;
        // A ConstantCallSite is returned, so the target found here stays fixed for the life of
        // that site.
        return newCallSite(resolveHandle(parts));
    }

    /**
     * Fills the IV used for string decryption.
     */
    public static void initIv() {
        // Allocates a fresh ivBytes and sets each slot from a constant expression cast to byte;
        // running initIv again replaces the whole array.
        ivBytes = new byte[(int) 4286775264358194989L ^ 0x5f3d];
        ivBytes[0xeb2 ^ (int) -4274433796092195149L] = (byte) (0x302d
                ^ (int) 6799481293164785789L);
        ivBytes[(int) -7739412204172058350L ^ 0x611f] = (byte) (0xffffd1b1
                ^ (int) 6232231682343185973L);
        ivBytes[0xeed ^ (int) -4386456305632538907L] = (byte) ((int) -3948004680889508929L
                ^ 0x5bbc);
        ivBytes[(int) 3617142034155969553L ^ 0x1c11] = (byte) ((int) -4166980169682105856L
                ^ 0x4a7d);
        ivBytes[(int) -1856285097259433787L ^ 0xc9] = (byte) (0x2cc8
                ^ (int) 3163845555034008742L);
        ivBytes[(int) -8181428694720430615L ^ 0x3de3] = (byte) (0xffff82aa ^ 0x7d53);
        ivBytes[0x3604 ^ (int) 8041101276957652495L] = (byte) (0xffffc841 ^ 0x37f2);
        ivBytes[0x5419 ^ (int) 8364122138042455069L] = (byte) (0x5e21 ^ 0x5e78);
        ivBytes[0x54f1 ^ (int) -5592834635357727501L] = (byte) ((int) 4427542091635100010L
                ^ 0xfffff6f4);
        ivBytes[(int) -4592963512954769044L ^ 0x316a] = (byte) (0xffffb1e3 ^ 0x4e40);
        ivBytes[0xef6 ^ 0xef3] = (byte) (0x4392 ^ 0x43ff);
        ivBytes[0xd71 ^ (int) -2808375039206879882L] = (byte) ((int) 8902785112261815057L
                ^ 0x6b5a);
        ivBytes[(int) -6771110092122066291L ^ 0x7283] = (byte) (0xffff9542
                ^ (int) 5276412145414728348L);
        ivBytes[0x5187 ^ (int) -2430485571483709048L] = (byte) (0x7fc2 ^ 0x7fc8);
        ivBytes[0x7c3b ^ (int) 4024031997235067960L] = (byte) (0x4cd9 ^ 0x4c95);
        ivBytes[(int) 8458134406601659806L ^ 0x5597] = (byte) ((int) -1759309348510614427L
                ^ 0x3c39);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The sender must be a Player; a console or any other non-player sender makes this cast
        // throw ClassCastException.
        Player player = (Player) sender;
        // Fetches the TeleportUser for the player's UUID from the plugin's StorageManager, each
        // step going through its own linked wrapper.
        TeleportUser user = getUser(getStorageManager(plugin), getUniqueId(player));

        // 33<25 is false and 34>15 is true, so enabled is the inverse of the current flag: a user
        // whose flag is true gets false, and one whose flag is false gets true.
        boolean enabled = (isToggled(user) ? (33<25) : (34>15));
        
        // The new value is written to the in-memory user before any message goes out, so the
        // messages describe the state that is then saved.
        setToggled(user, enabled);
        
        // Picks one of two strings entries by the new value; an empty replacements array is passed
        // because no placeholders are filled.
        sendMessage(getConfigManager(plugin), player,
                enabled ? strings[0x5c2a ^ (int) -5729798565446788051L]
                : strings[0x24c ^ (int) 992883352346296900L],
                new String[]{});
        // Same choice by enabled, but through sendPlayerMessage on a ConfigManager fetched via a
        // separate wrapper slot.
        sendPlayerMessage(getConfigManagerAlt(plugin), player,
                enabled ? strings[(int) 97207462234426499L ^ 0xc8a]
                : strings[0x22c8 ^ (int) -2107382805372591422L],
                new String[]{});
        // This last message uses a fixed entry and does not depend on enabled.
        sendMessageNoArgs(getConfigManagerSecond(plugin), player, strings[0x175c ^ (int) -7501183777150855337L]);
        
        // Persist the updated user
        saveUser(getStorageManagerAlt(plugin), user);
        
    }

    public static Object resolveHandle(Object[] parts) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException {
        // Reads kind, lookup, owner class name, member name, method descriptor and special-caller
        // class from parts and asks findHandle for the handle; the descriptor is parsed with the
        // class loader of a named class so its parameter and return types resolve there. asType
        // then adapts the handle to the call-site type stored by bootstrap, throwing
        // WrongMethodTypeException when no conversion exists.
        try {
            return ((MethodHandle) findHandle(Integer.parseInt((String) parts[0x300 ^ 0x303]),
                    parts[0x3caa ^ 0x3cae], Class.forName((String) parts[0x699f ^ 0x699f]),
                    parts[(int) 4466236263753611756L ^ 0x79ed],
                    MethodType.fromMethodDescriptorString((String) parts[(int) -7355188067709204633L ^ 0x4765],
                    Class.forName(parts[0xbaf ^ 0xbab].toString()).getClassLoader()),
                    Class.forName(parts[0x545b ^ 0x545f].toString())))
                    .asType((MethodType) parts[0x5d10 ^ (int) -3933048299094778603L]);
        } catch (Throwable e) {
            // Rethrowing the caught Throwable compiles because the try block can only throw the
            // declared checked exceptions or unchecked ones.
            throw e;
        }
    }

    public static Object newCallSite(Object target) {
        // Throws ClassCastException if target is not a MethodHandle; otherwise the site's target
        // can never be replaced.
        return new ConstantCallSite((MethodHandle) target);
    }

    /**
     * Decrypts the string table.
     */
    public static void initStrings() {
        // Allocates the shared table read by the constructor and execute; its length comes from a
        // constant expression.
        strings = new String[(int) -9155096629672398835L ^ 0x3001];
    }

    /**
     * Decrypts a cipher string with the given password and IV.
     *
     * @param data the Base64 encoded salt and cipher text
     * @param password the password
     * @param iv the IV
     * @return the decrypted string
     */
    public static String decrypt(String data, String password, byte[] iv)
            throws UnsupportedEncodingException {
        // Base64-decodes data through linked wrappers, so every step of decrypt depends on
        // bootstrap having linked its slot.
        final byte[] bs = decodeBase64(base64Decoder(), data);
        final byte[] salt = new byte[(int) 2422270703500791334L ^ 0xe36];
        // The cipher-text length is bs.length minus a fixed count; a decoded input shorter than
        // that count gives a negative size and a NegativeArraySizeException.
        final byte[] cipherText = new byte[bs.length - (0xd30 ^ (int) -6028462022750892784L)];
        // copyArray and copyBytes go through sites shaped (source, position, destination,
        // position, length) by siteType15; the first fills salt, the second fills cipherText from
        // the remaining bytes.
        copyArray(bs, 0x19b8 ^ (int) -7196387793742849608L, salt, 0x7864 ^ 0x7864, (int) 6969324885826882163L ^ 0x4a63);
        copyBytes(bs, (int) -6421673988165990182L ^ 0x8fa, cipherText, 0x9e6 ^ 0x9e6,
                bs.length - (0x5af5 ^ (int) 3560322704911391445L));
        
        // PBEKeySpec takes the password's chars, the salt, an iteration count and a key length in
        // bits; the derived secret's encoded bytes become an AES SecretKeySpec below.
        final PBEKeySpec spec = new PBEKeySpec(toCharArray(password), salt, 0x7bb4 ^ 0x7b2f, (int) 936765249527224057L ^ 0x17f9);
        final byte[] encodedKey = getEncoded(generateSecret(secretKeyFactory(""), spec));
        
        final SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
        final Cipher cipher = getCipher("");
        // The cipher is initialised with a mode constant, the derived key and iv wrapped in an
        // IvParameterSpec; the same iv must have been used to produce the cipher text.
        initCipher(cipher, (int) 8878009361486595098L ^ 0x4418, key, new IvParameterSpec(iv));
        
        // doFinal processes the whole cipher text in one call; its checked exceptions reach the
        // caller unchecked through Linkage.pass.
        final byte[] bytes = doFinal(cipher, cipherText);
        
        // An unknown charset name here throws UnsupportedEncodingException, the one checked
        // exception decrypt declares.
        return new String(bytes, "");
        
    }

    public static Object findHandle(Object kind, Object lookup, Object owner, Object name, Object type,
            Object specialCaller) throws IllegalAccessException, NoSuchMethodException {
        // kind is unboxed and compared with two codes: the first selects findStatic, the second
        // findVirtual, and any other value findSpecial with specialCaller as the calling class.
        return ((Integer) kind).intValue() == ((int) 7723166447425303445L ^ 0x30a8)
                ? ((MethodHandles.Lookup) lookup).findStatic((Class<?>) owner, (String) name, (MethodType) type)
                : ((Integer) kind).intValue() == (0x4aa3 ^ 0x6425)
                ? ((MethodHandles.Lookup) lookup).findVirtual((Class<?>) owner, (String) name, (MethodType) type)
                : ((MethodHandles.Lookup) lookup).findSpecial((Class<?>) owner, (String) name, (MethodType) type,
                (Class<?>) specialCaller);
    }

    private static void invokeIvInit() {
        // Slot 0x0 caches the link result; only a caller that finds it null links, and store's
        // compare-and-set makes concurrent callers end up sharing one Linkage.
        Linkage linked = Linkage.cells.get(0x0);
        if (linked == null) {
            try {
                linked = Linkage.store(0x0, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError ex) {
                // A failed link is cached too, so later reads of this slot through get() rethrow
                // the same LinkageError instead of retrying.
                linked = Linkage.store(0x0, null, ex);
            }
        }
        try {
            // initIv is called directly rather than through the linked site; any throwable it
            // raises is rethrown unchanged by pass.
            initIv();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 0x1 caches the handle to a static method of this class found with the type from
        // siteType0; every other wrapper calls this before linking its own slot.
        Linkage linked = Linkage.cells.get(0x1);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1, MethodHandles.lookup().findStatic(
                    TpahereguitoggleCommand.class, "", siteType0()), null);
            } catch (final ReflectiveOperationException exp) {
                // Reflective lookup failures are turned by failure into the matching LinkageError
                // subtype before being cached.
                linked = Linkage.store(0x1, null, Linkage.failure(exp));
            } catch (final LinkageError err) {
                linked = Linkage.store(0x1, null, err);
            }
        }
        // get() throws the cached LinkageError when the lookup failed; callers catch it as
        // LinkageError and store it in their own slot.
        return (MethodHandle) linked.get();
    }

    private static MethodType siteType0() {
        // Describes (Object, Object, Object) returning Object, matching bootstrap's lookup, name
        // and type parameters and its Object result.
        Class<?> types[] = new Class<?>[3];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = Object.class;
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType siteType1() {
        // Describes a method with no parameters returning void, the shape of initIv and
        // initStrings.
        Class<?> types[] = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, types);
    }

    private static void invokeStringsInit() {
        // Same pattern as invokeIvInit on slot 0x2, ending in a direct call to initStrings.
        Linkage linked = Linkage.cells.get(0x2);
        if (linked == null) {
            try {
                linked = Linkage.store(0x2, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x2, null, ex);
            }
        }
        try {
            initStrings();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static TeleportUser getUser(Object storage, UUID uuid) {
        // Slot 0x3 is linked with siteType2, (Object, UUID) returning TeleportUser; the cached
        // site is not read here, and the lookup runs directly on the cast StorageManager.
        Linkage linked = Linkage.cells.get(0x3);
        if (linked == null) {
            try {
                linked = Linkage.store(0x3, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType2()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x3, null, ex);
            }
        }
        try {
            // The cast throws ClassCastException if storage is not a StorageManager; any
            // throwable, checked or not, leaves through pass.
            return ((StorageManager) storage).getTeleportUser(uuid);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType2() {
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = UUID.class;
        return MethodType.methodType(TeleportUser.class, types);
    }

    private static StorageManager getStorageManager(Object owner) {
        // Slot 0x4 pairs with slot 0xf in getStorageManagerAlt: both use siteType3 and make the
        // same call, but each caches its own link.
        Linkage linked = Linkage.cells.get(0x4);
        if (linked == null) {
            try {
                linked = Linkage.store(0x4, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType3()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x4, null, ex);
            }
        }
        try {
            return ((DonutTPA) owner).getStorageManager();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType3() {
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(StorageManager.class, types);
    }

    private static UUID getUniqueId(Object entity) {
        // Slot 0x5, typed (Object) returning UUID; the player's id is the key for the user lookup
        // in execute.
        Linkage linked = Linkage.cells.get(0x5);
        if (linked == null) {
            try {
                linked = Linkage.store(0x5, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType4()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x5, null, ex);
            }
        }
        try {
            return ((Player) entity).getUniqueId();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType4() {
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(UUID.class, types);
    }

    private static boolean isToggled(Object user) {
        // Slot 0x6; reads the user's tpahere GUI flag, which execute inverts.
        Linkage linked = Linkage.cells.get(0x6);
        if (linked == null) {
            try {
                linked = Linkage.store(0x6, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType5()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x6, null, ex);
            }
        }
        try {
            return ((TeleportUser) user).isTpahereUseGui();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType5() {
        // Boolean.TYPE is the primitive boolean class, so this site returns boolean rather than a
        // boxed Boolean.
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(Boolean.TYPE, types);
    }

    private static void setToggled(Object user, boolean value) {
        // Slot 0x7 with siteType6, (Object, boolean) returning void; changes only the in-memory
        // user until saveUser runs.
        Linkage linked = Linkage.cells.get(0x7);
        if (linked == null) {
            try {
                linked = Linkage.store(0x7, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType6()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x7, null, ex);
            }
        }
        try {
            ((TeleportUser) user).setTpahereUseGui(value);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType6() {
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static void sendMessage(Object config, CommandSender target, String key, String[] replacements) {
        // Slot 0x8; forwards sender, key and replacements to the ConfigManager overload that takes
        // a replacements array.
        Linkage linked = Linkage.cells.get(0x8);
        if (linked == null) {
            try {
                linked = Linkage.store(0x8, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType7()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x8, null, ex);
            }
        }
        try {
            ((ConfigManager) config).sendMessage(target, key, replacements);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType7() {
        // The second parameter is CommandSender here, while siteType9 uses Player, so the two
        // message sites have different types.
        Class<?> types[] = new Class<?>[4];
        types[0] = Object.class;
        types[1] = CommandSender.class;
        types[2] = String.class;
        types[3] = String[].class;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static ConfigManager getConfigManager(Object owner) {
        // Slots 0x9, 0xb and 0xd all fetch the plugin's ConfigManager with siteType8; they differ
        // only in which slot caches the link.
        Linkage linked = Linkage.cells.get(0x9);
        if (linked == null) {
            try {
                linked = Linkage.store(0x9, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType8()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x9, null, ex);
            }
        }
        try {
            return ((DonutTPA) owner).getConfigManager();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType8() {
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(ConfigManager.class, types);
    }

    private static void sendPlayerMessage(Object config, Player target, String key, String[] replacements) {
        // Slot 0xa, typed by siteType9 with a Player target.
        Linkage linked = Linkage.cells.get(0xa);
        if (linked == null) {
            try {
                linked = Linkage.store(0xa, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType9()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xa, null, ex);
            }
        }
        try {
            ((ConfigManager) config).sendPlayerMessage(target, key, replacements);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType9() {
        Class<?> types[] = new Class<?>[4];
        types[0] = Object.class;
        types[1] = Player.class;
        types[2] = String.class;
        types[3] = String[].class;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static ConfigManager getConfigManagerAlt(Object owner) {
        // Slot 0xb; same call and site type as getConfigManager.
        Linkage linked = Linkage.cells.get(0xb);
        if (linked == null) {
            try {
                linked = Linkage.store(0xb, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType8()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xb, null, ex);
            }
        }
        try {
            return ((DonutTPA) owner).getConfigManager();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static void sendMessageNoArgs(Object config, Player target, String key) {
        // Slot 0xc; uses the two-argument sendMessage overload, so no replacements array is
        // passed.
        Linkage linked = Linkage.cells.get(0xc);
        if (linked == null) {
            try {
                linked = Linkage.store(0xc, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType10()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xc, null, ex);
            }
        }
        try {
            ((ConfigManager) config).sendMessage(target, key);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType10() {
        // Describes (Object, Player, String) returning void for the overload without replacements.
        Class<?> types[] = new Class<?>[3];
        types[0] = Object.class;
        types[1] = Player.class;
        types[2] = String.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static ConfigManager getConfigManagerSecond(Object owner) {
        // Slot 0xd; same call and site type as getConfigManager.
        Linkage linked = Linkage.cells.get(0xd);
        if (linked == null) {
            try {
                linked = Linkage.store(0xd, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType8()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xd, null, ex);
            }
        }
        try {
            return ((DonutTPA) owner).getConfigManager();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static CompletableFuture saveUser(Object storage, TeleportUser user) {
        // Slot 0xe; returns the CompletableFuture from StorageManager.saveUser, which execute does
        // not wait on, so the command may finish before the save completes.
        Linkage linked = Linkage.cells.get(0xe);
        if (linked == null) {
            try {
                linked = Linkage.store(0xe, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType11()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xe, null, ex);
            }
        }
        try {
            return ((StorageManager) storage).saveUser(user);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType11() {
        // The second parameter is TeleportUser itself, not Object, matching the typed user execute
        // passes.
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = TeleportUser.class;
        return MethodType.methodType(CompletableFuture.class, types);
    }

    private static StorageManager getStorageManagerAlt(Object owner) {
        // Slot 0xf; same call as getStorageManager, used by execute when saving.
        Linkage linked = Linkage.cells.get(0xf);
        if (linked == null) {
            try {
                linked = Linkage.store(0xf, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType3()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0xf, null, ex);
            }
        }
        try {
            return ((DonutTPA) owner).getStorageManager();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString0(String data, String password, byte[] iv) {
        // Slot 0x10 and the eleven slots after it, up to 0x1b, each link a site typed by
        // siteType12 and, unlike the wrappers above, call through the linked target, so a cached
        // LinkageError is rethrown by get() on every call.
        Linkage linked = Linkage.cells.get(0x10);
        if (linked == null) {
            try {
                linked = Linkage.store(0x10, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x10, null, ex);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly, (String, String,
            // byte[]) returning String, which the typed parameters and the cast to String provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType12() {
        // Same shape as decrypt's parameters and result.
        Class<?> types[] = new Class<?>[3];
        types[0] = String.class;
        types[1] = String.class;
        types[2] = byte[].class;
        return MethodType.methodType(String.class, types);
    }

    private static String decryptString1(String data, String password, byte[] iv) {
        // Slot 0x11, same shape and behaviour as decryptString0.
        Linkage linked = Linkage.cells.get(0x11);
        if (linked == null) {
            try {
                linked = Linkage.store(0x11, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString2(String data, String password, byte[] iv) {
        // Slot 0x12, same shape and behaviour as decryptString0.
        Linkage linked = Linkage.cells.get(0x12);
        if (linked == null) {
            try {
                linked = Linkage.store(0x12, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x12, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString3(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x13);
        if (linked == null) {
            try {
                linked = Linkage.store(0x13, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x13, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString4(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x14);
        if (linked == null) {
            try {
                linked = Linkage.store(0x14, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x14, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString5(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x15);
        if (linked == null) {
            try {
                linked = Linkage.store(0x15, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x15, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString6(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x16);
        if (linked == null) {
            try {
                linked = Linkage.store(0x16, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x16, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString7(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x17);
        if (linked == null) {
            try {
                linked = Linkage.store(0x17, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x17, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString8(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x18);
        if (linked == null) {
            try {
                linked = Linkage.store(0x18, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x18, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString9(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x19);
        if (linked == null) {
            try {
                linked = Linkage.store(0x19, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x19, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString10(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x1a);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1a, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1a, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptString11(String data, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(0x1b);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1b, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1b, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static byte[] decodeBase64(Object decoder, String data) {
        // Slot 0x1c; passes the decoder and the text to the linked target and returns its byte[]
        // result.
        Linkage linked = Linkage.cells.get(0x1c);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1c, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType13()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1c, null, ex);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(decoder, data);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType13() {
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = String.class;
        return MethodType.methodType(byte[].class, types);
    }

    private static Base64.Decoder base64Decoder() {
        // Slot 0x1d; the site takes no arguments and returns a Base64.Decoder.
        Linkage linked = Linkage.cells.get(0x1d);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1d, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType14()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1d, null, ex);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType14() {
        Class<?> types[] = new Class<?>[0];
        return MethodType.methodType(Base64.Decoder.class, types);
    }

    private static void copyArray(Object source, int sourcePos, Object dest, int destPos, int length) {
        // Slot 0x1e; copyBytes uses slot 0x1f with the same siteType15 shape.
        Linkage linked = Linkage.cells.get(0x1e);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1e, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType15()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1e, null, ex);
            }
        }
        // The site returns void, so invokeExact is used as a statement with no cast, matching
        // siteType15's void return.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType15() {
        // Two primitive int positions and an int length between Object source and destination, so
        // int arguments pass without boxing.
        Class<?> types[] = new Class<?>[5];
        types[0] = Object.class;
        types[1] = Integer.TYPE;
        types[2] = Object.class;
        types[3] = Integer.TYPE;
        types[4] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static void copyBytes(Object source, int sourcePos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(0x1f);
        if (linked == null) {
            try {
                linked = Linkage.store(0x1f, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType15()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x1f, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, dest, destPos, length);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static char[] toCharArray(Object text) {
        // Slot 0x20, (Object) returning char[]; decrypt passes the password through it to build
        // the PBEKeySpec.
        Linkage linked = Linkage.cells.get(0x20);
        if (linked == null) {
            try {
                linked = Linkage.store(0x20, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType16()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x20, null, ex);
            }
        }
        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType16() {
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(char[].class, types);
    }

    private static byte[] getEncoded(Object key) {
        // Slot 0x21; returns the raw bytes of the derived secret key.
        Linkage linked = Linkage.cells.get(0x21);
        if (linked == null) {
            try {
                linked = Linkage.store(0x21, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType17()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x21, null, ex);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType17() {
        Class<?> types[] = new Class<?>[1];
        types[0] = Object.class;
        return MethodType.methodType(byte[].class, types);
    }

    private static SecretKey generateSecret(Object factory, KeySpec spec) {
        // Slot 0x22; spec is statically typed KeySpec, matching siteType18, so a PBEKeySpec
        // argument needs no conversion.
        Linkage linked = Linkage.cells.get(0x22);
        if (linked == null) {
            try {
                linked = Linkage.store(0x22, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType18()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x22, null, ex);
            }
        }
        try {
            return (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType18() {
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = KeySpec.class;
        return MethodType.methodType(SecretKey.class, types);
    }

    private static SecretKeyFactory secretKeyFactory(String algorithm) {
        // Slot 0x23, typed String to SecretKeyFactory.
        Linkage linked = Linkage.cells.get(0x23);
        if (linked == null) {
            try {
                linked = Linkage.store(0x23, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType19()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x23, null, ex);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType19() {
        Class<?> types[] = new Class<?>[1];
        types[0] = String.class;
        return MethodType.methodType(SecretKeyFactory.class, types);
    }

    private static Cipher getCipher(String transformation) {
        // Slot 0x24, typed String to Cipher.
        Linkage linked = Linkage.cells.get(0x24);
        if (linked == null) {
            try {
                linked = Linkage.store(0x24, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType20()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x24, null, ex);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType20() {
        Class<?> types[] = new Class<?>[1];
        types[0] = String.class;
        return MethodType.methodType(Cipher.class, types);
    }

    private static void initCipher(Object cipher, int mode, Key key, AlgorithmParameterSpec params) {
        // Slot 0x25; mode stays a primitive int to match Integer.TYPE in siteType21.
        Linkage linked = Linkage.cells.get(0x25);
        if (linked == null) {
            try {
                linked = Linkage.store(0x25, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType21()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x25, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key, params);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType21() {
        Class<?> types[] = new Class<?>[4];
        types[0] = Object.class;
        types[1] = Integer.TYPE;
        types[2] = Key.class;
        types[3] = AlgorithmParameterSpec.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    private static byte[] doFinal(Object cipher, byte[] input) {
        // Slot 0x26 is the highest index used, so the 39-slot cells array covers indices 0 through
        // 38.
        Linkage linked = Linkage.cells.get(0x26);
        if (linked == null) {
            try {
                linked = Linkage.store(0x26, Linkage.linkSite(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType22()), null);
            } catch (LinkageError ex) {
                linked = Linkage.store(0x26, null, ex);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType22() {
        Class<?> types[] = new Class<?>[2];
        types[0] = Object.class;
        types[1] = byte[].class;
        return MethodType.methodType(byte[].class, types);
    }

    /**
     * Linkage class for MethodHandle processing.
     */
    private static final class Linkage {
        /**
         * One slot per wrapper, from 0x0 to 0x26; a slot starts null and is written at most once,
         * by store.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(39);
        /**
         * Holds the linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;
        /**
         * Non-null only for a failed link; get() checks it before returning value.
         */
        final LinkageError error;
              
        Linkage(Object o, LinkageError le) {
            this.value = o;
            this.error = le;
        }
        
        static Linkage store(int idx, Object o, LinkageError le) {
            // compareAndSet writes only into an empty slot, so when two threads link the same slot
            // the first result wins; reading the slot back returns the winner to both.
            cells.compareAndSet(idx, null, new Linkage(o, le));
            return cells.get(idx);
        }
        
        Object get() {
            if (null != error) {
                // The same cached error object is thrown on every call.
                throw error;
            }
            return value;
        }
        
        static Object linkSite(MethodHandle bootstrap, Object... bsmData) {
            try {
                // bsmData is spread as the bootstrap's arguments, in the lookup, name, type order
                // the wrappers pass.
                final Object cs = bootstrap.invokeWithArguments(bsmData);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                
                final CallSite cSite = (CallSite) cs;
                // bsmData[2] is the requested MethodType; a site whose target has any other type
                // is rejected.
                if (!cSite.getTarget().type().equals(bsmData[2])) {
                    throw new WrongMethodTypeException();
                }
                
                return cs;
            } catch (Error bserror) {
                // Errors, including LinkageErrors from the bootstrap, pass through unchanged; any
                // other throwable is wrapped in BootstrapMethodError, itself a LinkageError, so
                // the callers' catch blocks cache it.
                throw bserror;
            } catch (Throwable bsthrowable) {
                throw new BootstrapMethodError(bsthrowable);
            }
        }
        
        static Object linkConstant(MethodHandle bootstrap, Object... bsmData) {
            try {
                // Requires a bootstrap with at least two parameters, the first being
                // MethodHandles.Lookup; otherwise it fails before invoking anything.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                
                // bsmData[2] is read as a Class here, not as a MethodType as in linkSite.
                final Class<?> type = (Class<?>) bsmData[2];
                final MethodHandle identity = MethodHandles.identity(type);
                final Object constVal = bootstrap.invokeWithArguments(bsmData);
                // Passing the value through an identity handle of that class casts it to the
                // class, unboxing for a primitive class, before it is returned as an Object.
                return identity.invoke(constVal);
            } catch (Error bserror) {
                throw bserror;
            } catch (Throwable bsthrowable) {
                throw new BootstrapMethodError(bsthrowable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException exp) {
            // A LinkageError cause is returned as is, keeping the first error.
            if (exp.getCause() instanceof LinkageError) {
                return (LinkageError) exp.getCause();
            }
            
            // IncompatibleClassChangeError is the fallback; the three checks below are not chained
            // with else, but the three exception classes are separate, so at most one replaces it.
            LinkageError err = new IncompatibleClassChangeError(exp.getMessage());
            if (exp instanceof IllegalAccessException) {
                err = new IllegalAccessError(exp.getMessage());
            } if (exp instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(exp.getMessage());
            } if (exp instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(exp.getMessage());
            }
            
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            err.initCause(null == exp.getCause() ? exp : exp.getCause());
            return err;
        }
  
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
            // T is erased, so the cast does no runtime check and t is thrown as is; callers write
            // throw pass(t) so the compiler sees the path end, though pass never returns.
            throw ((T)t);
        }
    }
}
