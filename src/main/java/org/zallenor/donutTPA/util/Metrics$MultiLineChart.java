/*
 * Supplies the data for a multi-line chart: getChartData calls the stored callable, keeps only the
 * entries whose value is not zero, and wraps them in a nested JSON object. When nothing is left it
 * returns null, so the chart is skipped. Nearly every library call goes through a small private
 * static helper that links a call site on first use and caches it in one slot of the shared
 * Linkage.linkageCells array; a LinkageError raised while linking is cached there instead. The
 * static initializer runs runFirst and then runSecond, which fill ivBytes and strings before any
 * instance exists. decryptString derives an AES key from a password and salt and decrypts a Base64
 * payload, and bootstrap turns an encoded site name into a method handle held by a constant call
 * site.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Metrics$MultiLineChart extends Metrics$CustomChart {

    /**
     * Sixteen-byte initialization vector filled by initBytes during class initialization; it is
     * null until runFirst has run.
     */
    public static byte[] ivBytes;

    /**
     * Two-slot string table created by initStrings; getChartData reads slot 1 as the key of the
     * outer JSON field.
     */
    public static String[] strings;

    /**
     * Called afresh on every getChartData call, so the returned map may differ from one request to
     * the next.
     */
    private final Callable<Map<String, Integer>> callable;

    /**
     * Class constructor.
     *
     * @param chartId The id of the chart.
     * @param callable The callable which is used to request the chart data.
     */
    public Metrics$MultiLineChart(String chartId, Callable<Map<String, Integer>> callable) {
        // The chart id goes to the superclass; the callable is not invoked here, only when chart
        // data is requested.
        super(chartId);
        this.callable = callable;
    }

    @Override
    protected Metrics$JsonObjectBuilder$JsonObject getChartData() {
        // Collects one numeric field per non-zero entry; this becomes the inner object that is
        // nested under a single key at the end.
        Metrics$JsonObjectBuilder builder = new Metrics$JsonObjectBuilder();
        // Any exception thrown by the callable, checked or not, leaves this method unchanged
        // through Linkage.pass rather than being wrapped.
        Map<String, Integer> map = (Map<String, Integer>) invokeCallable(callable);
        // The null test must come first, because isEmpty casts its argument to Map and would throw
        // NullPointerException on null.
        if (map == null || isEmpty(map)) {
            // Null = skip the chart
            return null;
        }
        // Stays true until an entry with a non-zero value is seen, so a map made only of zeros is
        // treated like an empty one.
        boolean allSkipped = true;
        Iterator iterator = iterator(entrySet(map));
        while (hasNext(iterator)) {
            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) next(iterator);
            // A null value would throw here when unboxed, so the callable must map every key to a
            // non-null Integer. Example: {a=0, b=3} adds only b=3 to the builder.
            if (intValue((Integer) getValue(entry)) == 0) {
                continue; // Skip this invalid
            }
            allSkipped = false;
            // The value is read again through a second accessor rather than reusing the one just
            // tested; both return the same entry value.
            appendField(builder, (String) getKey(entry), intValueOf((Integer) getEntryValue(entry)));
        }
        if (allSkipped) {
            // Null = skip the chart
            return null;
        }
        // Builds the inner object, appends it under strings[1] in a fresh outer builder and builds
        // that, giving an object with one key whose value is the series object.
        return build(appendField(new Metrics$JsonObjectBuilder(), strings[1], buildInner(builder)));
    }

    /**
     * Wraps the handle in a call site whose target can never change, so every call through that
     * slot reaches the same method.
     */
    public static Object constantCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * Chooses the lookup by a numeric code: 73 finds a static method, 18401 a virtual one, and any
     * other code a special method resolved against caller.
     */
    public static Object findHandle(Object kind, Object lookup, Object owner, Object name, Object type, Object caller) throws IllegalAccessException, NoSuchMethodException {
        if ((Integer) kind == 73) {
            return ((MethodHandles.Lookup) lookup).findStatic((Class) owner, (String) name, (MethodType) type);
        }
        if ((Integer) kind == 18401) {
            return ((MethodHandles.Lookup) lookup).findVirtual((Class) owner, (String) name, (MethodType) type);
        }
        // Only findSpecial needs the calling class; the other two branches ignore caller.
        return ((MethodHandles.Lookup) lookup).findSpecial((Class) owner, (String) name, (MethodType) type, (Class) caller);
    }

    /**
     * Expects parts laid out as owner class name, method name, method descriptor, decimal kind
     * code, lookup object and the wanted MethodType, as bootstrap fills them.
     */
    public static Object lookupHandle(Object[] parts) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        try {
            // The class named by the lookup's string form supplies both the class loader for the
            // descriptor and the caller for findSpecial. asType then adapts the found handle to
            // the call site's type and throws if the two cannot be converted. A non-numeric kind
            // throws NumberFormatException.
            return ((MethodHandle) findHandle(Integer.parseInt((String) parts[3]), parts[4], Class.forName((String) parts[0]), parts[1], MethodType.fromMethodDescriptorString((String) parts[2], Class.forName(parts[4].toString()).getClassLoader()), Class.forName(parts[4].toString()))).asType((MethodType) parts[5]);
        } catch (Throwable e) {
            throw e;
        }
    }

    public static String decryptString(String encrypted, String key, byte[] iv) throws UnsupportedEncodingException {
        // Decodes the whole payload once; the salt and the cipher text are both copied out of this
        // single array.
        byte[] allData = getBytes(getBase64Decoder(), encrypted);
        // A payload shorter than 32 decoded bytes gives a negative length on the next allocation
        // and throws NegativeArraySizeException before any key work; exactly 32 bytes gives an
        // empty cipher text.
        byte[] salt = new byte[16];
        // The first 16 bytes hold the salt, the cipher text starts at offset 32
        byte[] encryptedData = new byte[allData.length - 32];
        // Copies bytes 0 to 15 into salt; bytes 16 to 31 are never read.
        copyPrefix(allData, 0, salt, 0, 16);
        // Takes everything from offset 32 to the end. For example, 80 decoded bytes yield 48 bytes
        // of cipher text.
        copyRange(allData, 32, encryptedData, 0, allData.length - 32);
        // Derives a 256-bit key from the password and salt with 134 iterations; the same password
        // and salt always give the same key bytes.
        byte[] keyBytes = getEncoded(generateSecret(getKeyFactory(""), new PBEKeySpec(toCharArray(key), salt, 134, 256)));
        // The derived 32 bytes are used directly as the AES key.
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = getCipher("");
        // The IV comes from the caller, not from the payload, so the output only matches the
        // plaintext when the same 16 bytes used for encryption are passed in.
        initCipher(cipher, Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        // A padding or key error from the cipher is passed through unchanged by Linkage.pass, even
        // though this method only declares UnsupportedEncodingException.
        byte[] decrypted = doFinal(cipher, encryptedData);
        return new String(decrypted, "");
    }

    /**
     * Links slot 0 if nothing is stored there yet, then fills ivBytes. A LinkageError while
     * linking is stored in the slot rather than thrown, so class initialization carries on.
     */
    private static void runFirst() {
        Linkage linked = Linkage.linkageCells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The IV is filled whether or not linking succeeded, because the stored error is not
            // rethrown on this path.
            initBytes();
        } catch (Throwable thrown) {
            // Rethrows whatever initBytes throws without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method with the three-Object shape of siteType0 once and
     * caches it in slot 1. Every other slot's linking starts from this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.linkageCells.get(1);
        if (linked == null) {
            try {
                // A missing or inaccessible method is converted by Linkage.failure, so a failed
                // lookup is always cached as a LinkageError.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Metrics$MultiLineChart.class, "", siteType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error, so once this lookup has failed, every later caller fails
        // the same way without retrying.
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, site name and site type in, call site out, in the order Linkage.site passes them.
     */
    private static MethodType siteType0() {
        Class<?>[] param = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, param);
    }

    /**
     * No arguments and a void result, the shape used for the two initializer sites.
     */
    private static MethodType siteType1() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Same pattern as runFirst, using slot 2, and then creates the string table.
     */
    private static void runSecond() {
        Linkage linked = Linkage.linkageCells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            initStrings();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Unlike the collection helpers, this one calls the linked site's target, so the call goes to
     * whatever method bootstrap resolved for slot 3.
     */
    private static byte[] getBytes(Object decoder, String s) {
        Linkage linked = Linkage.linkageCells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the site type exactly, (Object,
            // String) returning byte[]. That is why the parameters are declared this way and the
            // result is cast inline.
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(decoder, s);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType2() {
        Class<?>[] param = {Object.class, String.class};
        return MethodType.methodType(byte[].class, param);
    }

    /**
     * Takes no arguments and returns the decoder produced by the slot 4 site.
     */
    private static Base64.Decoder getBase64Decoder() {
        Linkage linked = Linkage.linkageCells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            // The cast is part of the exact call signature; without it invokeExact would see an
            // Object return and throw WrongMethodTypeException.
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType3() {
        return MethodType.methodType(Base64.Decoder.class, new Class[0]);
    }

    /**
     * Copies length elements through the slot 5 site; the int positions stay primitive so the call
     * matches siteType4 exactly.
     */
    private static void copyPrefix(Object source, int sourcePos, Object prefix, int prefixPos, int length) {
        Linkage linked = Linkage.linkageCells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, prefix, prefixPos, length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by copyPrefix and copyRange, which link separate slots of the same shape.
     */
    private static MethodType siteType4() {
        Class<?>[] param = {Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, param);
    }

    /**
     * Same shape as copyPrefix but cached in slot 6, so the two copies link independently.
     */
    private static void copyRange(Object source, int sourcePos, Object dest, int destPos, int length) {
        Linkage linked = Linkage.linkageCells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(source, sourcePos, dest, destPos, length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns a char array from the slot 7 site; decryptString feeds it to PBEKeySpec.
     */
    private static char[] toCharArray(Object str) {
        Linkage linked = Linkage.linkageCells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(str);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType5() {
        return MethodType.methodType(char[].class, new Class[]{Object.class});
    }

    /**
     * Returns the raw key bytes produced by the slot 8 site; decryptString passes them to
     * SecretKeySpec.
     */
    private static byte[] getEncoded(Object secretKey) {
        Linkage linked = Linkage.linkageCells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType6()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(secretKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType6() {
        return MethodType.methodType(byte[].class, new Class[]{Object.class});
    }

    /**
     * Slot 9 site that takes the factory as Object plus a KeySpec and returns the derived
     * SecretKey.
     */
    private static SecretKey generateSecret(Object keyFactory, KeySpec keySpec) {
        Linkage linked = Linkage.linkageCells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(keyFactory, keySpec);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType7() {
        Class<?>[] param = {Object.class, KeySpec.class};
        return MethodType.methodType(SecretKey.class, param);
    }

    /**
     * Returns a SecretKeyFactory for the given name from the slot 10 site.
     */
    private static SecretKeyFactory getKeyFactory(String algorithm) {
        Linkage linked = Linkage.linkageCells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType8() {
        return MethodType.methodType(SecretKeyFactory.class, new Class[]{String.class});
    }

    /**
     * Slot 11 site returning the Cipher that initCipher and doFinal then operate on.
     */
    private static Cipher getCipher(String algorithm) {
        Linkage linked = Linkage.linkageCells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType9() {
        return MethodType.methodType(Cipher.class, new Class[]{String.class});
    }

    /**
     * Four-argument site in slot 12; mode stays a primitive int so the call matches siteType10
     * exactly.
     */
    private static void initCipher(Object cipher, int mode, Key key, AlgorithmParameterSpec params) {
        Linkage linked = Linkage.linkageCells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key, params);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType10() {
        Class<?>[] param = {Object.class, Integer.TYPE, Key.class, AlgorithmParameterSpec.class};
        return MethodType.methodType(Void.TYPE, param);
    }

    /**
     * Slot 13 site that returns the decrypted bytes for the whole cipher text in one call.
     */
    private static byte[] doFinal(Object cipher, byte[] encryptedData) {
        Linkage linked = Linkage.linkageCells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cipher, encryptedData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType11() {
        return MethodType.methodType(byte[].class, new Class[]{Object.class, byte[].class});
    }

    /**
     * Calls Callable.call directly after making sure slot 14 has a stored result; a linking
     * failure is stored, not thrown, so it does not stop the call.
     */
    private static Object invokeCallable(Object callable) {
        Linkage linked = Linkage.linkageCells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            // A checked exception from the callable escapes through Linkage.pass even though this
            // method declares none.
            return ((Callable) callable).call();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType12() {
        return MethodType.methodType(Object.class, new Class[]{Object.class});
    }

    /**
     * A non-Map argument throws ClassCastException and null throws NullPointerException; both pass
     * through unchanged.
     */
    private static boolean isEmpty(Object map) {
        Linkage linked = Linkage.linkageCells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return ((Map) map).isEmpty();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType13() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class});
    }

    /**
     * Walks the entry set in the map's own iteration order, which is the order the fields are
     * appended.
     */
    private static Iterator iterator(Object set) {
        Linkage linked = Linkage.linkageCells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return ((Set) set).iterator();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType14() {
        return MethodType.methodType(Iterator.class, new Class[]{Object.class});
    }

    /**
     * The returned set is a view backed by the map, so changing the map while getChartData is
     * looping may make the iterator fail.
     */
    private static Set entrySet(Object map) {
        Linkage linked = Linkage.linkageCells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType15()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return ((Map) map).entrySet();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType15() {
        return MethodType.methodType(Set.class, new Class[]{Object.class});
    }

    /**
     * Reuses siteType13, the boolean-from-Object shape, for slot 18.
     */
    private static boolean hasNext(Object iterator) {
        Linkage linked = Linkage.linkageCells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return ((Iterator) iterator).hasNext();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Throws NoSuchElementException when called past the end; getChartData always checks hasNext
     * first.
     */
    private static Object next(Object iterator) {
        Linkage linked = Linkage.linkageCells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return ((Iterator) iterator).next();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Unboxes the entry value for the zero test; a null Integer throws NullPointerException here.
     */
    private static int intValue(Object integer) {
        Linkage linked = Linkage.linkageCells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType16()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return ((Integer) integer).intValue();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType16() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Read only for the zero test; getEntryValue reads the same entry again for the field value.
     */
    private static Object getValue(Object entry) {
        Linkage linked = Linkage.linkageCells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns what the builder's appendField returns; for the inner fields getChartData discards
     * it and keeps using its own builder reference.
     */
    private static Metrics$JsonObjectBuilder appendField(Object builder, String key, int value) {
        Linkage linked = Linkage.linkageCells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType17()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType17() {
        Class<?>[] param = {Object.class, String.class, Integer.TYPE};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, param);
    }

    /**
     * Gives the field name; getChartData casts it to String, so a non-String key throws
     * ClassCastException.
     */
    private static Object getKey(Object entry) {
        Linkage linked = Linkage.linkageCells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return ((Map.Entry) entry).getKey();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same unboxing as intValue but cached in slot 24, so the zero test and the field value link
     * separately.
     */
    private static int intValueOf(Object integer) {
        Linkage linked = Linkage.linkageCells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType16()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return ((Integer) integer).intValue();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same read as getValue, cached in slot 25.
     */
    private static Object getEntryValue(Object entry) {
        Linkage linked = Linkage.linkageCells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Builds the outer object; slot 26 keeps it apart from buildInner's slot 28, although both
     * share siteType18.
     */
    private static Metrics$JsonObjectBuilder$JsonObject build(Object builder) {
        Linkage linked = Linkage.linkageCells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType18() {
        return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, new Class[]{Object.class});
    }

    /**
     * Overload for nesting a built object under a key, linked in slot 27; the compiler picks it
     * because the third argument is a JsonObject rather than an int.
     */
    private static Metrics$JsonObjectBuilder appendField(Object builder, String key, Metrics$JsonObjectBuilder$JsonObject object) {
        Linkage linked = Linkage.linkageCells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType19()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType19() {
        Class<?>[] param = {Object.class, String.class, Metrics$JsonObjectBuilder$JsonObject.class};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, param);
    }

    /**
     * Builds the object holding the series fields, which is then appended to the outer builder
     * under one key.
     */
    private static Metrics$JsonObjectBuilder$JsonObject buildInner(Object builder) {
        Linkage linked = Linkage.linkageCells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Calls the slot 29 site with the same (String, String, byte[]) shape as decryptString.
     */
    private static String decryptPrimary(String encrypted, String key, byte[] iv) {
        Linkage linked = Linkage.linkageCells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType20()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType siteType20() {
        Class<?>[] param = {String.class, String.class, byte[].class};
        return MethodType.methodType(String.class, param);
    }

    /**
     * Same shape as decryptPrimary but cached in slot 30, so the two link and fail independently.
     */
    private static String decryptSecondary(String encrypted, String key, byte[] iv) {
        Linkage linked = Linkage.linkageCells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType20()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key, iv);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Both slots start null; each call replaces the array, so calling it again drops anything
     * stored before.
     */
    public static void initStrings() {
        strings = new String[2];
    }

    /**
     * Called by Linkage.site with the lookup, the site name and the wanted type, in that order.
     * The name itself carries the target method, so no table of targets is kept.
     */
    public static Object bootstrap(Object lookup, Object encoded, Object type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // The site name is a hex-encoded Base64 string
        StringBuilder builder = new StringBuilder();
        // Each pair of hex digits becomes one character; with an odd-length name, Math.min leaves
        // a single digit for the last step, which is parsed alone.
        for (int i = 0; i < ((String) encoded).length(); i += 2) {
            builder.append((char) Integer.parseInt(((String) encoded).substring(i, Math.min(i + 2, ((String) encoded).length())), 16));
        }
        // Invalid Base64 throws IllegalArgumentException, which Linkage.site wraps in a
        // BootstrapMethodError.
        byte[] decoded = Base64.getDecoder().decode(builder.toString());
        byte[] plain = new byte[decoded.length];
        byte[] xorKey = new byte[16];
        // Each byte is XORed with the key byte at its position modulo 16, so byte 17 reuses key
        // byte 1.
        for (int i = 0; i < decoded.length; i++) {
            byte b = xorKey[i % xorKey.length];
            plain[i] = (byte) (decoded[i] ^ b);
        }
        // Four parsed strings, followed by the lookup and the type.
        Object[] parts = new Object[6];
        // Decodes the bytes with the platform default charset.
        String s = new String(plain);
        // Owner, name, descriptor and kind, followed by the lookup and the call site type
        System.arraycopy(s.split("", 4), 0, parts, 0, 4);
        // The lookup and the type go after the four parsed strings, where lookupHandle reads them.
        parts[4] = lookup;
        parts[5] = type;
        // The call site is constant, so the handle found here is the one every later call on that
        // slot uses.
        return constantCallSite(lookupHandle(parts));
    }

    /**
     * Writes each of the 16 positions exactly once; the order of the writes does not affect the
     * result.
     */
    public static void initBytes() {
        ivBytes = new byte[16];
        ivBytes[6] = (byte) 8;
        ivBytes[5] = (byte) 41;
        ivBytes[11] = (byte) -37;
        ivBytes[3] = (byte) -7;
        ivBytes[13] = (byte) 97;
        ivBytes[12] = (byte) 125;
        ivBytes[2] = (byte) -61;
        ivBytes[7] = (byte) 17;
        ivBytes[14] = (byte) 32;
        ivBytes[0] = (byte) -128;
        ivBytes[1] = (byte) -74;
        ivBytes[8] = (byte) 48;
        ivBytes[9] = (byte) -125;
        ivBytes[15] = (byte) 97;
        ivBytes[4] = (byte) -48;
        ivBytes[10] = (byte) -97;
    }

    static {
        // Runs when the class is first initialized, so ivBytes and strings are set before the
        // constructor or getChartData can run; an exception thrown here fails class
        // initialization.
        runFirst();
        runSecond();
    }

    /**
     * Holds one linking result, either the linked object or the LinkageError raised while linking;
     * a stored result is never replaced.
     */
    private static final class Linkage {

        /**
         * One cell per linked site. The helpers above use indexes 0 to 30, and an index of 31 or
         * more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> linkageCells = new AtomicReferenceArray<>(31);

        /**
         * The linked call site or method handle; null when error is set.
         */
        final Object instance;

        final LinkageError error;

        Linkage(Object instance, LinkageError error) {
            this.instance = instance;
            this.error = error;
        }

        /**
         * Stores only when the cell is still empty. If another thread got there first, its value
         * wins and is returned, so every caller of a slot ends up with the same Linkage.
         */
        static Linkage keep(int i, Object instance, LinkageError error) {
            linkageCells.compareAndSet(i, null, new Linkage(instance, error));
            return linkageCells.get(i);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return instance;
        }

        /**
         * Runs a bootstrap method with args as lookup, name and type. It rejects anything that is
         * not a CallSite whose target type equals args[2] exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                // Any other throwable, including the ClassCastException and
                // WrongMethodTypeException above, becomes a BootstrapMethodError, which is a
                // LinkageError that the callers catch and store in their slot.
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap method with at least two parameters and a Lookup first. It invokes
         * the bootstrap with args and passes the result through an identity handle typed by
         * args[2], which converts the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise the exception class picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            // The cause chain keeps the underlying exception, or the reflective exception itself
            // when it has no cause.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * Throws t unchecked: the cast to T is erased, so checked exceptions escape without being
         * declared. The RuntimeException return type only lets callers write throw pass(t); no
         * value is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
