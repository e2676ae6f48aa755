/*
 * Supplies a single-value chart: getChartData runs the stored Callable, and a nonzero result
 * becomes a one-field JSON object, while zero yields null. Most helper calls go through method
 * handles that are linked lazily. Each private static helper owns one slot in Linkage.cells. It
 * builds a call site by passing a lookup, a name and an expected MethodType to the bootstrap
 * method, then caches either the site or the LinkageError. bootstrap turns an encoded descriptor
 * into a lookup kind, class, method name and descriptor, which resolveHandle and findMethodHandle
 * turn into a MethodHandle fixed in a ConstantCallSite. decrypt derives an AES key from a password
 * and a salt stored in front of the ciphertext.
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Metrics$SingleLineChart extends Metrics$CustomChart {
    /**
     * Queried on every getChartData call. Its Integer result is the only value the chart reports,
     * and the field is never replaced after construction.
     */
    private final Callable<Integer> callable;
    /**
     * Shared by all instances. getChartData reads the chart field key from one entry, and
     * initSecond allocates the array during class initialization.
     */
    public static String[] strings;
    /**
     * Allocated by initKeyData, which initFirst calls from the static initializer.
     */
    public static byte[] keyData;

    static {
        // Runs initFirst and then initSecond. Each ensures its own call-site cell (0 and 2) is
        // filled, then allocates keyData or strings. A failure from those allocators propagates
        // out of class initialization.
        initFirst();
        initSecond();
    }

    /**
     * Chooses a lookup by the integer kind: one code selects findStatic, a second selects
     * findVirtual, and any other value selects findSpecial with caller as the special caller.
     * caller is ignored in the first two cases. All arguments arrive as Object and are cast, so a
     * wrong type surfaces as ClassCastException.
     */
    public static Object findMethodHandle(final Object kind, final Object lookup, final Object owner, final Object name, final Object type, final Object caller) throws IllegalAccessException, NoSuchMethodException {
        return (((int) kind == (0x21f5 ^ 0x21b6)) ? (((MethodHandles.Lookup) lookup).findStatic((Class<?>) owner, (String) name, (MethodType) type)) : (((int) kind == ((int) -6482801388651777496L ^ 0x5863)) ? (((MethodHandles.Lookup) lookup).findVirtual((Class<?>) owner, (String) name, (MethodType) type)) : (((MethodHandles.Lookup) lookup).findSpecial((Class<?>) owner, (String) name, (MethodType) type, (Class<?>) caller))));
    }

    @Override
    protected Metrics$JsonObjectBuilder$JsonObject getChartData() {
        final int amount;
        // callCallable runs the Callable and computeCount unboxes the Integer. A null result fails
        // with NullPointerException, and any exception from call() is rethrown unchanged through
        // Linkage.pass, even when it is checked. An amount of zero returns null, so the chart is
        // left out. Otherwise, for amount 7, the builder gets one field named by the strings entry
        // with value 7, and build() produces the object.
        return (((amount = computeCount((Integer) callCallable(this.callable))) == 0) ? null : buildChart(addChartValue(new Metrics$JsonObjectBuilder(), Metrics$SingleLineChart.strings[0x6e27 ^ 0x6e26], amount)));
    }

    // Decrypts a Base64 encoded payload with an AES key derived from the password.
    public static String decrypt(final String encoded, final String password, final byte[] iv) throws UnsupportedEncodingException {
        // decodeBase64 calls through call-site cell 7, using the decoder from cell 8. A failed
        // link in either cell throws its cached LinkageError here on every call.
        final byte[] encBytes = decodeBase64(getBase64Decoder(), encoded);
        // salt bytes: placeholder
        final byte[] salt = new byte[(int) 3598790545138266056L ^ 0x2fd8];
        "".length();
        int n = (int) -7745576491559142517L ^ 0x3b8d;
        "".length();
        int n2 = 0x110d ^ 0x111d;
        "".length();
        int n3 = 0x6258 ^ (int) 2545667635060695642L;
        int n4 = 0xf2311c6a ^ 0x6d03;
        "".length();
        int n5 = (int) 6008357323788025790L ^ 0x7fb1;
        "".length();
        int n6 = 0x1a8f ^ 0x1a88;
        "".length();
        int n7 = (int) -5178458784799885232L ^ 0x785e;
        "".length();
        int n8 = (int) -2362024376901022948L ^ 0x4b1e;
        int n9 = (int) -3880855341117711440L ^ 0x3c49304e;
        "".length();
        int n10 = (int) 5148219947293348658L ^ 0x133f;
        "".length();
        int n11 = 0x461 ^ (int) -3805754977498954656L;
        int n12 = (int) -5916457165526119937L ^ 0x415b32ee;
        int n13 = 0x3def2cc0 ^ (int) 5263099469078996495L;
        int n14 = 0xff78fdbb ^ (int) 8891156694466309856L;
        "".length();
        int n15 = (int) 812367345774236290L ^ 0x128a;
        "".length();
        int n16 = 0x417 ^ 0x415;
        // Ciphertext buffer: everything after a fixed-length prefix. A decoded input shorter than
        // that prefix makes the length negative and fails with NegativeArraySizeException before
        // any decryption.
        final byte[] data = new byte[encBytes.length - (0x7eff ^ 0x7edf)];
        // Copies the salt from offset zero of the decoded bytes. Both copies use the same site
        // shape, copyType, but separate cells.
        copyInto(encBytes, 0x155f ^ 0x155f, salt, 0x524 ^ 0x524, 0x1830 ^ 0x1820);
        // Copies the bytes after the prefix into data, so one encoded string carries both the salt
        // and the ciphertext.
        copyFrom(encBytes, (int) -5781908982742361510L ^ 0x5a7a, data, 0x1790 ^ (int) -7999348022972508272L, encBytes.length - (0x2975 ^ (int) -3860693879867037355L));
        final char[] charArray = toCharArray(password);
        int n17 = 0x311dddef ^ 0x4714;
        // The key is derived from the password characters and the salt, with a fixed iteration
        // count and key length taken from the constants here. The same password and salt always
        // give the same key bytes.
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(charArray, salt, (int) -1993388072619707993L ^ 0x719e, 0x744f ^ 0x754f);
        final byte[] keyBytes = getEncoded(generateSecret(getKeyFactory(""), pbeKeySpec));
        // Only the raw encoded bytes of the derived key are kept and rewrapped as an AES key, so
        // the derived key's own algorithm name plays no part in decryption.
        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = getCipher("");
        // The IV comes from the caller rather than from the encoded string, so decryption needs
        // the same iv that was used to encrypt.
        initCipher(cipher, (int) 707463254900750245L ^ 0x37a7, secretKeySpec, new IvParameterSpec(iv));
        // A wrong password, salt or iv usually shows up here as an exception from the cipher,
        // which Linkage.pass rethrows without wrapping.
        final byte[] decrypted = doFinal(cipher, data);
        "".length();
        int n18 = 0x1d3b ^ 0x1d3c;
        "".length();
        int n19 = 0x112 ^ 0x111;
        "".length();
        int n20 = 0x3a40 ^ 0x3a4a;
        "".length();
        int n21 = (int) -6420698704172264618L ^ 0x535e;
        return new String(decrypted, "");
    }

    public static Object toCallSite(final Object handle) {
        // Wraps the resolved handle in a ConstantCallSite, so each linked site keeps the one
        // target it was created with. Linkage.site then checks that target's type against the
        // requested type.
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * parts holds, by position, the lookup kind as a decimal string, the lookup, the owner class
     * name, the method name, and the method descriptor. It also holds a class whose loader
     * resolves the descriptor's types, and the special caller class name. Class.forName loads the
     * named classes. The handle is adapted with asType to the call-site type stored in parts, so
     * it can be invoked exactly.
     */
    public static Object resolveHandle(final Object[] parts) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        try {
            return ((MethodHandle) findMethodHandle(Integer.parseInt((String) parts[0x2b54 ^ (int) -7666759855947895977L]), parts[0x408d ^ 0x4089], Class.forName((String) parts[0x4671 ^ (int) 7916715837199763057L]), parts[(int) -8046907424201757169L ^ 0x2e0e], MethodType.fromMethodDescriptorString((String) parts[0x4e52 ^ 0x4e50], Class.forName(parts[(int) -2855555723104867094L ^ 0x2cee].toString()).getClassLoader()), Class.forName(parts[0x6c7 ^ 0x6c3].toString()))).asType((MethodType) parts[0x2874 ^ (int) -5455354617703421839L]);
        }
        catch (Throwable t) {
            // Rethrows unchanged, so NumberFormatException, ClassCastException and reflective
            // failures all reach the bootstrap caller. There Linkage.site wraps any non-Error
            // throwable in BootstrapMethodError.
            throw t;
        }
    }

    /**
     * Allocates the shared strings array that getChartData later indexes.
     */
    public static void initStrings() {
        Metrics$SingleLineChart.strings = new String[(int) 4814852321013945953L ^ 0x5663];
        final String[] strings = Metrics$SingleLineChart.strings;
        int n = (int) -2794009000666957611L ^ 0x620c99ca;
    }

    // Decodes the hex and XOR encoded call-site description in the encoded name and links its target method.
    public static Object bootstrap(final Object lookup, final Object encoded, final Object type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        final StringBuilder sb = new StringBuilder();
        // Parses two characters per step as one number. With an odd length, Math.min shortens the
        // last chunk to one character: a five-character input gives chunks at 0, 2 and 4, the last
        // being substring(4, 5).
        for (int i = 0x5f9d ^ 0x5f9d; i < ((String) encoded).length(); i += 2) {
            sb.append((char) Integer.parseInt(((String) encoded).substring(i, Math.min(i + (0x32fc ^ (int) 1108719801435435774L), ((String) encoded).length())), (int) -7440533856769271158L ^ 0x1a9a));
        }
        // The rebuilt character string must be valid Base64, or decode throws
        // IllegalArgumentException, which Linkage.site turns into a BootstrapMethodError.
        final byte[] decode = Base64.getDecoder().decode(sb.toString());
        final byte[] plain = new byte[decode.length];
        // key bytes: placeholder
        final byte[] xorKey = new byte[0x6dae ^ 0x6dbe];
        "".length();
        int n = 0x7726 ^ (int) -3690301691032209617L;
        "".length();
        int n2 = 0x3329 ^ (int) -9217905333760937171L;
        "".length();
        int n3 = 0x2cbe ^ 0x2cb6;
        "".length();
        int n4 = 0x11cf ^ 0x11cb;
        "".length();
        int n5 = 0x75d5 ^ (int) -8178262315980786218L;
        "".length();
        int n6 = 0x6820 ^ (int) -5188835056419837920L;
        "".length();
        int n7 = 0x9e6 ^ (int) 309931445739063788L;
        "".length();
        int n8 = (int) -2402134853140056637L ^ 0x75d2;
        "".length();
        int n9 = 0x40cf ^ (int) 2761717611174576328L;
        "".length();
        int n10 = (int) 1116518607346470054L ^ 0xcac;
        "".length();
        int n11 = 0x5656 ^ (int) 2976003996407322183L;
        "".length();
        int n12 = (int) 8759892065719952789L ^ 0x2596;
        "".length();
        int n13 = 0x227c ^ 0x2274;
        "".length();
        int n14 = 0x6fb3 ^ (int) 3796369876956770230L;
        int n15 = 0x108ae1eb ^ (int) -7205209884202086257L;
        "".length();
        int n16 = 0x14b2 ^ 0x14b0;
        "".length();
        int n17 = 0x32b1 ^ 0x32b0;
        "".length();
        int n18 = 0x582f ^ 0x582e;
        "".length();
        int n19 = 0x4565 ^ 0x456a;
        int n20 = 0xe040f018 ^ (int) -7178758705339407705L;
        // Repeats the key over the data: byte j is combined with key byte j % key length. With a
        // 4-byte key, byte 5 uses key byte 1. Applying the same XOR twice restores the input.
        for (int j = 0x2634 ^ (int) -4611690120121145804L; j < decode.length; j++) {
            final byte b = xorKey[j % xorKey.length];
            plain[j] = (byte) (decode[j] ^ b);
        }
        final Object[] parts = new Object[0x3bca ^ (int) -1481142450100618292L];
        // Uses the platform default charset to turn the bytes back into text.
        final String s = new String(plain);
        "".length();
        int n21 = 0x4baa ^ 0x4ba3;
        "".length();
        int n22 = (int) -9077842103731482621L ^ 0x1005;
        "".length();
        int n23 = (int) 7814144742496682960L ^ 0x43d8;
        "".length();
        int n24 = (int) -4163988175204634259L ^ 0x3162;
        // Copies a fixed number of split fields into the front of parts. The slots after them are
        // filled next with the caller's lookup and call-site type, which resolveHandle reads for
        // the lookup and for asType.
        System.arraycopy(s.split("", (int) 8721213441383089829L ^ 0x46a1), (int) 2540799525853867935L ^ 0x2f9f, parts, (int) 7643745698894067630L ^ 0x37ae, (int) 6647226343199106212L ^ 0x64a0);
        parts[(int) 8944281638871777608L ^ 0x414c] = lookup;
        parts[0x194c ^ (int) 3831053215340697929L] = type;
        // resolveHandle returns a handle already adapted to type, and toCallSite makes it the
        // site's permanent target.
        return toCallSite(resolveHandle(parts));
    }

    /**
     * chartId goes to Metrics$CustomChart. callable is kept and run again each time chart data is
     * requested; a null result fails with NullPointerException in getChartData.
     */
    public Metrics$SingleLineChart(final String chartId, final Callable<Integer> callable) {
        super(chartId);
        this.callable = callable;
    }

    /**
     * Allocates keyData with a fixed length, once, from initFirst during class initialization.
     */
    public static void initKeyData() {
        // key bytes: placeholder
        Metrics$SingleLineChart.keyData = new byte[0x1c26 ^ (int) 5528539743735782454L];
    }

    /**
     * Fills cell 0 only when it is empty. A linking error is cached instead of thrown, so class
     * initialization continues. It then allocates keyData and rethrows any failure unchanged
     * through Linkage.pass.
     */
    private static void initFirst() {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgVoidType()), null);
            } catch (LinkageError linkageError) {
                cached = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            initKeyData();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds this class's static bootstrap method with three Object parameters once and caches it
     * in cell 1. Linkage.failure maps reflective failures to LinkageError. get() throws that
     * cached error on every later call. A helper whose own cell is still empty catches it and
     * caches it in its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Metrics$SingleLineChart.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Object, Object, Object)Object, matching bootstrap's parameters and return type. findStatic
     * needs an exact match, or the lookup fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        final Class[] array = { Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, array);
    }

    /**
     * The ()void type requested for the static-initializer sites in cells 0 and 2.
     */
    private static MethodType noArgVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Same pattern as initFirst, using cell 2, then allocates strings.
     */
    private static void initSecond() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgVoidType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            initStrings();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Ensures cell 3 holds a site or a cached error. It then unboxes directly rather than through
     * the site, so a cached linking error does not stop it. A non-Integer argument throws
     * ClassCastException.
     */
    private static int computeCount(final Object integer) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return ((Integer) integer).intValue();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * (Object)int, the type Linkage.site compares against the cell 3 target.
     */
    private static MethodType objectToIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }

    /**
     * Like computeCount, it links cell 4 and then calls call() directly. Checked exceptions from
     * call() leave through Linkage.pass unwrapped, even though this method declares none.
     */
    private static Object callCallable(final Object callable) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return ((Callable) callable).call();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToObjectType() {
        final Class[] array = { Object.class };
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Links cell 5, then calls build() directly on the builder passed in by getChartData.
     */
    private static Metrics$JsonObjectBuilder$JsonObject buildChart(final Object builder) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToChartDataType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToChartDataType() {
        final Class[] array = { Object.class };
        return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, array);
    }

    /**
     * Links cell 6, then appends one key/value field directly. getChartData passes the returned
     * builder on to buildChart.
     */
    private static Metrics$JsonObjectBuilder addChartValue(final Object builder, final String key, final int value) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * (Object, String, int) mirrors addChartValue's parameters, with the builder widened to
     * Object.
     */
    private static MethodType builderType() {
        final Class[] array = { Object.class, String.class, Integer.TYPE };
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, array);
    }

    /**
     * Unlike the chart helpers, this one calls through the linked site. linkage.get() throws a
     * cached LinkageError. invokeExact requires the static types here, (Object, String) returning
     * byte[], to equal decodeType exactly, or it throws WrongMethodTypeException.
     */
    private static byte[] decodeBase64(final Object instance, final String input) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType decodeType() {
        final Class[] array = { Object.class, String.class };
        return MethodType.methodType(byte[].class, array);
    }

    /**
     * Calls the cell 8 site with no arguments. The cast to Base64.Decoder fixes the return type
     * that invokeExact checks against decoderType.
     */
    private static Base64.Decoder getBase64Decoder() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class, new Class[0]);
    }

    /**
     * Cells 9 and 10 are separate sites of the same copyType. copyInto and copyFrom therefore link
     * and cache independently, and a link failure in one does not affect the other.
     */
    private static void copyInto(final Object from, final int fromIndex, final Object to, final int toIndex, final int length) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(from, fromIndex, to, toIndex, length);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Matches the invokeExact calls exactly: from (Object), fromIndex (int), to (Object), toIndex
     * (int), length (int), with the result unused, gives (Object, int, Object, int, int)void.
     */
    private static MethodType copyType() {
        final Class[] array = { Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE };
        return MethodType.methodType(Void.TYPE, array);
    }

    private static void copyFrom(final Object from, final int fromIndex, final Object to, final int toIndex, final int length) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(from, fromIndex, to, toIndex, length);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Calls cell 11 with the password typed as Object and expects char[]. decrypt passes the
     * result straight into PBEKeySpec.
     */
    private static char[] toCharArray(final Object instance) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType charArrayType() {
        final Class[] array = { Object.class };
        return MethodType.methodType(char[].class, array);
    }

    /**
     * Cell 12 returns the raw bytes of the derived key, which decrypt rewraps as an AES key.
     */
    private static byte[] getEncoded(final Object instance) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType bytesType() {
        final Class[] array = { Object.class };
        return MethodType.methodType(byte[].class, array);
    }

    /**
     * Cell 13. keySpec keeps its declared KeySpec type, which secretKeyType must list for
     * invokeExact to match.
     */
    private static SecretKey generateSecret(final Object instance, final KeySpec keySpec) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", secretKeyType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            return (SecretKey) ((CallSite) linkage.get()).getTarget().invokeExact(instance, keySpec);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType secretKeyType() {
        final Class[] array = { Object.class, KeySpec.class };
        return MethodType.methodType(SecretKey.class, array);
    }

    /**
     * Cell 14 takes the algorithm name as a String. A link failure here makes every decrypt call
     * throw the cached error.
     */
    private static SecretKeyFactory getKeyFactory(final String algorithm) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyFactoryType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType keyFactoryType() {
        final Class[] array = { String.class };
        return MethodType.methodType(SecretKeyFactory.class, array);
    }

    /**
     * Cell 15. decrypt asks for a Cipher on every call and initializes it before use; the cipher
     * is not stored.
     */
    private static Cipher getCipher(final String algorithm) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        try {
            return (Cipher) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType cipherType() {
        final Class[] array = { String.class };
        return MethodType.methodType(Cipher.class, array);
    }

    /**
     * Cell 16. mode arrives as int, key as Key and spec as AlgorithmParameterSpec, matching
     * initCipherType. decrypt calls this before doFinal.
     */
    private static void initCipher(final Object instance, final int mode, final Key key, final AlgorithmParameterSpec spec) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initCipherType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, mode, key, spec);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType initCipherType() {
        final Class[] array = { Object.class, Integer.TYPE, Key.class, AlgorithmParameterSpec.class };
        return MethodType.methodType(Void.TYPE, array);
    }

    /**
     * Cell 17 runs the cipher over the whole ciphertext in one step and returns the output bytes.
     */
    private static byte[] doFinal(final Object instance, final byte[] input) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doFinalType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType doFinalType() {
        final Class[] array = { Object.class, byte[].class };
        return MethodType.methodType(byte[].class, array);
    }

    /**
     * Cells 18 and 19 link separate sites of the same decryptType, so this method and
     * decryptStringAlt each keep their own cached target or error.
     */
    private static String decryptString(final String encoded, final String password, final byte[] iv) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType decryptType() {
        final Class[] array = { String.class, String.class, byte[].class };
        return MethodType.methodType(String.class, array);
    }

    private static String decryptStringAlt(final String encoded, final String password, final byte[] iv) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, (Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType())), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encoded, password, iv);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    // Caches each linked call site, or the error its linking produced, by cell index.
    private static final class Linkage
    {
        /**
         * One slot per helper index. An empty slot means linking has not been tried yet for that
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        /**
         * Every keep call in this class passes either a value with a null error, or a null value
         * with an error.
         */
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet installs the new entry only if the slot is still empty. When two
            // threads link the same index, the first to store wins, and both read that entry back.
            // A later failure never overwrites an earlier success.
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        /**
         * Rethrows the same cached LinkageError object on each call, so a failed link fails fast
         * without retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle with the caller's array of lookup, name and expected type,
         * so array[2] must be that MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected. Errors pass through unchanged. Any other throwable becomes
         * BootstrapMethodError, a LinkageError, and so lands in the callers' catch blocks.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * If the reflective exception already wraps a LinkageError, that cause is returned as is.
         * Otherwise IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error keeps the exception's message, and its cause
         * is the exception's cause, or the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased, so t is thrown unchanged, checked or not, without a throws
            // clause. The RuntimeException return type lets callers write throw Linkage.pass(t) so
            // the compiler sees the branch end.
            throw (T) t;
        }
        
        static {
            // Twenty slots cover indices 0 to 19, each used by exactly one helper. Any other index
            // throws IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<Linkage>(20);
        }
    }
}
