/*
 * Converts Bukkit Location values to and from Gson JSON objects that hold a world name, x, y, z,
 * yaw and pitch, and also provides a password-based string decryptor and the machinery that links
 * invocation points lazily. Gson calls the raw serialize and deserialize methods, which route
 * through invokeSerialize and invokeDeserialize to the typed serialize and deserializeLocation.
 * Those two read and write each field through one small static wrapper per call. Each wrapper
 * first fills its own slot in Linkage.cells with a call site built from bootstrapHandle's handle,
 * then either invokes that site's target exactly or calls the library method directly. The static
 * initializer must fill the data table and then the strings table before any serialization,
 * because property names are read from strings by index.
 */
package org.zallenor.donutTPA.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Type;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Registered with Gson as both serializer and deserializer through the raw interfaces, so the
 * Object-typed entry points below cast their arguments themselves; instances hold no fields, and
 * all shared state is static.
 */
public class LocationSerializer implements JsonDeserializer, JsonSerializer {

    /**
     * Raw JsonSerializer entry point: the cast to Location makes any other value fail with
     * ClassCastException before serialization starts, and invokeSerialize then links cell 42 and
     * calls the typed overload below.
     */
    public JsonElement serialize(Object o, Type type, JsonSerializationContext context) {
        return invokeSerialize(this, (Location) o, type, context);
    }

    /**
     * Builds a fresh JsonObject with six properties in a fixed order: the world name as a string,
     * x, y and z as boxed doubles, then yaw and pitch as boxed floats. Each property name is read
     * from the strings table, so that table must be populated first; each value passes through a
     * getter wrapper and then a boxing wrapper before addProperty.
     */
    public JsonElement serialize(Location location, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // The world name comes from getWorld followed by getName; a Location whose world is null
        // makes getName throw NullPointerException, which Linkage.pass rethrows unchanged.
        addStringProperty(jsonObject, strings[0x252e ^ (int) 7460799303473177888L],
                getName(getWorld(location)));
        // x is read as a primitive double and boxed into a Double so it can use the Number
        // overload of addProperty; y and z below take the same path.
        addX(jsonObject, strings[0x19a7 ^ 0x19a8], boxX(getX(location)));
        addY(jsonObject, strings[0x2e01 ^ 0x2e11], boxY(getY(location)));
        addZ(jsonObject, strings[(int) -3734806034779186415L ^ 0x5b00],
                boxZ(getZ(location)));
        // Yaw and pitch are floats on Location, so they are boxed as Float rather than Double and
        // written through the same Number overload.
        addYaw(jsonObject, strings[0x4623 ^ (int) 2375383430293636657L],
                boxYaw(getYaw(location)));
        addPitch(jsonObject, strings[0x55ff ^ 0x55ec], boxPitch(getPitch(location)));
        // Nothing caches the object, so each call returns a new tree that the caller owns.
        return jsonObject;
    }

    /**
     * Inverse of serialize: the element must be a JSON object, its world member must name a world
     * the server knows, x, y and z are required, and yaw and pitch are optional. Member names are
     * read from the strings table, as in serialize, so both methods have to use the same entries
     * for a round trip to work.
     */
    public Location deserializeLocation(JsonElement element, Type type, JsonDeserializationContext context) {
        // getAsJsonObject throws IllegalStateException when the element is an array, a primitive
        // or JSON null, so non-object input fails here before any member is read.
        JsonObject jsonObject = getAsJsonObject(element);
        // A missing world member makes get return null, and getAsString on that null throws
        // NullPointerException rather than JsonParseException.
        String worldName = getAsString(getWorldElement(jsonObject, strings[(int) 3852069134565137797L ^ 0x5d91]));
        // Bukkit.getWorld returns null for a name that matches no loaded world, and the check
        // below turns that case into a parse error.
        World world = getWorldByName(worldName);
        if (world == null) {
            // Unknown worlds abort with JsonParseException carrying the name, so Gson callers see
            // a parse failure instead of a Location with a null world.
            throw new JsonParseException("" + worldName);
        }
        // x, y and z have no default: an absent member reaches getAsDouble as null and throws
        // NullPointerException, and a non-numeric value throws from Gson's own conversion.
        double x = asDoubleX(getXElement(jsonObject, strings[(int) -46833921123410981L ^ 0x1bce]));
        double y = asDoubleY(getYElement(jsonObject,
                strings[0x3a43 ^ (int) 5806990354800458325L]));
        double z = asDoubleZ(getZElement(jsonObject,
                strings[0x3b47 ^ (int) 3845709301612034896L]));
        // Yaw is read only when the member exists; otherwise it defaults to 0.0F. For example, an
        // object with world, x, y and z but no yaw member yields a Location with yaw 0.
        float yaw = hasYaw(jsonObject, strings[(int) -1995048996602636605L ^ 0x16db])
                ? asFloatYaw(getYawElement(jsonObject, strings[0x6542 ^ (int) -1462217136272284325L]))
                : 0.0F;
        // Pitch follows the same rule as yaw. A member present with a JSON null value still passes
        // has, and getAsFloat on JsonNull then throws instead of falling back to the default.
        float pitch = hasPitch(jsonObject, strings[0xfca ^ 0xfd0])
                ? asFloatPitch(getPitchElement(jsonObject, strings[0x7590 ^ (int) 564534830713304459L]))
                : 0.0F;
        // The world object resolved above is bound into the new Location; the JSON holds only its
        // name, so a round trip depends on that world still being loaded under the same name.
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Raw JsonDeserializer entry point: the declared result is Object, and the work is done by
     * deserializeLocation via invokeDeserialize, which links cell 77 first. The type and context
     * arguments are passed along, but deserializeLocation does not read them.
     */
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        return invokeDeserialize(this, element, type, context);
    }

    /**
     * Byte table shared by the whole class; initData allocates and fills it during static
     * initialization, before strings is built.
     */
    public static byte[] data;
    /**
     * String table indexed by serialize and deserializeLocation for property names; initStrings
     * allocates it. An index at or past its length throws ArrayIndexOutOfBoundsException when a
     * Location is converted.
     */
    public static String[] strings;

    static {
        // Order matters: staticInit0 links cell 0 and fills data, then staticInit1 links cell 2
        // and builds strings. A non-Error exception from either is wrapped by the JVM in
        // ExceptionInInitializerError, and later uses of the class then fail with
        // NoClassDefFoundError.
        staticInit0();
        staticInit1();
    }

    /**
     * Replaces strings with a newly allocated array; each String[] local taken afterwards is
     * another reference to that same array, not a copy.
     */
    public static void initStrings() {
        // The length is fixed at this point, so every index the serializer methods use has to stay
        // below it.
        strings = new String[(int) -2571794762935818731L ^ 0x2609];
        String[] table = strings;
        int junk0 = 0x56b4a9d6 ^ 0x41ec;
        "".length();
        int junk1 = (int) 6032519057448644960L ^ 0x3168;
        "".length();
        int junk2 = (int) 6654555481551425527L ^ 0x4ff4;
        "".length();
        int junk3 = 0x20c1 ^ 0x20c1;
        String[] table1 = strings;
        "".length();
        int junk4 = 0x4d3b ^ 0x4d3f;
        "".length();
        int junk5 = 0x18df ^ (int) -1002946512260425523L;
        "".length();
        int junk6 = 0xc9 ^ 0xc7;
        String[] table2 = strings;
        int junk7 = 0x3adb673 ^ (int) -870028969645160922L;
        String[] table3 = strings;
        int junk8 = 0xf5a6db9a ^ 0x172a;
        "".length();
        int junk9 = 0x3adc ^ 0x3ace;
        "".length();
        int junk10 = (int) -5762669912963129512L ^ 0x5f5d;
        "".length();
        int junk11 = (int) 6862223987900942127L ^ 0x725;
        "".length();
        int junk12 = 0x395b ^ 0x395f;
        String[] table4 = strings;
        "".length();
        int junk13 = 0x18ab ^ 0x18a0;
        String[] table5 = strings;
        "".length();
        int junk14 = 0x2740 ^ 0x2747;
        String[] table6 = strings;
        int slot = 0x2654 ^ 0x265c;
        "".length();
        int junk16 = 0x13de ^ (int) -6304462556836654117L;
        "".length();
        int junk17 = 0x6d32 ^ 0x6d32;
        "".length();
        int junk18 = 0x762e ^ 0x7622;
        "".length();
        int junk19 = 0x5c5a ^ 0x5c58;
        "".length();
        int junk20 = 0x3f8f ^ 0x3f9c;
        "".length();
        int junk21 = 0x5af5 ^ (int) -4878119731904619778L;
        "".length();
        int junk22 = 0x6116 ^ 0x6119;
        String[] table7 = strings;
        int junk23 = 0xe25ba757 ^ (int) 864066893613398215L;
        String[] table8 = strings;
        int junk24 = (int) 4359217313803682818L ^ 0xb667918a;
        String[] table9 = strings;
        int junk25 = 0xbacf18f2 ^ 0xa14;
        int junk26 = 0x3194d98f ^ (int) 4616779248345052628L;
        String[] table10 = strings;
        int junk27 = (int) -947932057122631612L ^ 0xa7abd1c8;
        String[] table11 = strings;
        "".length();
        int junk28 = 0x2812 ^ (int) 5209467606863456277L;
        String[] table12 = strings;
        int junk29 = (int) 1956786309783644323L ^ 0x155165c9;
        "".length();
        int junk30 = (int) -89256524286769054L ^ 0x4867;
        "".length();
        int junk31 = 0x478 ^ (int) 6114732496794944636L;
        "".length();
        int junk32 = 0x47ec ^ 0x47e7;
        String[] table13 = strings;
        "".length();
        int junk33 = 0x2e67 ^ 0x2e6d;
        "".length();
        int junk34 = 0x6daf ^ (int) -1280288162769244760L;
        String[] table14 = strings;
        int junk35 = (int) 2207539505685081278L ^ 0xba7ffc79;
        String[] table15 = strings;
        int junk36 = (int) 1355244726588030369L ^ 0xfc884558;
        String[] table16 = strings;
        "".length();
        int junk37 = 0x7a88 ^ 0x7a99;
        "".length();
        int junk38 = 0x3042 ^ 0x3042;
        String[] table17 = strings;
        int junk39 = (int) -2352730806406849765L ^ 0x2cebb871;
        "".length();
        int junk40 = 0x596d ^ 0x596e;
        "".length();
        int junk41 = (int) -6951292435569818846L ^ 0x4322;
        "".length();
        int junk42 = 0x648b ^ (int) -386323623851301735L;
    }

    // Decrypts a Base64 text with AES under a password-derived key; the leading bytes of the input carry the salt.
    public static String decrypt(String encoded, String password, byte[] iv) {
        // Any failure in the steps below, checked or unchecked (decoding errors, input shorter
        // than the salt prefix, key or decryption errors), is caught and passed to rethrow, so
        // callers receive the original exception type without a throws clause.
        try {
            // decode invokes the target linked in cell 31 with the decoder from cell 32 and the
            // text; the returned array holds the salt followed by the cipher text.
            byte[] combined = decode(getDecoder(), encoded);
            // The salt array has a fixed length; copySalt later fills it from the leading bytes of
            // combined.
            byte[] salt = new byte[(int) -4679593570250757168L ^ 0x6bc0];
            "".length();
            int junk0 = 0x1de3 ^ (int) -7255255779437961757L;
            "".length();
            int junk1 = (int) 8489542553249542243L ^ 0x706c;
            "".length();
            int junk2 = 0x21c1 ^ 0x21c0;
            "".length();
            int junk3 = 0x3a6 ^ (int) 2438746361257001894L;
            salt[(int) -9088158031060915994L ^ 0x28e4] = (byte) 0x00;
            int junk4 = (int) -2207111744122235550L ^ 0x41a5f0e7;
            salt[0x41b3 ^ (int) -2575470954293476941L] = (byte) 0x00;
            salt[0x587b ^ 0x587c] = (byte) 0x00;
            int junk5 = (int) -9214691907949554284L ^ 0x4bd96a2e;
            salt[0x7b21 ^ (int) 4802830475624217376L] = (byte) 0x00;
            int junk6 = 0x160fed99 ^ (int) -3662543665290539373L;
            salt[0x1f6e ^ (int) -7775451777263984796L] = (byte) 0x00;
            salt[0x7114 ^ (int) -433209505489063649L] = (byte) 0x00;
            salt[(int) -6156797251873134883L ^ 0x26d0] = (byte) 0x00;
            salt[0x2d0f ^ (int) -1058334290250552054L] = (byte) 0x00;
            salt[(int) 7523676563829695203L ^ 0x22e5] = (byte) 0x00;
            int junk7 = 0xba38983a ^ 0xc37;
            salt[0x42db ^ 0x42d8] = (byte) 0x00;
            salt[0x4b61 ^ (int) 9128548491923049326L] = (byte) 0x00;
            "".length();
            int junk8 = 0x4f60 ^ 0x4f67;
            "".length();
            int junk9 = 0x5abf ^ (int) 6719638761665223346L;
            salt[0x440 ^ (int) -3405727212517718968L] = (byte) 0x00;
            int junk10 = 0x3a3304f5 ^ 0x6af6;
            salt[(int) 3795329481258832150L ^ 0x1112] = (byte) 0x00;
            salt[0x4afa ^ (int) -5471403729372558605L] = (byte) 0x00;
            int junk11 = 0xaea3584f ^ 0x377a;
            salt[0x5122 ^ (int) -7187626773423566548L] = (byte) 0x00;
            // cipherText is sized as combined.length minus a fixed prefix; an input shorter than
            // that prefix makes the size negative and throws NegativeArraySizeException, which the
            // catch block rethrows.
            byte[] cipherText = new byte[combined.length - ((int) 1129989879644560822L ^ 0x1d96)];
            // copySalt and copyCipherText take their arguments in System.arraycopy order: source,
            // source offset, destination, destination offset and length. The second copy's length
            // is derived from combined.length, so it changes with the input.
            copySalt(combined, (int) -6079848557668436272L ^ 0x76d0, salt, 0x637b ^ 0x637b,
                    (int) 3921028721447827813L ^ 0x7975);
            copyCipherText(combined, 0x6ae7 ^ (int) 6449867476346890951L, cipherText, (int) -3904944622975041659L ^ 0x3f85,
                    combined.length - (0x4563 ^ 0x4543));
            // PBEKeySpec takes the password as a char array, and it keeps its own clone of that
            // array.
            char[] passwordChars = toCharArray(password);
            "".length();
            int junk12 = 0x5fb ^ (int) -1623304755201702412L;
            "".length();
            int junk13 = 0x5401 ^ (int) 2779004120101573633L;
            // The key spec combines password, salt, an iteration count and a key length in bits;
            // changing any of them changes the derived key, so text produced under other settings
            // no longer decrypts.
            PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, (int) -7516338491945367423L ^ 0x482c,
                    (int) -6815282095594662843L ^ 0x1545);
            // generateSecret derives a SecretKey through the factory returned by getKeyFactory,
            // and getEncoded extracts its raw bytes, which are then rewrapped as an AES
            // SecretKeySpec.
            byte[] keyBytes = getEncoded(generateSecret(getKeyFactory(""), spec));
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = getCipher("");
            // The cipher is put into Cipher.DECRYPT_MODE with the caller's iv; an iv whose length
            // does not suit the cipher's mode makes initialization throw.
            initCipher(cipher, Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // doFinal handles the whole cipher text in one call, and the returned plaintext bytes
            // are turned into the result string just below.
            byte[] decryptedBytes = doFinal(cipher, cipherText);
            int junk14 = 0xf7e6943b ^ (int) 1195807977123095100L;
            return new String(decryptedBytes, "");
        } catch (Throwable e) {
            // rethrow never returns normally; the throw in front of it only satisfies the
            // compiler's reachability check.
            throw rethrow(e);
        }
    }

    // Picks findStatic, findVirtual or findSpecial by the given kind.
    public static Object findHandle(Object findType, Object lookup, Object declaringClass, Object methodName, Object type,
            Object specialCaller) {
        try {
            // The kind argument must be an Integer, or the cast throws ClassCastException. Any
            // value that matches neither tested constant falls through to findSpecial, which also
            // needs the caller class in specialCaller.
            return ((Integer) findType).intValue() == (0xe37 ^ 0xfb7)
                    ? ((MethodHandles.Lookup) lookup).findStatic((Class<?>) declaringClass, (String) methodName, (MethodType) type)
                    : ((Integer) findType).intValue() == (0x7f1f ^ 0x523b)
                    ? ((MethodHandles.Lookup) lookup).findVirtual((Class<?>) declaringClass, (String) methodName, (MethodType) type)
                    : ((MethodHandles.Lookup) lookup).findSpecial((Class<?>) declaringClass, (String) methodName, (MethodType) type,
                            (Class<?>) specialCaller);
        } catch (Throwable e) {
            // Lookup failures such as NoSuchMethodException or IllegalAccessException leave
            // through rethrow with their original type.
            throw rethrow(e);
        }
    }

    /**
     * Rebuilds a method handle from an Object array of parts: a kind string parsed as an int, the
     * lookup, a class name, a method name, a method descriptor string, a class name whose loader
     * resolves that descriptor, and the special caller class. The handle that is found is finally
     * adapted with asType to a MethodType stored in the array, so its type matches what the call
     * site will be checked against.
     */
    public static Object resolveHandle(Object[] parts) {
        try {
            // Integer.parseInt throws NumberFormatException on a non-numeric kind, and
            // Class.forName throws ClassNotFoundException on an unknown name; both reach the catch
            // block and are rethrown unchanged.
            return ((MethodHandle) findHandle(Integer.parseInt((String) parts[0x51e7
                    ^ 0x51e4]), parts[0xe07 ^ 0xe03], Class.forName((String) parts[(int) 2840100588232914602L ^ 0x36aa]),
                    parts[0x32df ^ 0x32de],
                    MethodType.fromMethodDescriptorString((String) parts[0x7d6 ^ (int) 7649680029437134804L],
                    Class.forName(parts[0x390e ^ 0x390a].toString()).getClassLoader()),
                    Class.forName(parts[0xa82 ^ 0xa86].toString())))
                    .asType((MethodType) parts[(int) -3666297621326063230L ^ 0x1987]);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * ConstantCallSite fixes its target permanently, so a point resolved here never relinks; a
     * null target makes the constructor throw NullPointerException.
     */
    public static Object constantSite(Object target) {
        return new ConstantCallSite((MethodHandle) target);
    }

    /**
     * Throws the given throwable with its original type while the signature claims only
     * RuntimeException; generic erasure makes the cast unchecked, so checked exceptions pass
     * through without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 with the no-argument void type, then runs initData. The link outcome is stored
     * even when it is a LinkageError, so a failure is remembered rather than retried.
     */
    private static void staticInit0() {
        // A non-null cell means this point was already linked, and the stored result is reused.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site runs the bootstrap with lookup, name and type, and accepts the call
                // site only if its target has exactly the void type; keep stores it only if the
                // cell is still empty.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        voidType()), null);
            } catch (LinkageError error) {
                // A BootstrapMethodError from site is a LinkageError, so it is caught here and
                // kept in the cell for later get calls to rethrow.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // initData runs whatever the linking step above produced.
            initData();
        } catch (Throwable thrown) {
            // pass rethrows without wrapping, so class initialization sees initData's own
            // exception.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the bootstrap handle that every wrapper hands to Linkage.site, resolving it once
     * into cell 1 as a static method of this class found by findStatic with bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds either the resolved handle or the error from resolving it, so the lookup
        // runs at most once per stored result.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic needs the exact method type; a method with another signature does not
                // match and raises NoSuchMethodException.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LocationSerializer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException from findStatic is translated by Linkage.failure
                // into the matching LinkageError before being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                // LinkageErrors raised during the lookup, such as class loading failures, are
                // stored as they are.
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error on each call if resolution failed, so every wrapper that
        // needs the handle fails the same way; the cast is needed because cells hold plain
        // Objects.
        return (MethodHandle) linked.get();
    }

    /**
     * Three Object parameters and an Object result, the same shape as the bootstrap method below;
     * Linkage.site feeds it lookup, name and type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * No parameters and a void result; used by the two static-init link points in cells 0 and 2.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same steps as staticInit0 but for cell 2, followed by initStrings; the static block calls it
     * second, after data has been filled.
     */
    private static void staticInit1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        voidType()), null);
            } catch (LinkageError error) {
                // The LinkageError is kept in cell 2, and initStrings still runs below.
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // Builds the strings table that serialize and deserializeLocation index into.
            initStrings();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Invokes the target of the call site linked into cell 3. invokeExact demands that the static
     * types at the call, (String, String, byte[]) returning String through the cast, equal the
     * target's type exactly; Linkage.site already checked that target type against decryptType, so
     * the two must be kept identical or the call throws WrongMethodTypeException.
     */
    private static String decrypt0(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // If linking failed, get rethrows the stored LinkageError here, and pass sends it on
            // unchanged; any exception raised by the target leaves the same way.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by decrypt0 through decrypt27; its parameter and return types must stay aligned with
     * their invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {String.class, String.class, byte[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same contract as decrypt0, but its site lives in cell 4; a failure stored there does not
     * affect the other decrypt variants.
     */
    private static String decrypt1(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5 variant of decrypt0; its invokeExact shape must stay equal to decryptType, like the
     * others.
     */
    private static String decrypt2(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 variant; linked on first call and then reused, with the cached site or error kept for
     * the life of the class.
     */
    private static String decrypt3(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7 variant; the three arguments are passed to the linked target in the same order they
     * arrive.
     */
    private static String decrypt4(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 variant; a concurrent first call from two threads still ends up using a single site,
     * because keep stores only the first result.
     */
    private static String decrypt5(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9 variant; its own slot means a failed link here is rethrown only by this method.
     */
    private static String decrypt6(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10 variant of decrypt0, sharing decryptType.
     */
    private static String decrypt7(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11 variant; the String cast on the result is part of the exact type that invokeExact
     * checks.
     */
    private static String decrypt8(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12 variant; errors from the target leave unchanged through Linkage.pass.
     */
    private static String decrypt9(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13 variant with the same argument order as decrypt0.
     */
    private static String decrypt10(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14 variant; the site is built with bootstrapHandle's handle like every other wrapper.
     */
    private static String decrypt11(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15 variant; relies on Linkage.site having verified the target type before storing it.
     */
    private static String decrypt12(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16 variant of decrypt0.
     */
    private static String decrypt13(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17 variant; a stored LinkageError is thrown again on each call instead of linking
     * again.
     */
    private static String decrypt14(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18 variant with the same typed call as the others.
     */
    private static String decrypt15(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19 variant; only the slot index distinguishes it from decrypt0.
     */
    private static String decrypt16(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20 variant of decrypt0.
     */
    private static String decrypt17(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21 variant; argument and return types must match decryptType exactly.
     */
    private static String decrypt18(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22 variant; linked lazily on its first call.
     */
    private static String decrypt19(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23 variant of decrypt0.
     */
    private static String decrypt20(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24 variant; the slot is written once and never cleared.
     */
    private static String decrypt21(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25 variant of decrypt0.
     */
    private static String decrypt22(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26 variant; failures behave as in decrypt0.
     */
    private static String decrypt23(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27 variant of decrypt0.
     */
    private static String decrypt24(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28 variant; same exact call shape.
     */
    private static String decrypt25(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29 variant of decrypt0.
     */
    private static String decrypt26(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30, the last decrypt variant; cells 31 onward belong to the remaining wrappers.
     */
    private static String decrypt27(String encoded, String password, byte[] iv) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links cell 31 with decodeType and invokes it with the decoder and the text; the decoder
     * parameter is typed Object so the call shape is exactly (Object, String) returning byte[].
     */
    private static byte[] decode(Object decoder, String encoded) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(decoder, encoded);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Matches decode's invokeExact call: Object and String in, byte[] out.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {Object.class, String.class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Cell 32, called with no arguments; the cast to Base64.Decoder makes invokeExact's return
     * type equal decoderType.
     */
    private static Base64.Decoder getDecoder() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * No parameters, Base64.Decoder result; only getDecoder uses it.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Decoder.class, parameters);
    }

    /**
     * Cell 33; arguments follow System.arraycopy order, and because the call is a bare statement,
     * invokeExact treats it as returning void, matching arrayCopyType.
     */
    private static void copySalt(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        arrayCopyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by copySalt and copyCipherText; the primitive int offsets and length must stay
     * primitive to keep the exact match.
     */
    private static MethodType arrayCopyType() {
        Class<?>[] parameters = {Object.class, int.class, Object.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 34; same type as copySalt but a separate slot, so each copy point links independently.
     */
    private static void copyCipherText(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        arrayCopyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35; the password parameter is declared Object so the call shape equals charArrayType's
     * (Object) returning char[].
     */
    private static char[] toCharArray(Object password) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        charArrayType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, char[] out; used only by toCharArray.
     */
    private static MethodType charArrayType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(char[].class, parameters);
    }

    /**
     * Cell 36; takes the key as Object and returns its bytes, typed to match byteArrayType.
     */
    private static byte[] getEncoded(Object key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        byteArrayType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, byte[] out; used only by getEncoded.
     */
    private static MethodType byteArrayType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Cell 37; the spec parameter is declared KeySpec, so a PBEKeySpec argument is seen as KeySpec
     * at the exact call, matching generateSecretType.
     */
    private static SecretKey generateSecret(Object factory, KeySpec spec) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        generateSecretType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object and KeySpec in, SecretKey out; changing either parameter type breaks the exact call
     * in generateSecret.
     */
    private static MethodType generateSecretType() {
        Class<?>[] parameters = {Object.class, KeySpec.class};
        return MethodType.methodType(SecretKey.class, parameters);
    }

    /**
     * Cell 38; the algorithm string goes to the linked target, and the SecretKeyFactory cast fixes
     * the return type.
     */
    private static SecretKeyFactory getKeyFactory(String algorithm) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        keyFactoryType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * String in, SecretKeyFactory out.
     */
    private static MethodType keyFactoryType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(SecretKeyFactory.class, parameters);
    }

    /**
     * Cell 39; the transformation string goes to the linked target, and the result is cast to
     * Cipher.
     */
    private static Cipher getCipher(String transformation) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        cipherType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * String in, Cipher out.
     */
    private static MethodType cipherType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Cipher.class, parameters);
    }

    /**
     * Cell 40; the declared Key and AlgorithmParameterSpec parameter types widen SecretKeySpec and
     * IvParameterSpec, so the exact call matches cipherInitType.
     */
    private static void initCipher(Object cipher, int opmode, Key key, AlgorithmParameterSpec params) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        cipherInitType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, opmode, key, params);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object, int, Key and AlgorithmParameterSpec in, void out; the int must stay primitive for
     * the mode constant.
     */
    private static MethodType cipherInitType() {
        Class<?>[] parameters = {Object.class, int.class, Key.class, AlgorithmParameterSpec.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 41; cipher as Object and the bytes to process, returning the processed bytes.
     */
    private static byte[] doFinal(Object cipher, byte[] cipherText) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doFinalType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cipher, cipherText);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object and byte[] in, byte[] out.
     */
    private static MethodType doFinalType() {
        Class<?>[] parameters = {Object.class, byte[].class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Links cell 42 with serializeType, then calls the typed serialize directly on the cast
     * serializer; a serializer that is not a LocationSerializer throws ClassCastException.
     */
    private static JsonElement invokeSerialize(Object serializer, Location location, Type type,
            JsonSerializationContext context) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        serializeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return ((LocationSerializer) serializer).serialize(location, type, context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object, Location, Type and JsonSerializationContext in, JsonElement out.
     */
    private static MethodType serializeType() {
        Class<?>[] parameters = {Object.class, Location.class, Type.class, JsonSerializationContext.class};
        return MethodType.methodType(JsonElement.class, parameters);
    }

    /**
     * Cell 43; adds a string property through JsonObject.addProperty, which stores JSON null when
     * the value is null and replaces an existing member with the same name.
     */
    private static void addStringProperty(Object jsonObject, String property, String value) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addStringPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object and two Strings in, void out.
     */
    private static MethodType addStringPropertyType() {
        Class<?>[] parameters = {Object.class, String.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 44; calls World.getName directly, so a null world throws NullPointerException here.
     */
    private static String getName(Object world) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return ((World) world).getName();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, String out; shared by getName and getAsString.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 45; returns the Location's world, which may be null, and getName then rejects it.
     */
    private static World getWorld(Object location) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        worldType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return ((Location) location).getWorld();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, World out.
     */
    private static MethodType worldType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(World.class, parameters);
    }

    /**
     * Cell 46; writes x through the Number overload of addProperty.
     */
    private static void addX(Object jsonObject, String property, Number value) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addNumberPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object, String and Number in, void out; shared by the five numeric add wrappers.
     */
    private static MethodType addNumberPropertyType() {
        Class<?>[] parameters = {Object.class, String.class, Number.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 47; boxes x for the Number overload. NaN and infinities box without error, but Gson's
     * default writer rejects them when the tree is written out.
     */
    private static Double boxX(double value) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        boxDoubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return Double.valueOf(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Primitive double in, Double out; shared by the three double boxing wrappers.
     */
    private static MethodType boxDoubleType() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * Cell 48; reads the Location's x coordinate.
     */
    private static double getX(Object location) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return ((Location) location).getX();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, primitive double out; shared by the three coordinate getters and the three
     * asDouble readers.
     */
    private static MethodType doubleType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Cell 49; writes y in the same way as addX.
     */
    private static void addY(Object jsonObject, String property, Number value) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addNumberPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 50; boxes y.
     */
    private static Double boxY(double value) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        boxDoubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return Double.valueOf(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 51; reads y.
     */
    private static double getY(Object location) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return ((Location) location).getY();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 52; writes z.
     */
    private static void addZ(Object jsonObject, String property, Number value) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addNumberPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 53; boxes z.
     */
    private static Double boxZ(double value) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        boxDoubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            return Double.valueOf(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 54; reads z.
     */
    private static double getZ(Object location) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            return ((Location) location).getZ();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 55; writes yaw as a Number, so the stored primitive keeps its Float type.
     */
    private static void addYaw(Object jsonObject, String property, Number value) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addNumberPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 56; boxes the yaw float.
     */
    private static Float boxYaw(float value) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        boxFloatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            return Float.valueOf(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Primitive float in, Float out; shared by boxYaw and boxPitch.
     */
    private static MethodType boxFloatType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(Float.class, parameters);
    }

    /**
     * Cell 57; reads yaw.
     */
    private static float getYaw(Object location) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        floatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            return ((Location) location).getYaw();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, primitive float out; shared by the yaw and pitch getters and readers.
     */
    private static MethodType floatType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(float.class, parameters);
    }

    /**
     * Cell 58; writes pitch.
     */
    private static void addPitch(Object jsonObject, String property, Number value) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        addNumberPropertyType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            ((JsonObject) jsonObject).addProperty(property, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 59; boxes pitch.
     */
    private static Float boxPitch(float value) {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        boxFloatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        try {
            return Float.valueOf(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 60; reads pitch.
     */
    private static float getPitch(Object location) {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        floatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        try {
            return ((Location) location).getPitch();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 61; getAsJsonObject throws IllegalStateException for anything but a JSON object.
     */
    private static JsonObject getAsJsonObject(Object json) {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        jsonObjectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        try {
            return ((JsonElement) json).getAsJsonObject();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, JsonObject out.
     */
    private static MethodType jsonObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(JsonObject.class, parameters);
    }

    /**
     * Cell 62; getAsString returns a primitive's text form, for example the number 3 gives "3",
     * and throws for arrays and objects.
     */
    private static String getAsString(Object element) {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsString();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 63; JsonObject.get returns null when the member is absent, and callers do not check for
     * that.
     */
    private static JsonElement getWorldElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object and String in, JsonElement out; shared by the five member lookups.
     */
    private static MethodType getMemberType() {
        Class<?>[] parameters = {Object.class, String.class};
        return MethodType.methodType(JsonElement.class, parameters);
    }

    /**
     * Cell 64; asks Bukkit for a world by name, and an unknown name gives null.
     */
    private static World getWorldByName(String name) {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage.keep(64,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        worldByNameType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        try {
            return org.bukkit.Bukkit.getWorld(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * String in, World out.
     */
    private static MethodType worldByNameType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(World.class, parameters);
    }

    /**
     * Cell 65; getAsDouble parses string primitives too, so "12.5" yields 12.5, while a
     * non-numeric string throws NumberFormatException.
     */
    private static double asDoubleX(Object element) {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsDouble();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 66; looks up the x member by name.
     */
    private static JsonElement getXElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage.keep(66,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 67; converts y with the same rules as asDoubleX.
     */
    private static double asDoubleY(Object element) {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage.keep(67,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsDouble();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 68; looks up the y member.
     */
    private static JsonElement getYElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(68);
        if (linked == null) {
            try {
                linked = Linkage.keep(68,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(68, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 69; converts z.
     */
    private static double asDoubleZ(Object element) {
        Linkage linked = Linkage.cells.get(69);
        if (linked == null) {
            try {
                linked = Linkage.keep(69,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        doubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(69, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsDouble();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 70; looks up the z member.
     */
    private static JsonElement getZElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(70);
        if (linked == null) {
            try {
                linked = Linkage.keep(70,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(70, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 71; has is true whenever the key exists, even when its value is JSON null.
     */
    private static boolean hasYaw(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage.keep(71,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        hasMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(71, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).has(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object and String in, primitive boolean out; shared by hasYaw and hasPitch.
     */
    private static MethodType hasMemberType() {
        Class<?>[] parameters = {Object.class, String.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 72; getAsFloat narrows the JSON number to float, so 90.5 stays 90.5 while very precise
     * decimals are rounded.
     */
    private static float asFloatYaw(Object element) {
        Linkage linked = Linkage.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage.keep(72,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        floatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(72, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsFloat();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 73; looks up the yaw member after hasYaw confirmed the key.
     */
    private static JsonElement getYawElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(73);
        if (linked == null) {
            try {
                linked = Linkage.keep(73,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(73, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 74; checks for the pitch key.
     */
    private static boolean hasPitch(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(74);
        if (linked == null) {
            try {
                linked = Linkage.keep(74,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        hasMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(74, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).has(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 75; converts pitch with the same rules as asFloatYaw.
     */
    private static float asFloatPitch(Object element) {
        Linkage linked = Linkage.cells.get(75);
        if (linked == null) {
            try {
                linked = Linkage.keep(75,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        floatType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(75, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsFloat();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 76; looks up the pitch member.
     */
    private static JsonElement getPitchElement(Object jsonObject, String property) {
        Linkage linked = Linkage.cells.get(76);
        if (linked == null) {
            try {
                linked = Linkage.keep(76,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        getMemberType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(76, null, error);
            }
        }
        try {
            return ((JsonObject) jsonObject).get(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links cell 77 with deserializeType, then calls deserializeLocation directly on the cast
     * deserializer.
     */
    private static Location invokeDeserialize(Object deserializer, JsonElement element, Type type,
            JsonDeserializationContext context) {
        Linkage linked = Linkage.cells.get(77);
        if (linked == null) {
            try {
                linked = Linkage.keep(77,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        deserializeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(77, null, error);
            }
        }
        try {
            return ((LocationSerializer) deserializer).deserializeLocation(element, type, context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object, JsonElement, Type and JsonDeserializationContext in, Location out.
     */
    private static MethodType deserializeType() {
        Class<?>[] parameters = {Object.class, JsonElement.class, Type.class, JsonDeserializationContext.class};
        return MethodType.methodType(Location.class, parameters);
    }

    /**
     * Allocates a fresh data array and writes fixed values into selected slots; the static
     * initializer calls it before initStrings. Calling it again replaces the array, so a reference
     * taken earlier keeps the old contents.
     */
    public static void initData() {
        // The array length is fixed here, and each store below must use an index below it.
        data = new byte[0x44ff ^ (int) -4404957079123507985L];
        data[(int) 4058343954091872487L ^ 0x10eb] = (byte) ((int) 444676793291514604L
                ^ 0x22e1);
        data[(int) -4851964673857145302L ^ 0x3620] = (byte) (0x5f06 ^ 0x5f2f);
        data[(int) 614155098985082258L ^ 0x2d9c] = (byte) (0xffff805f ^ 0x7f80);
        data[0x38ad ^ 0x38a4] = (byte) (0xffffb994 ^ (int) -2174633231494658459L);
        data[0xcaf ^ (int) -2818376046649275217L] = (byte) (0xffffb451
                ^ (int) 1213283172553346025L);
        data[(int) 5807131972757108108L ^ 0x358d] = (byte) (0xffffc0ef ^ 0x3f60);
        data[0x6e70 ^ 0x6e75] = (byte) (0x2c9a ^ 0x2c9b);
        data[0x7d50 ^ (int) -3509659532680725160L] = (byte) ((int) 7436693215408836597L
                ^ 0xffffb052);
        data[0x672a ^ 0x672c] = (byte) (0x482b ^ 0x4878);
        data[0x5573 ^ (int) -4807012188927535748L] = (byte) (0xffff8afe
                ^ (int) 4399309789834802546L);
        data[(int) 2320841185335192307L ^ 0x2af0] = (byte) ((int) -3771620720619013302L
                ^ 0xffffc491);
        data[0x28e0 ^ 0x28eb] = (byte) ((int) -7999506923877539963L ^ 0x5fa0);
        data[(int) 6533008353751213296L ^ 0x24fd] = (byte) (0xffff8d0f ^ 0x72be);
        data[0x325a ^ (int) -430739877819043234L] = (byte) ((int) -2254686242161538713L
                ^ 0x4976);
        data[0x5795 ^ 0x5797] = (byte) ((int) -5995831652964599503L ^ 0x795b);
        data[0x7862 ^ 0x7865] = (byte) (0x52dd ^ (int) 4628198209175442138L);
    }

    // Bootstrap method: decodes the packed target description and binds it to a constant call site.
    public static Object bootstrap(Object lookup, Object encoded, Object type) {
        // Decodes the packed description in stages: character pairs become characters of a Base64
        // text, the decoded bytes are combined with a repeating key, and the resulting text is
        // split into the parts resolveHandle expects. lookup and type are then placed into their
        // slots, and the resolved handle is wrapped in a ConstantCallSite.
        StringBuilder builder = new StringBuilder();
        // the encoded text is read two characters at a time, each pair giving one character
        for (int pos = 0x3aa9 ^ 0x3aa9; pos < ((String) encoded).length(); pos += 2) {
            // Math.min keeps the last slice inside the string, so an odd-length input ends with a
            // one-character slice rather than an out-of-range substring; parseInt throws
            // NumberFormatException on a character that is not a digit in the radix used.
            builder.append((char) Integer.parseInt(((String) encoded)
                    .substring(pos, Math.min(pos + (0x1b2f ^ 0x1b2d), ((String) encoded).length())),
                    0x33ed ^ (int) -4153295639372876803L));
        }
        // The basic Base64 decoder rejects characters outside its alphabet, such as line breaks,
        // with IllegalArgumentException.
        byte[] decoded = Base64.getDecoder().decode(builder.toString());
        // plain has the same length as decoded, one output byte per input byte.
        byte[] plain = new byte[decoded.length];
        // key has a fixed length, and its slots are written one by one below before the loop reads
        // them.
        byte[] key = new byte[(int) -4233799733274988024L ^ 0x3218];
        key[0x14f6 ^ 0x14f1] = (byte) 0x00;
        "".length();
        int junk0 = 0x31bb ^ 0x31a9;
        "".length();
        int junk1 = 0x2003 ^ (int) 4640021257708904454L;
        key[0x4215 ^ (int) -6815514178447457770L] = (byte) 0x00;
        key[0x571f ^ 0x5710] = (byte) 0x00;
        int junk2 = 0xf24ceaf7 ^ 0x4205;
        key[0x11ea ^ (int) 5274082692592308715L] = (byte) 0x00;
        int junk3 = 0x3d7183cc ^ 0x3c82;
        key[0x44ca ^ (int) -268101810055527230L] = (byte) 0x00;
        int junk4 = (int) -2193832465452228181L ^ 0x1119f35c;
        key[0x7f22 ^ 0x7f2e] = (byte) 0x00;
        int junk5 = 0xba07c5b ^ 0x7284;
        key[0x6997 ^ (int) 1504346272910305681L] = (byte) 0x00;
        key[0x17f1 ^ (int) 4360254286412650484L] = (byte) 0x00;
        key[(int) -78306303302161954L ^ 0x29d3] = (byte) 0x00;
        int junk6 = 0x59165ea7 ^ (int) -4783020982648430573L;
        key[0x7081 ^ (int) 550802737936232577L] = (byte) 0x00;
        "".length();
        int junk7 = 0x5c64 ^ 0x5c6f;
        "".length();
        int junk8 = (int) 4594768812263350925L ^ 0x229e;
        "".length();
        int junk9 = 0x3127 ^ (int) -4530299386055347916L;
        key[(int) 1658846279591022536L ^ 0x4fc2] = (byte) 0x00;
        "".length();
        int junk10 = 0x60ad ^ (int) 3962933166871699626L;
        "".length();
        int junk11 = (int) 8772774304728248528L ^ 0x70da;
        "".length();
        int junk12 = 0x6c52 ^ 0x6c59;
        key[(int) 5670569102419183766L ^ 0x489d] = (byte) 0x00;
        int junk13 = (int) 5173134064734973089L ^ 0xf22f5a5a;
        key[(int) 4908074380015190003L ^ 0x3ff7] = (byte) 0x00;
        key[0x13c7 ^ (int) 6435357895704974286L] = (byte) 0x00;
        "".length();
        int junk14 = (int) -902859764080285631L ^ 0x6848;
        "".length();
        int junk15 = 0x5b06 ^ (int) -7898388593272399083L;
        "".length();
        int junk16 = 0x1354 ^ 0x1356;
        key[0x16ce ^ (int) -5187866279301605684L] = (byte) 0x00;
        // Each byte is XORed with key[index % key.length], so the key repeats: with a key of
        // length k, bytes 0, k, 2k and so on all use key[0].
        for (int index = 0x56c3 ^ (int) -4311853367946094909L; index < decoded.length; index++) {
            byte keyByte = key[index % key.length];
            plain[index] = (byte) (decoded[index] ^ keyByte);
        }
        // parts has a fixed number of slots; the copy below fills them from the start, and the two
        // later writes fill the lookup and type slots.
        Object[] parts = new Object[(int) -3339854251126947059L ^ 0x30b];
        // new String(plain) decodes with the platform default charset; arraycopy throws
        // ArrayIndexOutOfBoundsException if the split yields fewer pieces than the copy asks for.
        System.arraycopy(new String(plain).split("", 0x789c ^ (int) 4771538400467515544L),
                (int) -5576206974413938854L ^ 0x5f5a, parts, 0x4a30 ^ 0x4a30, 0x2f22 ^ 0x2f26);
        // The lookup and type come from the caller rather than the encoded text, so the method is
        // found with the caller's access and adapted to the caller's expected type.
        parts[0xaca ^ 0xace] = lookup;
        parts[0x7792 ^ 0x7797] = type;
        // resolveHandle's result becomes the permanent target of the returned site.
        return constantSite(resolveHandle(parts));
    }

    // Holds, per invocation point, the linked call site or the error linking failed with.
    private static final class Linkage {
        /**
         * One slot per invocation point; the wrappers use indices 0 through 77, so the length must
         * grow if a point is added. Slots are written only through compareAndSet in keep and are
         * never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(78);
        /**
         * The linked result, a call site or a method handle, or null when linking failed.
         */
        final Object value;
        /**
         * The failure kept for the slot; when non-null, get rethrows it on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a result for a slot only if the slot is still empty, then returns whatever the
         * slot holds. When two threads link the same slot at once, both use the first result
         * stored, and the other result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value or throws the stored LinkageError; LinkageError is unchecked,
         * so no declaration is needed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type, and returns the call site only if it
         * really is a CallSite whose target type equals the requested type; that check is what
         * lets the wrappers call invokeExact with fixed static types.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the varargs array and adapts each argument to the
                // bootstrap's parameter types.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the wrapper passed in, so the comparison is
                // against that exact type.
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

        /**
         * Variant for constant values: requires a bootstrap with at least two parameters whose
         * first is a Lookup, then converts its result to the class given in arguments[2] through
         * an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, unlike invokeExact, adapts its argument, so a boxed result can be
                // converted; for example, an Integer is unboxed when arguments[2] is int.class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError raised for the same problem; a
         * cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other subtype,
            // ClassNotFoundException included; the checks below replace it in the three specific
            // cases.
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
            // The cause preserves the original trail: the exception's own cause when present,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow method, used in every wrapper's catch
         * block.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
