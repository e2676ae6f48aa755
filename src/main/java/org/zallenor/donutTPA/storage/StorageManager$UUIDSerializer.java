/*
 * Gson adapter that turns a UUID into a JSON string primitive and back. Gson's raw serialize and
 * deserialize entry points go through linkSerialize and linkDeserialize, which, like uuidToText,
 * textToUuid and elementToText, first try to link a call site and cache the outcome in a fixed
 * slot of Linkage.cells, then do the conversion with a direct call. Linking runs a bootstrap
 * handle through Linkage.site, while decodeArgs, createHandle and findMethodHandle turn an encoded
 * description into a method handle. Link results and link failures are cached at most once per
 * slot, shared by all instances and threads.
 */
package org.zallenor.donutTPA.storage;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

class StorageManager$UUIDSerializer implements JsonDeserializer, JsonSerializer {
    /**
     * Typed overload reached from the raw overload through linkSerialize; the UUID's standard text
     * form becomes the JSON string.
     */
    public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(uuidToText(src));
    }

    // Resolves a static, virtual or special method handle depending on the kind code
    public static Object findMethodHandle(Object kind, Object lookup,
                                          Object owner, Object name, Object type, Object caller) {
        // The kind is compared against two encoded constants in turn, and anything matching
        // neither falls through to findSpecial, which also needs the caller class for access
        // checks. Any lookup failure, checked or not, leaves unchanged through rethrow.
        try {
            return ((Integer) kind) == (0x4dcb ^ (int) -6190808062803030122L)
                    ? ((MethodHandles.Lookup) lookup).findStatic((Class) owner,
                    (String) name, (MethodType) type)
                    : ((Integer) kind) == (0x6c9e ^ (int) 2658186720129854242L)
                    ? ((MethodHandles.Lookup) lookup).findVirtual((Class) owner,
                    (String) name, (MethodType) type)
                    : ((MethodHandles.Lookup) lookup).findSpecial((Class) owner,
                    (String) name, (MethodType) type, (Class) caller);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Bootstrap method: decodes the hex and Base64 encoded, XOR-masked target description and links a constant call site
    public static Object decodeArgs(Object lookup, Object hex, Object type) {
        // First stage: the hex argument is walked two characters at a time, each chunk is parsed
        // as a number and appended as one char, and Math.min clips the final chunk of an
        // odd-length string.
        StringBuilder hexBuilder = new StringBuilder();
        for (int i = 0x76d7 ^ 0x76d7; i < ((String) hex).length(); i += 2) {
            String part = ((String) hex).substring(i, Math.min(i + (0x5daa ^ (int) -8865988104507335256L), ((String) hex).length()));
            int value = Integer.parseInt(part, 0x322 ^ 0x332);
            hexBuilder.append((char) value);
        }

        // Second stage: Base64 decoding, where malformed text makes the decoder throw
        // IllegalArgumentException.
        byte[] obfuscatedBytes = Base64.getDecoder().decode(hexBuilder.toString());
        byte[] data = new byte[obfuscatedBytes.length];
        // The key table is filled entry by entry with fixed constants below.
        byte[] key = new byte[(int) 24421897009648989L ^ 0x554d];
        key[0x4d3b ^ (int) 1831218525658697013L] = (byte) (0xfffff2ad ^ (int) 1778528584130891123L);
        key[(int) 2680154361157402129L ^ 0x3e14] = (byte) (0xac6 ^ (int) 4758758192702294745L);
        key[0x7047 ^ (int) -5961311935654760381L] = (byte) (0xd21 ^ 0xd41);
        key[0x64fd ^ 0x64fb] = (byte) (0x1b9 ^ (int) -301187111367736954L);
        key[0x57b6 ^ (int) 4566431885059708863L] = (byte) (0x973 ^ 0x94e);
        key[0x5f97 ^ 0x5f94] = (byte) ((int) -2604892695746837863L ^ 0xfffffd64);
        key[0x12ec ^ (int) -3171761579192479001L] = (byte) (0x4e83 ^ 0x4edd);
        key[0x66ac ^ 0x66ac] = (byte) ((int) -2685475490629658277L ^ 0x591c);
        key[0x5deb ^ (int) -1315146396516459031L] = (byte) (0xd8b ^ (int) 2173949580075339169L);
        key[0x4560 ^ (int) -4811933847786601112L] = (byte) ((int) -7565313480035641874L ^ 0x558c);
        key[0x3d1f ^ (int) 6978983631620422928L] = (byte) ((int) 4292416025296659322L ^ 0x6322);
        key[0x701 ^ (int) -7699590701922646272L] = (byte) ((int) 6323914742893136502L ^ 0xffffb5be);
        key[0x7bfd ^ (int) 1632550965091531761L] = (byte) ((int) -3082256363414333174L ^ 0xffffa6f1);
        key[(int) -7677948404667775775L ^ 0x4e6] = (byte) (0x5d5f ^ (int) -2874719605186601631L);
        key[0x6d3b ^ (int) -314307330218889935L] = (byte) (0xffff9719 ^ (int) 4910448710950873321L);
        // Third stage: each byte is XORed with the key byte at index i modulo the key length, so
        // the key repeats across inputs longer than itself.
        for (int i = 0x7b43 ^ 0x7b43; i < obfuscatedBytes.length; i += 1) {
            data[i] = (byte) (obfuscatedBytes[i] ^ key[i % key.length]);
        }

        // new String uses the platform default charset, and splitting on an empty pattern yields
        // one piece per character, with the limit leaving the rest in the last piece.
        Object[] split = new String(data).split("", 0x661b ^ 0x661f);

        // The split pieces fill the leading slots of args, and lookup and the expected call type
        // go into fixed slots so createHandle finds everything by index. If the text yields fewer
        // pieces than are copied, arraycopy throws IndexOutOfBoundsException.
        Object[] args = new Object[(int) 1984783676872863864L ^ 0x307e];
        System.arraycopy(split, 0x293d ^ 0x293d,
                args, 0x6ae7 ^ (int) -6858722902359905561L, 0x55fe ^ (int) -8861835957758831110L);
        args[0x3b56 ^ (int) -9198250395183334574L] = lookup;
        args[(int) -862389923632627912L ^ 0x3f3d] = type;
        // Wrapping the handle in a ConstantCallSite means its target can never be relinked.
        return constantSite(createHandle(args));
    }

    /**
     * A non-primitive element makes getAsString throw, and text that is not in UUID form makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID deserializeUuid(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return textToUuid(elementToText(json));
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Gson calls this raw overload, and the typed work happens in deserializeUuid by way of
        // linkDeserialize.
        return linkDeserialize(this, json, typeOfT, context);
    }

    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast makes a non-UUID value throw ClassCastException before anything is written.
        return linkSerialize(this, (UUID) src, typeOfSrc, context);
    }

    public static Object constantSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    public static Object createHandle(Object[] args) {
        try {
            try {
                // By index, args supplies the kind as decimal text, the lookup, the owner class
                // name, the method name, the descriptor, a class whose loader resolves the
                // descriptor, and the caller class. The caller class is resolved on every branch,
                // so it must load even for static or virtual lookups. asType then adapts the
                // handle to the requested call type and throws if the types are incompatible.
                return ((MethodHandle) findMethodHandle(Integer.parseInt((String) args[(int) -6108357571326746171L ^ 0x61c6]), args[0x7fff ^ (int) -2147664191245221893L], Class.forName((String) args[0x6e50 ^ (int) -4327591489623265712L]), args[0x36d3 ^ 0x36d2], MethodType.fromMethodDescriptorString((String) args[(int) 6900245903148328934L ^ 0x27e4], Class.forName(args[(int) -2674922502580333769L ^ 0x1333].toString()).getClassLoader()), Class.forName(args[0x532a ^ 0x532e].toString()))).asType((MethodType) args[0x24b5 ^ 0x24b0]);
            } catch (Throwable error) {
                throw error;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape without being declared or wrapped, and
     * the RuntimeException return type only lets callers write throw rethrow(error).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    private static String uuidToText(Object uuid) {
        // Slot 0 caches the result of linking a String(Object) site, and a LinkageError is cached
        // too. The conversion below runs directly whatever the outcome.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // A null uuid throws NullPointerException, which is passed on with its original type.
            return ((UUID) uuid).toString();
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by every linking slot. A reflective failure is
        // turned into the matching LinkageError and cached, so later calls rethrow it from get
        // instead of retrying.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StorageManager$UUIDSerializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The three Object parameters and Object result have the same shape as decodeArgs(lookup,
        // hex, type).
        Class<?>[] types = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType textType() {
        // Shared by slots 0 and 3: one Object in, String out.
        Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }

    private static UUID textToUuid(String text) {
        // Slot 2 links a UUID(String) site, and the parse below throws IllegalArgumentException on
        // malformed text.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", textToUuidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return UUID.fromString(text);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodType textToUuidType() {
        Class<?>[] types = {String.class};
        return MethodType.methodType(UUID.class, types);
    }

    private static String elementToText(Object element) {
        // Slot 3 reuses textType because reading a JsonElement as text has the same
        // Object-to-String shape as uuidToText.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((JsonElement) element).getAsString();
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static UUID linkDeserialize(Object serializer, JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Slot 4's site type takes the serializer as a plain Object receiver, followed by the
        // deserializer arguments.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", deserializeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return ((StorageManager$UUIDSerializer) serializer).deserializeUuid(json, typeOfT, context);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodType deserializeType() {
        Class<?>[] types = {Object.class, JsonElement.class, Type.class, JsonDeserializationContext.class};
        return MethodType.methodType(UUID.class, types);
    }

    private static JsonElement linkSerialize(Object serializer, UUID src, Type typeOfSrc, JsonSerializationContext context) {
        // Slot 5 mirrors slot 4 for serialization, with the UUID as the second parameter.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", serializeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((StorageManager$UUIDSerializer) serializer).serialize(src, typeOfSrc, context);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodType serializeType() {
        Class<?>[] types = {Object.class, UUID.class, Type.class, JsonSerializationContext.class};
        return MethodType.methodType(JsonElement.class, types);
    }

    private static final class Linkage {
        /**
         * One slot per linking site: 0 uuidToText, 1 the bootstrap handle, 2 textToUuid, 3
         * elementToText, 4 linkDeserialize and 5 linkSerialize. keep writes each slot at most
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        /**
         * value is set after a successful link, and error after a failed one.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win, and a later writer drops its own
            // result and returns the stored one, so all callers see one outcome per slot.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown as the same LinkageError instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments arrive as lookup, name and expected type, so args[2] is the type
                // checked below. Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError, which is a LinkageError that the callers' catch blocks
                // cache.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap is accepted only if it takes at least two parameters with a Lookup
                // first. Its result then goes through an identity handle of the type in args[2],
                // which converts it or throws on a mismatch.
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
            // exception, and IncompatibleClassChangeError for anything else.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The error's cause is the exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * This works like rethrow and lets conversion failures reach Gson with their original
         * type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
