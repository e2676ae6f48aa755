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

/**
 * A custom bar chart.
 * <p>
 * Creates a bar chart with the data specified by the provided Callable.
 * <p>
 * Each map entry is one bar with its integer values; entries with an empty
 * value array are skipped.
 */
public class Metrics$AdvancedBarChart extends Metrics$CustomChart {

    private final Callable<Map<String, int[]>> callable;

    /**
     * Class constructor.
     *
     * @param chartId  the id of the chart.
     * @param callable the callable which is used to request the chart data.
     */
    public Metrics$AdvancedBarChart(String chartId, Callable<Map<String, int[]>> callable) {
        super(chartId);
        this.callable = callable;
    }

    @Override
    protected Metrics$JsonObjectBuilder$JsonObject getChartData() {
        Metrics$JsonObjectBuilder valuesBuilder = new Metrics$JsonObjectBuilder();
        Map<String, int[]> map = (Map) callValue(callable);
        if (map == null || isEmpty(map)) {
            // Null = skip the chart
            return null;
        }
        boolean allSkipped = true;
        Iterator iterator = entryIterator(entrySet(map));
        while (hasNext(iterator)) {
            Map.Entry<String, int[]> entry = (Map.Entry) next(iterator);
            if (((int[]) entryValue(entry)).length == 0) {
                continue; // Skip this invalid entry
            }
            allSkipped = false;
            appendField(valuesBuilder, (String) entryKey(entry), (int[]) entryValueArray(entry));
        }
        if (allSkipped) {
            // Null = skip the chart
            return null;
        }
        return buildAppended(appendObject(new Metrics$JsonObjectBuilder(),
                strings[(int) -6670357177334494065L ^ 0xc8e], buildBuilder(valuesBuilder)));
    }

    public static String[] strings;

    public static byte[] keyBytes;

    public static Object resolveHandle(Object[] argumentArray)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        try {
            MethodHandle methodHandle = (MethodHandle) findByKind(
                    Integer.parseInt((String) argumentArray[0x56C1 ^ 0x56C2]),
                    argumentArray[(int) 6281060405322211106L ^ 0x5f26],
                    Class.forName((String) argumentArray[0x31B8 ^ 0x31B8]), argumentArray[0x4F3F ^ 0x4F3E],
                    MethodType.fromMethodDescriptorString((String) argumentArray[0x44EA ^ 0x44E8],
                            Class.forName(argumentArray[(int) 5115302570612505720L ^ 0x3c7c].toString())
                                    .getClassLoader()),
                    Class.forName(argumentArray[0x7EA5 ^ 0x7EA1].toString()));
            return methodHandle.asType((MethodType) argumentArray[(int) 8683582033152211300L ^ 0x7961]);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    public static Object findByKind(Object referenceKind, Object caller, Object callee, Object name, Object type,
            Object callerClass)
            throws IllegalAccessException, NoSuchMethodException {
        return (int) referenceKind == (0x38B ^ 0x15F) ? ((MethodHandles.Lookup) caller).findStatic((Class<?>) callee,
                (String) name, (MethodType) type)
                : (int) referenceKind == ((int) 7390989703907920705L ^ 0x809)
                        ? ((MethodHandles.Lookup) caller).findVirtual((Class<?>) callee, (String) name,
                                (MethodType) type)
                        : ((MethodHandles.Lookup) caller).findSpecial((Class<?>) callee, (String) name,
                                (MethodType) type, (Class<?>) callerClass);
    }

    static {
        bootstrapInit();
        bootstrapInit2();
    }

    public static void initStrings() {
        strings = new String[0x3b6b ^ (int) -2066492118259451031L];
        "".length();
        "".length();
        "".length();
    }

    // Bootstrap for the call sites: decodes the encoded name, XORs it with the key and resolves the target.
    public static Object unpack(Object caller, Object encodedName, Object methodType)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        final StringBuilder sb = new StringBuilder();

        for (int i = (int) -4238112185382861266L ^ 0x62e; i < ((String) encodedName).length(); i += 2) {
            sb.append((char) Integer.parseInt(((String) encodedName).substring(i,
                    Math.min(i + ((int) -2966626424942749164L ^ 0x1a16), ((String) encodedName).length())),
                    (int) -4936010831583231419L ^ 0x4255));
        }

        final byte[] decode = Base64.getDecoder().decode(sb.toString());
        final byte[] array = new byte[decode.length];
        // placeholder key bytes
        final byte[] xorKey = new byte[0x76fa ^ 0x76ea];
        for (int i = (int) -6446760312321343072L ^ 0x1a0; i < decode.length; ++i) {
            final byte b = xorKey[i % xorKey.length];
            array[i] = (byte) (decode[i] ^ b);
        }
        final Object[] value = new Object[0x4427 ^ 0x4421];
        final String s = new String(array);
        "".length();
        "".length();
        "".length();
        System.arraycopy(s.split("", 0x25a0 ^ (int) -8352274865893399132L), 0x656c ^ (int) 3020481384939545964L,
                value, 0x672d ^ 0x672d, 0x209c ^ 0x2098);
        value[(int) -4168772687168000767L ^ 0x2d05] = caller;
        value[0x65fe ^ (int) -2071529333213600261L] = methodType;
        return toCallSite(resolveHandle(value));
    }

    public static String decrypt(String strToDecrypt, String secret, byte[] ivBytes)
            throws UnsupportedEncodingException {
        byte[] decodedCipherText = decodeBytes(base64Decoder(), strToDecrypt);
        // placeholder salt bytes
        byte[] decodedKeySpec = new byte[(int) -4835727038893520972L ^ 0x7a4];
        byte[] encryptedData = new byte[decodedCipherText.length - (0x5629 ^ 0x5609)];
        arrayCopy(decodedCipherText, 0x3108 ^ 0x3108, decodedKeySpec, 0x4f16 ^ 0x4f16,
                (int) -6197266632759291417L ^ 0x51f7);
        arrayCopy2(decodedCipherText, (int) -8658545444718111626L ^ 0x1456, encryptedData,
                0xa25 ^ (int) -8911810208645248475L, decodedCipherText.length - (0x193b ^ 0x191b));
        KeySpec spec = new PBEKeySpec(toCharArray(secret), decodedKeySpec,
                0x656c ^ (int) -4913714711456881381L, 0x2244 ^ 0x2344);
        SecretKeyFactory factory = secretKeyFactory("");
        byte[] keyBytes = encodedBytes(generateSecret(factory, spec));
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = cipherInstance("");
        cipherInit(cipher, (int) 4979545887110866892L ^ 0x27ce, key, new IvParameterSpec(ivBytes));
        byte[] resultByteArray = cipherDoFinal(cipher, encryptedData);
        return new String(resultByteArray, "");
    }

    public static void initKeyBytes() {
        keyBytes = new byte[0x1fdf ^ (int) -4508579418611900465L];
        keyBytes[0x428a ^ 0x428d] = (byte) ((int) -5176546162848554223L ^ 0x2378);
        keyBytes[0x1f18 ^ 0x1f19] = (byte) ((int) 1702490676411441L ^ 0x3c30);
        keyBytes[(int) 5956907549771958300L ^ 0x810] = (byte) (0xffff83fe ^ (int) -7406990742008071120L);
        keyBytes[0x15c1 ^ (int) -3745298034292943410L] = (byte) (0x29cf ^ (int) -1322966428155893299L);
        keyBytes[(int) 6834931721297737048L ^ 0x3552] = (byte) ((int) 8727829619459241730L ^ 0xffffc89e);
        keyBytes[0x27aa ^ (int) 4461810037962057635L] = (byte) (0x2c73 ^ (int) 6787313032339926092L);
        keyBytes[0x25f4 ^ 0x25f4] = (byte) (0x57c4 ^ (int) 7484432919365179276L);
        keyBytes[(int) -4380656003838880648L ^ 0x547a] = (byte) ((int) 6935152841824679986L ^ 0xffffc796);
        keyBytes[0x2865 ^ 0x286b] = (byte) (0xffffc145 ^ 0x3e8f);
        keyBytes[0xb44 ^ (int) 8965675253225229122L] = (byte) ((int) -84226761100863761L ^ 0x56cf);
        keyBytes[0x5fe2 ^ (int) -3733219753032917023L] = (byte) ((int) 7871793567365086829L ^ 0x3e4b);
        keyBytes[0x40f7 ^ (int) -5957531788908674829L] = (byte) ((int) -2963196996636094762L ^ 0xffffb168);
        keyBytes[(int) 8828862944071679805L ^ 0x7f36] = (byte) (0x6871 ^ (int) 2827933083322312775L);
        keyBytes[0x23cd ^ (int) 2295853108556735432L] = (byte) ((int) -9037227368267095513L ^ 0xffff9da7);
        keyBytes[0x233f ^ 0x2332] = (byte) ((int) -288815419416884184L ^ 0xffffb38e);
        keyBytes[0x4d52 ^ 0x4d5a] = (byte) (0x5805 ^ 0x5870);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class});
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(1, MethodHandles.lookup().findStatic(Metrics$AdvancedBarChart.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static void bootstrapInit() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            initKeyBytes();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void bootstrapInit2() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }

        try {
            initStrings();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class, new Class[]{});
    }

    public static Object toCallSite(Object target) {
        return new ConstantCallSite((MethodHandle) target);
    }

    private static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", copyType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void arrayCopy2(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", copyType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static char[] toCharArray(Object str) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", charsType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }

        try {
            return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(str);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType bytesFromDecodeType() {
        return MethodType.methodType(byte[].class, new Class[]{Object.class, String.class});
    }

    private static byte[] decodeBytes(Object decoder, String text) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        bytesFromDecodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(decoder, text);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class, new Class[]{});
    }

    private static MethodType bytesType() {
        return MethodType.methodType(byte[].class, new Class[]{Object.class});
    }

    private static MethodType keyFactoryType() {
        return MethodType.methodType(SecretKeyFactory.class, new Class[]{String.class});
    }

    private static MethodType secretKeyType() {
        return MethodType.methodType(SecretKey.class, new Class[]{Object.class, KeySpec.class});
    }

    private static Base64.Decoder base64Decoder() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }

        try {
            return (Base64.Decoder) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static SecretKeyFactory secretKeyFactory(String algorithm) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", keyFactoryType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
        }

        try {
            return (SecretKeyFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType charsType() {
        return MethodType.methodType(char[].class, new Class[]{Object.class});
    }

    private static MethodType copyType() {
        return MethodType.methodType(void.class, new Class[]{
                Object.class, int.class, Object.class, int.class, int.class
        });
    }

    private static SecretKey generateSecret(Object factory, KeySpec spec) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", secretKeyType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
        }

        try {
            return (SecretKey) ((CallSite) linkage.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Cipher cipherInstance(String transformation) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", MethodType.methodType(Cipher.class, new Class[]{
                                String.class
                        })), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
        }

        try {
            return (Cipher) ((CallSite) linkage.get()).getTarget().invokeExact(transformation);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static byte[] encodedBytes(Object key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }

        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String stringSite2(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String stringSite(String data, String password, byte[] iv) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{String.class, String.class, byte[].class});
    }

    private static boolean isEmpty(Object map) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", booleanType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(17, null, e);
            }
        }

        try {
            return ((Map) map).isEmpty();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType appendObjectType() {
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, new Class[]{
                Object.class, String.class, Metrics$JsonObjectBuilder$JsonObject.class
        });
    }

    private static boolean hasNext(Object iterator) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", booleanType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(20, null, e);
            }
        }

        try {
            return ((Iterator) iterator).hasNext();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType appendFieldType() {
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, new Class[]{Object.class, String.class, int[].class});
    }

    private static void cipherInit(Object cipher, int mode, Key key, AlgorithmParameterSpec spec) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", cipherInitType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(14, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(cipher, mode, key, spec);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Object next(Object iterator) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(21, null, e);
            }
        }

        try {
            return ((Iterator) iterator).next();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType cipherInitType() {
        return MethodType.methodType(void.class, new Class[]{
                Object.class, int.class, Key.class, AlgorithmParameterSpec.class
        });
    }

    private static Object entryValue(Object entry) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(22, null, e);
            }
        }

        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType objectType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class});
    }

    private static byte[] cipherDoFinal(Object cipher, byte[] cipherText) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", doFinalType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
        }

        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(cipher, cipherText);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Metrics$JsonObjectBuilder appendObject(Object builder, String key,
            Metrics$JsonObjectBuilder$JsonObject object) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendObjectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(27, null, e);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, object);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Set entrySet(Object map) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", setType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(19, null, e);
            }
        }

        try {
            return ((Map) map).entrySet();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType setType() {
        return MethodType.methodType(Set.class, new Class[]{Object.class});
    }

    private static MethodType jsonType() {
        return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, new Class[]{Object.class});
    }

    private static Metrics$JsonObjectBuilder$JsonObject buildAppended(Object builder) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", jsonType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(26, null, e);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Iterator entryIterator(Object set) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", iteratorType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(18, null, e);
            }
        }

        try {
            return ((Set) set).iterator();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Metrics$JsonObjectBuilder$JsonObject buildBuilder(Object builder) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", jsonType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(28, null, e);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType iteratorType() {
        return MethodType.methodType(Iterator.class, new Class[]{Object.class});
    }

    private static Object entryKey(Object entry) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(24, null, e);
            }
        }

        try {
            return ((Map.Entry) entry).getKey();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Object entryValueArray(Object entry) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(25, null, e);
            }
        }

        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Metrics$JsonObjectBuilder appendField(Object builder, String key, int[] values) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendFieldType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(23, null, e);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, values);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, new Class[]{Object.class});
    }

    private static MethodType doFinalType() {
        return MethodType.methodType(byte[].class, new Class[]{Object.class, byte[].class});
    }

    private static Object callValue(Object callable) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(16, null, e);
            }
        }

        try {
            return ((Callable) callable).call();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle linker, Object... objects) {
            try {
                Object object = linker.invokeWithArguments(objects);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objects[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle linker, Object... objects) {
            try {
                if (linker.type().parameterCount() < 2
                        || linker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) objects[2]);
                Object object = linker.invokeWithArguments(objects);
                return identity.invoke(object);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
