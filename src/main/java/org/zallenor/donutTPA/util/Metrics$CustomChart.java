/*
 * Builds the JSON request object for one chart, and holds static helpers that link method handles
 * lazily and decrypt Base64 input with a key derived from a password. Class initialization runs
 * initFirst, which fills iv, and then initSecond, which allocates strings, so both exist before
 * any constructor reads strings. On first call each helper stores either a linked value or the
 * LinkageError that linking raised in its own slot of Linkage.cells, and that slot is never
 * replaced. Some helpers then call the library method directly, while others invoke the stored
 * call site's target. Subclasses supply getChartData, and getRequestJsonObject wraps the result
 * together with the chart id.
 */
package org.zallenor.donutTPA.util;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a custom chart.
 */
public abstract class Metrics$CustomChart {

    /**
     * Static array that initStrings allocates during class initialization. The constructor and
     * getRequestJsonObject read entries from it by computed index.
     */
    public static String[] strings;
    /**
     * Set once in the constructor, which rejects null, so it is never null after construction.
     */
    private final String chartId;
    /**
     * Filled by initIv during class initialization and passed to decrypt as the cipher's
     * initialization vector.
     */
    public static byte[] iv;

    static {
        // The order matters. initFirst builds iv before initSecond allocates strings, and both
        // finish before any instance exists, because the constructor already reads strings.
        initFirst();
        initSecond();
    }

    /**
     * Rejects a null id with IllegalArgumentException, so getRequestJsonObject can always add the
     * id property.
     */
    protected Metrics$CustomChart(String chartId) {
        if (chartId == null) {
            throw new IllegalArgumentException(strings[0xf3e ^ (int) 792162496763924285L]);
        }
        this.chartId = chartId;
    }

    /**
     * Adds the chart id first, then the subclass data under a second key, then builds the object.
     * It returns null when the data is null or when any Throwable is raised along the way. A
     * failure is passed to errorLogger only when logErrors is true.
     */
    public Metrics$JsonObjectBuilder$JsonObject getRequestJsonObject(
            BiConsumer<String, Throwable> errorLogger, boolean logErrors) {
        Metrics$JsonObjectBuilder builder = new Metrics$JsonObjectBuilder();
        addStringProperty(builder, strings[0x1f15 ^ (int) -8803992003936248047L], chartId);
        try {
            // Goes through the static helper, which calls this instance's abstract getChartData.
            // Exceptions it rethrows unchecked are still caught by the catch below.
            Metrics$JsonObjectBuilder$JsonObject data = getChartData(this);
            if (data == null) {
                // If the data is null we don't send the chart.
                return null;
            }
            addObjectProperty(builder, strings[0x5e6c ^ (int) -7707941952297083287L], data);

        } catch (Throwable t) {
            if (logErrors) {
                // String concatenation turns the id into the logger's first argument. The
                // constructor guarantees the id is not null.
                logError(errorLogger, "" + chartId, t);
            }
            return null;
        }

        // Runs only when data was non-null and both properties were added without error.
        return buildObject(builder);
    }

    /**
     * Subclasses return the chart's data object. A null return makes getRequestJsonObject return
     * null for the whole chart.
     */
    protected abstract Metrics$JsonObjectBuilder$JsonObject getChartData();

    /**
     * Fills slot 0 on first use and stores a LinkageError instead of throwing it. The slot's value
     * is not read here, so initIv still runs even when linking failed.
     */
    private static void initFirst() {
        var cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // Calls the bootstrap with this class's lookup, a name and the no-argument void
                // type, and keeps the checked call site.
                cell = Linkage.keep(0, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", voidType()), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(0, null, e);
            }
        }
        try {
            initIv();
        } catch (Throwable e) {
            // Rethrows whatever initIv raised without wrapping it. During class initialization
            // this surfaces as a failure of the static initializer.
            throw Linkage.pass(e);
        }
    }
    /**
     * Holds either a linked value or the LinkageError raised while linking it, in one of a fixed
     * number of shared slots.
     */
    private static final class Linkage {
        /**
         * Slots 0 to 24 are each claimed by exactly one helper of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(25);
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only the first writer's cell is stored, because compareAndSet succeeds only while the
         * slot is null. A thread that loses the race gets back the winner's cell, so every caller
         * sees the same value or error.
         */
        static Linkage keep(int idx, Object value, LinkageError error) { cells.compareAndSet(idx, null, new Linkage(value, error)); return cells.get(idx); }
        /**
         * Rethrows the stored error on every call, so a slot whose linking failed fails the same
         * way each time it is used.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with args, which are lookup, name and type. It requires the result
         * to be a CallSite whose target type equals args[2]. Errors pass through unchanged, and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Requires a bootstrap of at least two parameters whose first is a Lookup. It passes the
         * bootstrap's result through an identity handle for the class in args[2], so a result of
         * the wrong type fails and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Maps a reflective exception to the matching LinkageError, or returns its cause if that
         * cause already is one. For example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception. Any type not listed becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }

    /**
     * Allocates iv with a computed length and then sets each element from a computed index and a
     * computed value. Calling it again replaces the whole array.
     */
    public static void initIv() {
        iv = new byte[0x347c ^ (int) 7361058987355157612L];
        // The byte cast keeps only the low eight bits of each XOR result, so wide constants still
        // yield a single byte.
        iv[0x5add ^ 0x5ada] = (byte) (0xfffff88d ^ 0x733);
        iv[0x46d9 ^ (int) 3158157549455296212L] = (byte) (0xffff8a67 ^ 0x75e6);
        iv[0x1c58 ^ 0x1c59] = (byte) (0x4483 ^ 0x44cf);
        iv[(int) 8480177712068044177L ^ 0x2591] = (byte) (0x54dc ^ 0x54a7);
        iv[(int) 2779970556462660129L ^ 0x7a22] = (byte) ((int) 684013450724144835L ^ 0xffff8937);
        iv[(int) 752047781392184899L ^ 0x764a] = (byte) (0xffff9c19 ^ 0x63dc);
        iv[0x17ab ^ 0x17a9] = (byte) (0xffffe8d3 ^ 0x1701);
        iv[0x7534 ^ (int) 8788925374626034993L] = (byte) ((int) -5507537323593548430L ^ 0x3d29);
        iv[0x74d9 ^ 0x74d6] = (byte) (0xffff8ed4 ^ (int) -5138445237382778582L);
        iv[(int) 2985736890516263605L ^ 0x52be] = (byte) (0x791c ^ 0x7962);
        iv[0x3289 ^ (int) -6741550344779582843L] = (byte) (0x605e ^ (int) -9109157590754893750L);
        iv[(int) 4575374960452728445L ^ 0x7675] = (byte) (0xffffbdfa ^ 0x4250);
        iv[(int) 2924440083635373588L ^ 0x61e] = (byte) (0xffffddee ^ 0x226a);
        iv[(int) 2449637981707831694L ^ 0x980] = (byte) ((int) 288407457653336608L ^ 0x2a45);
        iv[(int) 5455476345666551391L ^ 0x3e5b] = (byte) (0xffffbdb7 ^ (int) 2632422310832783918L);
        iv[0x407b ^ (int) 3563250807455367293L] = (byte) (0x2824 ^ 0x2821);
    }


        /**
         * Chooses the lookup kind by comparing kind with two computed constants. The first gives
         * findStatic, the second findVirtual, and any other value findSpecial, with caller as the
         * special caller.
         */
        public static Object findHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object caller) throws IllegalAccessException, NoSuchMethodException {
            return (((Integer) kind).intValue() == (0x26a9 ^ (int) -3581838438069950510L))?((MethodHandles.Lookup) lookup).findStatic((Class<?>) owner, (String) name, (MethodType) type):(((Integer) kind).intValue() == (0x2cc3 ^ (int) -3783755119921697794L))?((MethodHandles.Lookup) lookup).findVirtual((Class<?>) owner, (String) name, (MethodType) type):((MethodHandles.Lookup) lookup).findSpecial((Class<?>) owner, (String) name, (MethodType) type, (Class) caller);
        }

        /**
         * Reads the fields of parts by computed index: a kind parsed from text, the lookup, the
         * owner class name, the method name, a method descriptor resolved with another named
         * class's loader, and a caller class name. The found handle is then adapted with asType to
         * the MethodType stored in parts. A missing class raises ClassNotFoundException from
         * Class.forName.
         */
        public static Object resolveHandle(Object[] parts) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
            try {
                return ((MethodHandle) findHandle(Integer.parseInt((String) parts[0x695c ^ (int) 8155292513054255455L]), parts[(int) 3651344486526634416L ^ 0x49b4], Class.forName((String) parts[0x28a6 ^ (int) 7190901239310198950L]), parts[(int) 6970178205634270488L ^ 0x1519], MethodType.fromMethodDescriptorString((String) parts[(int) 7742453225701247690L ^ 0xac8], Class.forName(parts[0x3a1c ^ 0x3a18].toString()).getClassLoader()), Class.forName(parts[(int) -7894919977684144647L ^ 0x6dfd].toString()))).asType((MethodType) parts[0x27b9 ^ (int) 1654409728698099644L]);
            } catch (Throwable e) {
                throw e;
            }
        }

        /**
         * Decrypts the input string with AES, using a key derived from the given password.
         *
         * @param encoded the Base64 encoded input
         * @param key the password the key is derived from
         * @param iv the initialization vector
         * @return the decrypted text
         */
        public static String decrypt(String encoded, String key, byte[] iv) throws UnsupportedEncodingException {
            // The decoded bytes hold a salt prefix followed by the cipher text. Input shorter than
            // that prefix makes the data array's length negative, and the allocation then throws
            // NegativeArraySizeException.
            byte[] encBytes = decodeBase64(base64Decoder(), encoded);


            //get the salt (placeholder values)
            byte[] salt = new byte[(int) 476254990579561495L ^ 0x7407];
            "".length();
            int unused0 = 0x65f1 ^ (int) 5839566285876258293L;
            int unused1 = (int) -8823593745048925502L ^ 0xba79a51e;
            "".length();
            int unused2 = (int) -5873350197978825503L ^ 0x7cee;
            "".length();
            int unused3 = (int) 8061237312001941299L ^ 0x1f30;
            "".length();
            int unused4 = 0x7280 ^ (int) 8939850237644665479L;
            "".length();
            int unused5 = (int) -4691645660800203533L ^ 0x44fe;
            "".length();
            int unused6 = 0x331 ^ 0x332;
            "".length();
            int unused7 = (int) 4939554072228276932L ^ 0x2ac0;

            //get the data
            byte[] data = new byte[encBytes.length - (0x615f ^ (int) 6492991112662245759L)];

            //copy the salt and the data out of encBytes
            copySaltBytes(encBytes, 0x28e5 ^ (int) 3725412224043329765L, salt, (int) -7034746428974928383L ^ 0x6e01, 0x330 ^ (int) 5051679545019597600L);
            // The same computed amount serves as the source offset and as the length subtracted,
            // so this copies every byte that follows the salt.
            copyDataBytes(encBytes, 0x1c96 ^ 0x1cb6, data, 0x3496 ^ (int) -8469140556650367850L, encBytes.length - ((int) 3630864201263633140L ^ 0x52d4));

            //generate a key
            char[] password = toCharArray(key);
            int unused8 = (int) 5854582028413990673L ^ 0xff331b0f;
            // PBEKeySpec takes the password, the salt, an iteration count and a key length in
            // bits. The last two are computed here, and the same password and salt always yield
            // the same key.
            PBEKeySpec spec = new PBEKeySpec(password, salt, 0x1b97 ^ 0x1b32, 0x4bf7 ^ 0x4af7);
            "".length();
            int unused9 = (int) 7772515093375373908L ^ 0x5245;
            "".length();
            int unused10 = 0x2c97 ^ (int) 3213204191078001808L;
            // Asks the factory to derive a secret from the spec and uses its raw encoded bytes as
            // an AES key.
            byte[] keyBytes = getEncoded(generateSecret(getSecretKeyFactory(""), spec));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            //decrypt the data
            var cipher = getCipher("");
            // The cipher mode is computed, and the IV comes from the caller rather than from the
            // encoded input.
            initCipher(cipher, 0x7202 ^ (int) 3406106814612271616L, keySpec, new IvParameterSpec(iv));

            //add the decrypted data to bytes
            byte[] bytes = doFinal(cipher, data);
            "".length();
            int unused11 = (int) -3990289501502040968L ^ 0x146b;
            // Names the charset by string, which is why the method declares
            // UnsupportedEncodingException.
            return new String(bytes, "");
        }
        /**
         * Decodes the name into text, Base64-decodes it and XORs each byte with a repeating key.
         * It then splits the result into fields, adds the caller's lookup and type, and resolves
         * the handle the fields describe. The handle is returned wrapped in a ConstantCallSite.
         */
        public static Object bootstrap(Object lookup, Object name, Object type)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
            StringBuilder builder = new StringBuilder();

            // Hex-decode the name into Base64 text
            for (int i = 0x3ce0 ^ (int) -391263317278049056L; i < ((String) name).length(); i += 2) {
                // Each step takes a fixed-size chunk of name and parses it as one character with a
                // computed radix. Math.min keeps the last chunk inside the string when the length
                // is not a multiple of the step.
                builder.append(
                        ((char) Integer.parseInt(
                                ((String)name).substring(
                                        i,
                                        Math.min(
                                                i
                                                        + (0x3b07 ^ 0x3b05),
                                                ((String)name).length())),
                                0x755e ^ 0x754e)));
            }

            // XOR-decode the Base64 payload
            byte[] decoded = Base64.getDecoder().decode(builder.toString());
            // The output has the same length as the decoded input, one byte for each byte.
            byte[] plain = new byte[decoded.length];
            // placeholder key
            byte[] key = new byte[0x258c ^ (int) -5212222703829768804L];
            "".length();
            int unused0 = 0x3b3e ^ 0x3b31;
            "".length();
            int unused1 = (int) 3688227750109259236L ^ 0x25eb;
            int unused2 = 0x651071a3 ^ 0x5333;
            int unused3 = 0x617b10b8 ^ (int) -563889172574625231L;
            "".length();
            int unused4 = 0x6518 ^ (int) -2803362395760597735L;
            int unused5 = (int) 1682783407936913894L ^ 0x8ce2915a;
            int unused6 = (int) -1986667612737624570L ^ 0x95b78e23;
            int unused7 = 0xf59729bf ^ 0x6375;
            int unused8 = 0x2076dc50 ^ 0x5924;
            int unused9 = 0xeb7a9c84 ^ 0x75d0;

            // The modulo wraps the key index, so the key repeats across inputs longer than itself.
            for (int i = (int) 1107792925616812544L ^ (int) 1107792925616812544L; i < decoded.length; i++) {
                byte keyByte = key[i % key.length];
                plain[i] = (byte) (decoded[i] ^ keyByte);
            }

            // Uses the platform default charset to turn the bytes into text.
            String decodedString = new String(plain);

            // Split the decoded text into its fields
            String[] argumentStrings = decodedString.split("", (int)-1716856706345987413L ^ (int)0x12af);

            // Its slots match the indexes that resolveHandle reads.
            Object[] objectArgs = new Object[0xd99 ^ 0xd9f];


            // Copy the decoded fields into the argument array
            System.arraycopy(argumentStrings, (int) -1600650275889078276L ^ (int) 0x1ffc, objectArgs, 0x52c7 ^ (int) 0x52c7, 0x3fd5 ^ (int) 0x3fd1);

            // The lookup and type are stored after the field copy, so these slots hold the
            // caller's objects rather than decoded text.
            objectArgs[(int) 3371635896720842735L ^ 0x5feb] = lookup;
            // resolveHandle later reads this type as the target of asType.
            objectArgs[0x4382 ^ (int) 0x4387] = type;

            // A ConstantCallSite never changes its target, so each bootstrap result is fixed once
            // linked.
            return toCallSite(resolveHandle(objectArgs));
        }

        /**
         * Casts the handle, so a value that is not a MethodHandle raises ClassCastException.
         */
        public static Object toCallSite(Object handle) {
            return new ConstantCallSite((MethodHandle) handle);
        }

        /**
         * Fills slot 4 on first use, then calls the subclass's getChartData directly. A non-chart
         * instance fails the cast, and any throwable is rethrown without wrapping.
         */
        private static Metrics$JsonObjectBuilder$JsonObject getChartData(Object instance) {
            Linkage cell = Linkage.cells.get(4);
            if (cell == null) {
                try {
                    cell = Linkage.keep(4, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", objectArgType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(4, null, e);
                }
            }
            try {
                return ((Metrics$CustomChart) instance).getChartData();
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes a method that takes one Object and returns a JSON object. buildObject and
         * getChartData both link with it.
         */
        private static MethodType objectArgType() {
            Class<?>[] parameterTypes = { Object.class };
            return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, parameterTypes);
        }

        /**
         * Adds a string property to the given builder.
         */
        private static Metrics$JsonObjectBuilder addStringProperty(Object instance, String key, String value) {
            // Fills slot 3 on first use, then appends the string field straight to the builder and
            // returns what appendField returns.
            Linkage cell = Linkage.cells.get(3);
            if (cell == null) {
                try {
                    cell = Linkage.keep(3, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", stringPropertyType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(3, null, e);
                }
            }
            try {
                return ((Metrics$JsonObjectBuilder) instance).appendField(key, value);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes a method that takes the builder as an Object plus two strings and returns the
         * builder.
         */
        private static MethodType stringPropertyType() {
            Class<?>[] parameterTypes = { Object.class, String.class, String.class };
            return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameterTypes);
        }

        /**
         * Adds an object property to the given builder.
         */
        private static Metrics$JsonObjectBuilder addObjectProperty(Object instance, String key, Metrics$JsonObjectBuilder$JsonObject value) {
            // Fills slot 5 on first use, then appends the nested JSON object to the builder under
            // key.
            Linkage cell = Linkage.cells.get(5);
            if (cell == null) {
                try {
                    cell = Linkage.keep(5, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", objectPropertyType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(5, null, e);
                }
            }
            try {
                return ((Metrics$JsonObjectBuilder) instance).appendField(key, value);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Differs from stringPropertyType only in the value parameter, which is a JSON object.
         */
        private static MethodType objectPropertyType() {
            Class<?>[] parameterTypes = { Object.class, String.class, Metrics$JsonObjectBuilder$JsonObject.class };
            return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameterTypes);
        }

        /**
         * Fills slot 6 on first use, then casts logger to a raw BiConsumer and passes it the key
         * and the throwable. Anything the logger throws is rethrown unchanged.
         */
        private static void logError(Object logger, Object key, Object throwable) {
            Linkage cell = Linkage.cells.get(6);
            if (cell == null) {
                try {
                    cell = Linkage.keep(6, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", logErrorType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(6, null, e);
                }
            }
            try {
                ((BiConsumer) logger).accept(key, throwable);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes three Object parameters with no result, matching logError's own shape.
         */
        private static MethodType logErrorType() {
            Class<?>[] parameterTypes = { Object.class, Object.class, Object.class };
            return MethodType.methodType(void.class, parameterTypes);
        }

        /**
         * Fills slot 7 on first use, then calls build on the builder and returns the finished
         * object.
         */
        private static Metrics$JsonObjectBuilder$JsonObject buildObject(Object instance) {
            Linkage cell = Linkage.cells.get(7);
            if (cell == null) {
                try {
                    cell = Linkage.keep(7, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", objectArgType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(7, null, e);
                }
            }
            try {
                return ((Metrics$JsonObjectBuilder) instance).build();
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes a method with no parameters and no result. initFirst and initSecond link with
         * it.
         */
        private static MethodType voidType() {
            Class<?>[] parameterTypes = {  };
            return MethodType.methodType(void.class, parameterTypes);
        }

        /**
         * Fills slot 2 on first use, then allocates strings. It runs after initFirst in the static
         * initializer.
         */
        private static void initSecond() {
            Linkage cell = Linkage.cells.get(2);
            if (cell == null) {
                try {
                    cell = Linkage.keep(2, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", voidType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(2, null, e);
                }
            }
            try {
                initStrings();
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Replaces strings with a new array of computed length. The constructor and
         * getRequestJsonObject index into this array.
         */
        public static void initStrings() {
            strings = new String[(int) -741369285808479947L ^ 0x2133];
            "".length();
            int unused0 = 0x64fd ^ (int) -6742566942063696658L;
            "".length();
            int unused1 = 0x64f5 ^ (int) 3655263004234114278L;
            int unused2 = 0x58a50fdb ^ 0x58d2;
            int unused3 = 0x70d19d32 ^ (int) -1498140036577611660L;
        }


        /**
         * Fills slot 8 on first use, then invokes the stored call site's target. invokeExact needs
         * the exact static type (String, String, byte[]) to String, so a target of any other type
         * raises WrongMethodTypeException. A failed link is rethrown from cell.get on every call.
         */
        private static String decryptString0(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(8);
            if (cell == null) {
                try {
                    cell = Linkage.keep(8, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(8, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Shared by all six string helpers and matches the parameter list of decrypt.
         */
        private static MethodType decryptType() {
            Class<?>[] parameterTypes = { String.class, String.class, byte[].class };
            return MethodType.methodType(String.class, parameterTypes);
        }

        /**
         * Works the same way as decryptString0 but uses its own slot 9, so it links and fails
         * independently.
         */
        private static String decryptString1(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(9);
            if (cell == null) {
                try {
                    cell = Linkage.keep(9, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(9, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Same as decryptString0 but uses slot 10.
         */
        private static String decryptString2(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(10);
            if (cell == null) {
                try {
                    cell = Linkage.keep(10, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(10, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Same as decryptString0 but uses slot 11.
         */
        private static String decryptString3(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(11);
            if (cell == null) {
                try {
                    cell = Linkage.keep(11, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(11, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Same as decryptString0 but uses slot 12.
         */
        private static String decryptString4(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(12);
            if (cell == null) {
                try {
                    cell = Linkage.keep(12, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(12, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Same as decryptString0 but uses slot 13.
         */
        private static String decryptString5(String encoded, String key, byte[] iv) {
            Linkage cell = Linkage.cells.get(13);
            if (cell == null) {
                try {
                    cell = Linkage.keep(13, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(13, null, e);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(encoded, key, iv);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Fills slot 14 on first use, then invokes the target with the decoder and the input text
         * and returns the decoded bytes. decrypt relies on it as its first step.
         */
        private static byte[] decodeBase64(Object instance, String input) {
            Linkage cell = Linkage.cells.get(14);
            if (cell == null) {
                try {
                    cell = Linkage.keep(14, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(14, null, e);
                }
            }
            try {
                return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(instance, input);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * The decoder travels as an Object, so the exact invocation below must pass its argument
         * as Object too.
         */
        private static MethodType decodeType() {
            Class<?>[] parameterTypes = { Object.class, String.class };
            return MethodType.methodType(byte[].class, parameterTypes);
        }

        /**
         * Fills slot 15 on first use, then invokes the no-argument target and returns the decoder
         * that decodeBase64 receives.
         */
        private static Base64.Decoder base64Decoder() {
            Linkage cell = Linkage.cells.get(15);
            if (cell == null) {
                try {
                    cell = Linkage.keep(15, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(15, null, e);
                }
            }
            try {
                return (Base64.Decoder) ((CallSite) cell.get()).getTarget().invokeExact();
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes a method with no parameters that returns a Base64 decoder.
         */
        private static MethodType decoderType() {
            Class<?>[] parameterTypes = {  };
            return MethodType.methodType(Base64.Decoder.class, parameterTypes);
        }

        /**
         * Fills slot 16 on first use, then invokes a target with the source, source offset,
         * destination, destination offset and length, in that order. decrypt uses it to copy the
         * salt.
         */
        private static void copySaltBytes(Object from, int fromIndex, Object to, int toIndex, int length) {
            Linkage cell = Linkage.cells.get(16);
            if (cell == null) {
                try {
                    cell = Linkage.keep(16, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", copyType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(16, null, e);
                }
            }
            try {
                ((CallSite) cell.get()).getTarget().invokeExact(from, fromIndex, to, toIndex, length);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Shared with copyDataBytes. The parameter order matches that of System.arraycopy.
         */
        private static MethodType copyType() {
            Class<?>[] parameterTypes = { Object.class, int.class, Object.class, int.class, int.class };
            return MethodType.methodType(void.class, parameterTypes);
        }

        /**
         * Same shape as copySaltBytes but uses its own slot 17. decrypt uses it to copy the cipher
         * text after the salt.
         */
        private static void copyDataBytes(Object from, int fromIndex, Object to, int toIndex, int length) {
            Linkage cell = Linkage.cells.get(17);
            if (cell == null) {
                try {
                    cell = Linkage.keep(17, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", copyType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(17, null, e);
                }
            }
            try {
                ((CallSite) cell.get()).getTarget().invokeExact(from, fromIndex, to, toIndex, length);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Fills slot 18 on first use and returns the char array the target produces, which decrypt
         * uses as the password for key derivation.
         */
        private static char[] toCharArray(Object instance) {
            Linkage cell = Linkage.cells.get(18);
            if (cell == null) {
                try {
                    cell = Linkage.keep(18, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", toCharArrayType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(18, null, e);
                }
            }
            try {
                return (char[]) ((CallSite) cell.get()).getTarget().invokeExact(instance);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes one Object parameter with a char array result.
         */
        private static MethodType toCharArrayType() {
            Class<?>[] parameterTypes = { Object.class };
            return MethodType.methodType(char[].class, parameterTypes);
        }

        /**
         * Fills slot 19 on first use and returns the raw bytes of the derived secret, which
         * decrypt turns into the AES key.
         */
        private static byte[] getEncoded(Object instance) {
            Linkage cell = Linkage.cells.get(19);
            if (cell == null) {
                try {
                    cell = Linkage.keep(19, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", getEncodedType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(19, null, e);
                }
            }
            try {
                return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(instance);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes one Object parameter with a byte array result.
         */
        private static MethodType getEncodedType() {
            Class<?>[] parameterTypes = { Object.class };
            return MethodType.methodType(byte[].class, parameterTypes);
        }

        /**
         * Fills slot 20 on first use and invokes the target with the factory and the key spec to
         * derive a secret.
         */
        private static SecretKey generateSecret(Object instance, KeySpec spec) {
            Linkage cell = Linkage.cells.get(20);
            if (cell == null) {
                try {
                    cell = Linkage.keep(20, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", generateSecretType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(20, null, e);
                }
            }
            try {
                return (SecretKey) ((CallSite) cell.get()).getTarget().invokeExact(instance, spec);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Keeps the spec typed as KeySpec, so the exact invocation must pass it with that static
         * type.
         */
        private static MethodType generateSecretType() {
            Class<?>[] parameterTypes = { Object.class, KeySpec.class };
            return MethodType.methodType(SecretKey.class, parameterTypes);
        }

        /**
         * Fills slot 21 on first use and returns the factory for the given algorithm name.
         */
        private static SecretKeyFactory getSecretKeyFactory(String algorithm) {
            Linkage cell = Linkage.cells.get(21);
            if (cell == null) {
                try {
                    cell = Linkage.keep(21, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", factoryType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(21, null, e);
                }
            }
            try {
                return (SecretKeyFactory) ((CallSite) cell.get()).getTarget().invokeExact(algorithm);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes one String parameter returning a SecretKeyFactory.
         */
        private static MethodType factoryType() {
            Class<?>[] parameterTypes = { String.class };
            return MethodType.methodType(SecretKeyFactory.class, parameterTypes);
        }

        /**
         * Fills slot 22 on first use and returns the cipher for the given transformation name.
         */
        private static Cipher getCipher(String algorithm) {
            Linkage cell = Linkage.cells.get(22);
            if (cell == null) {
                try {
                    cell = Linkage.keep(22, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", cipherType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(22, null, e);
                }
            }
            try {
                return (Cipher) ((CallSite) cell.get()).getTarget().invokeExact(algorithm);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes one String parameter returning a Cipher.
         */
        private static MethodType cipherType() {
            Class<?>[] parameterTypes = { String.class };
            return MethodType.methodType(Cipher.class, parameterTypes);
        }

        /**
         * Fills slot 23 on first use and invokes the target with the cipher, mode, key and
         * parameter spec. It must run before doFinal.
         */
        private static void initCipher(Object instance, int mode, Key key, AlgorithmParameterSpec spec) {
            Linkage cell = Linkage.cells.get(23);
            if (cell == null) {
                try {
                    cell = Linkage.keep(23, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", initCipherType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(23, null, e);
                }
            }
            try {
                ((CallSite) cell.get()).getTarget().invokeExact(instance, mode, key, spec);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * The key and spec parameters are typed as interfaces, so callers must pass them with
         * exactly those static types.
         */
        private static MethodType initCipherType() {
            Class<?>[] parameterTypes = { Object.class, int.class, Key.class, AlgorithmParameterSpec.class };
            return MethodType.methodType(void.class, parameterTypes);
        }

        /**
         * Fills slot 24 on first use and returns the output of processing the whole input in one
         * final step.
         */
        private static byte[] doFinal(Object instance, byte[] input) {
            Linkage cell = Linkage.cells.get(24);
            if (cell == null) {
                try {
                    cell = Linkage.keep(24, Linkage.site(findBootstrap(), MethodHandles.lookup(), "", doFinalType()), null);
                } catch (LinkageError e) {
                    cell = Linkage.keep(24, null, e);
                }
            }
            try {
                return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(instance, input);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }

        /**
         * Describes an Object cipher plus a byte array input returning the output bytes.
         */
        private static MethodType doFinalType() {
            Class<?>[] parameterTypes = { Object.class, byte[].class };
            return MethodType.methodType(byte[].class, parameterTypes);
        }

        /**
         * Looks up, by the given name, a static method of this class with the bootstrap signature
         * and keeps it in slot 1. A reflective failure is stored as the matching LinkageError.
         * Because slots are never reset, a failed lookup is not retried and every later call
         * rethrows the same error.
         */
        private static MethodHandle findBootstrap() {
            Linkage cell = Linkage.cells.get(1);
            if (cell == null) {
                try {
                    cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Metrics$CustomChart.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    cell = Linkage.keep(1, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    cell = Linkage.keep(1, null, e);
                }
            }
            return (MethodHandle) cell.get();
        }

        /**
         * Three Object parameters and an Object result, the same shape as bootstrap, which
         * receives the lookup, name and type.
         */
        private static MethodType bootstrapType() {
            Class<?>[] parameterTypes = { Object.class, Object.class, Object.class };
            return MethodType.methodType(Object.class, parameterTypes);
        }

}
