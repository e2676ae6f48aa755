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
 * The chart's values come from a Callable that returns a map of labels to integer counts. The
 * static block below has to finish before any method here runs, because getChartData reads the
 * strings table that it fills.
 */
public class Metrics$AdvancedPie extends Metrics$CustomChart {
    static {
        // Runs first. It fills the data table and reserves linkage slot 0, and fetching the
        // bootstrap handle for slot 0 caches that handle in slot 1 before initializeCells asks for
        // it.
        Metrics$AdvancedPie.initializeStatics();
        // Runs second and fills the strings table. A throwable from either step is rethrown
        // unchanged through Linkage.pass, so class initialization fails, and the JVM wraps the
        // throwable in ExceptionInInitializerError unless it is already an Error.
        Metrics$AdvancedPie.initializeCells();
    }
    /**
     * Text table that getChartData reads by a fixed index to get the name of the outer JSON field.
     * initStrings replaces the whole array each time it runs.
     */
    public static String[] strings;
    /**
     * Byte table that initData allocates and then fills entry by entry from fixed constants during
     * static initialization.
     */
    public static byte[] data;

    /**
     * Allocates a new strings array of fixed size and stores it in the static field, so calling it
     * again drops the earlier array and its contents. A new String array starts with every entry
     * null. initializeCells calls it during class initialization.
     */
    public static void initStrings() {
        Metrics$AdvancedPie.strings = new String[0x123f ^ 0x123d];
        String[] strings = Metrics$AdvancedPie.strings;
        final int unused = (int) -7432587754954803934L ^ 0xabbec5d;
        final int unused1 = 0xca0191ba ^ 0x1dc5;
    }

    /**
     * Source of the chart values. It is called once per getChartData call, and a null or empty
     * result makes that call skip the chart.
     */
    private final Callable<Map<String, Integer>> callable;

    /**
     * Class constructor.
     *
     * @param chartId  The id of the chart.
     * @param callable The callable which is used to request the chart data.
     */
    public Metrics$AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
        // chartId goes to the parent constructor unchanged.
        super(chartId);
        // There is no null check here: a null callable only fails later, when callSource casts it
        // and calls it, and the resulting NullPointerException leaves getChartData through
        // Linkage.pass.
        this.callable = callable;
    }

    /**
     * Builds the payload in two levels. Each map entry with a non-zero value becomes an int field
     * of valuesBuilder, and the finished values object then becomes one field of a fresh outer
     * builder, whose built object is returned. Example: a map {a=3, b=0, c=5} gives a values
     * object with fields a=3 and c=5, nested under the field name taken from the strings table.
     * The method returns null when the map is null or empty, or when the loop adds no entry.
     */
    @Override
    protected Metrics$JsonObjectBuilder$JsonObject getChartData() {
        // Holds only the inner fields. It is built separately and nested whole, so its fields
        // never mix with the outer object's field.
        final Metrics$JsonObjectBuilder valuesBuilder = new Metrics$JsonObjectBuilder();
        // callSource calls the Callable directly. A checked or unchecked exception from call()
        // leaves this method unchanged, with no wrapping, because callSource rethrows it through
        // Linkage.pass.
        final Map<String, Integer> map
                = (Map<String, Integer>) Metrics$AdvancedPie.callSource(callable);
        // The null test comes first so that isEmpty is never handed a null map. Either case means
        // there is no data for this round.
        if (map == null
                || Metrics$AdvancedPie.isEmpty(map)) {
            return null; // Null = skip the chart
        }
        // Flag for whether any entry reached valuesBuilder. Whatever its starting value, the first
        // added entry sets it to zero, and the check after the loop reads only this flag.
        int failed = (int) -2123497183364762024L ^ 0x3659;
        // Walks the map through its entry set, so fields are appended in the map's own iteration
        // order. A HashMap, for example, gives no fixed order.
        final Iterator iterator = Metrics$AdvancedPie
                .iteratorOf(Metrics$AdvancedPie.entrySet(map));
        while (Metrics$AdvancedPie.hasNext(iterator)) {
            final Map.Entry<String, Integer> entry
                    = (Map.Entry<String, Integer>) Metrics$AdvancedPie.next(iterator);
            // A null value makes unboxInt throw NullPointerException, so the map must not hold
            // null counts. A zero count is left out of the pie, and failed is left unchanged for
            // that entry.
            if (Metrics$AdvancedPie.unboxInt(Metrics$AdvancedPie.getValue(entry)) == 0) {
                continue; // Skip this invalid
            }
            // Marks that at least one field has been added. Once zero, failed stays zero for the
            // rest of the loop.
            failed = 0x7179 ^ 0x7179;
            // The value is read and unboxed a second time through getValue2 and unboxInt2, which
            // use their own linkage slots, 16 and 15, rather than 12 and 11. The key is cast to
            // String, so a map holding other key types fails here with ClassCastException.
            Metrics$AdvancedPie.appendField(valuesBuilder,
                    (String) Metrics$AdvancedPie.getKey(entry),
                    Metrics$AdvancedPie.unboxInt2(Metrics$AdvancedPie.getValue2(entry)));
        }
        // failed can still be non-zero here only if the loop added no field, because each added
        // field sets it to zero. A map whose counts are all zero is therefore skipped just like an
        // empty map.
        if (failed != 0) {
            return null;
        }
        // The inner object is built first through buildJson2 and then appended to a new outer
        // builder, under the name read from the strings table. buildJson builds the outer object,
        // and that object is the chart data.
        return Metrics$AdvancedPie.buildJson(Metrics$AdvancedPie.appendObject(new Metrics$JsonObjectBuilder(),
                Metrics$AdvancedPie.strings[0x717d ^ (int) 1191908842603049340L],
                Metrics$AdvancedPie.buildJson2(valuesBuilder)));
    }

    /**
     * Allocates a new data array and sets its entries from fixed constants, with sixteen
     * assignments in no particular index order. It is called once from initializeStatics, and
     * calling it again replaces the array instead of reusing it.
     */
    public static void initData() {
        Metrics$AdvancedPie.data = new byte[0x4c90 ^ 0x4c80];
        Metrics$AdvancedPie.data[0x3f5f ^ (int) -6512395280984293551L] = (byte) ((int) 149635088634615258L ^ 0xffffea51);
        Metrics$AdvancedPie.data[0x6296 ^ 0x6292] = (byte) ((int) 77861847201510766L ^ 0x753f);
        Metrics$AdvancedPie.data[(int) 3114720560915946352L ^ 0x1b76] = (byte) (0xffffe046 ^ 0x1fa4);
        Metrics$AdvancedPie.data[(int) 681418495908404338L ^ 0x5c78] = (byte) ((int) 7751039174563599791L ^ 0x15b9);
        Metrics$AdvancedPie.data[0x79ec ^ 0x79e9] = (byte) ((int) 5330609345585508511L ^ 0xffff8f4a);
        Metrics$AdvancedPie.data[0x428a ^ (int) -8657323363313630590L] = (byte) ((int) 8594746733487988105L ^ 0x1dd3);
        Metrics$AdvancedPie.data[0x5529 ^ (int) 1841777359158531374L] = (byte) (0xffff903c ^ 0x6ff5);
        Metrics$AdvancedPie.data[(int) 7134285092083470121L ^ 0xf2b] = (byte) (0xffff8a56 ^ (int) -7819341408111659638L);
        Metrics$AdvancedPie.data[0x7dfe ^ 0x7dfe] = (byte) (0xffffaa89 ^ 0x5536);
        Metrics$AdvancedPie.data[0x5563 ^ (int) -6566404838328871570L] = (byte) (0x298d ^ (int) 6226568218207594939L);
        Metrics$AdvancedPie.data[(int) -2444159437389147414L ^ 0x52eb] = (byte) (0xffffbad8 ^ 0x457e);
        Metrics$AdvancedPie.data[(int) 8330683043094210810L ^ 0x28f6] = (byte) ((int) 7191405013204217013L ^ 0xffffd319);
        Metrics$AdvancedPie.data[0x26f2 ^ 0x26fb] = (byte) (0xffffc9ef ^ 0x361d);
        Metrics$AdvancedPie.data[0x2412 ^ (int) 925679290396189713L] = (byte) ((int) 1780270893449093278L ^ 0x20c0);
        Metrics$AdvancedPie.data[0x12e9 ^ (int) -6286477398464523546L] = (byte) ((int) -3963186754625731861L ^ 0xfffffd47);
        Metrics$AdvancedPie.data[0x6309 ^ 0x6302] = (byte) (0xffffcdf0 ^ (int) 8829475234609377833L);
    }

    /**
     * Fixes the handle into a ConstantCallSite, whose target can never be changed later. An
     * argument that is not a MethodHandle throws ClassCastException.
     */
    public static Object toConstantCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * Chooses the kind of lookup from the handleType code. One code gives findStatic, a second
     * gives findVirtual, and any other value falls through to findSpecial, with caller as the
     * special caller class, so caller is only used on that branch. Every argument arrives as
     * Object and is cast, so a wrong type fails with ClassCastException, and handleType has to be
     * a boxed Integer for the int cast to unbox it.
     */
    public static Object findMethodHandle(Object handleType,
                                          Object lookup,
                                          Object clazz,
                                          Object methodName,
                                          Object methodType,
                                          Object caller) throws IllegalAccessException, NoSuchMethodException {
        return (int) handleType == (0x6ba9 ^ (int) -2667394936738911705L) ?
                ((MethodHandles.Lookup) lookup).findStatic((Class<?>) clazz,
                        (String) methodName,
                        (MethodType) methodType) : (int) handleType == (0x5f78 ^ (int) 3594035462290831581L) ?
                ((MethodHandles.Lookup) lookup).findVirtual((Class<?>) clazz,
                        (String) methodName,
                        (MethodType) methodType) : ((MethodHandles.Lookup) lookup)
                .findSpecial((Class<?>) clazz, (String) methodName, (MethodType) methodType, (Class<?>) caller);
    }

    /**
     * Takes a lookup, the encoded name and a MethodType, and returns the ConstantCallSite produced
     * by toConstantCallSite. Failures from Class.forName and from the lookup methods reach the
     * caller through the declared checked exceptions.
     */
    public static Object createCallSite(Object lookup,
                                        Object encoded,
                                        Object type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // The encoded name is hex text holding Base64 data, which is XOR-masked and split into the call target's description
        final StringBuilder keyMaterial = new StringBuilder();
        // Reads the text in fixed-width chunks, parses each chunk as a number in the radix given
        // by the constant, and appends it as a single char. Math.min keeps a short final chunk
        // inside the string, and a chunk that does not parse throws NumberFormatException.
        for (int i = (int) -1863519651841946735L ^ 0x4b91; i < ((String) encoded).length(); i += 2) {
            keyMaterial.append((char) Integer.parseInt(((String) encoded).substring(i,
                    Math.min(i + ((int) -4164583002405316830L ^ 0x5720), ((String) encoded).length())), 0x9e ^ 0x8e));
        }
        // The rebuilt characters are treated as Base64 text, and invalid Base64 makes the decoder
        // throw IllegalArgumentException.
        final byte[] keyBytes = Base64.getDecoder().decode(keyMaterial.toString());
        // Same length as the decoded bytes, because the mask changes byte values but not their
        // count. Despite its name, it ends up holding the unmasked description.
        final byte[] cipherText = new byte[keyBytes.length];
        // Mask table whose entries are set one by one below, in no index order. The loop further
        // down reuses it cyclically across the whole input.
        final byte[] xor = new byte[(int) -7326479982316737350L ^ 0x2caa];
        xor[0x110e ^ (int) -3250827614964674294L] = (byte) ((int) 7520803879248740624L ^ 0xffffbed8);
        final int unused = 0x249abaef ^ (int) 2762871445548699293L;
        xor[(int) 4948962700601352447L ^ 0x60f3] = (byte) (0xffffe34d ^ (int) -2082627928138441568L);
        xor[0x3262 ^ 0x3264] = (byte) (0x58bc ^ 0x58da);
        xor[0x153a ^ (int) -5831893099168656080L] = (byte) (0xffffc169 ^ 0x3ea0);
        "".length();
        final int unused2 = 0x660f ^ (int) 5267653362773419550L;
        "".length();
        final int unused3 = (int) -6602378097125741768L ^ 0x2b30;
        "".length();
        final int unused4 = (int) -7734247956970179468L ^ 0x7479;
        xor[0x3fbc ^ 0x3fbd] = (byte) (0xffff943b ^ (int) -5454891276631512175L);
        final int unused5 = 0xf9c06e6f ^ 0x647d;
        xor[0x67c2 ^ 0x67c5] = (byte) (0x711a ^ (int) 3776909131030491512L);
        xor[(int) -1028980057093165903L ^ 0x2cbe] = (byte) (0x609d ^ 0x60fc);
        xor[0x2e1f ^ 0x2e1f] = (byte) (0x55ff ^ (int) 1979565549306271205L);
        xor[0x1e76 ^ (int) 579020449732632184L] = (byte) ((int) -3827629950312092921L ^ 0x6b0f);
        xor[0x1b22 ^ 0x1b29] = (byte) (0x6b80 ^ (int) 4837335628699954162L);
        final int unused6 = (int) 7238245385368527066L ^ 0x3c210d5b;
        xor[0x19d5 ^ 0x19d7] = (byte) (0xffffe13e ^ (int) -1756915952215122301L);
        xor[0x7772 ^ 0x7771] = (byte) (0xffff8f72 ^ (int) 6624247559495905513L);
        xor[(int) -916610153418031396L ^ 0x7ed9] = (byte) (0x11ad ^ 0x11b4);
        final int unused7 = (int) 602954172169470936L ^ 0xbc2d49cf;
        xor[(int) -3533898562867810851L ^ 0x2dd0] = (byte) (0x372a ^ 0x372f);
        xor[0xac2 ^ 0xacb] = (byte) ((int) -4584081426097342147L ^ 0x795f);
        // Each byte is XORed with the mask entry at its position modulo the table length. With a
        // table of, say, 4 entries, input byte 5 would use mask entry 1.
        for (int i = 0x2030 ^ 0x2030; i < keyBytes.length; i++) {
            cipherText[i] = (byte) (keyBytes[i] ^ xor[i % xor.length]);
        }
        // Array that resolveMethodHandle reads by position. The leading entries are copied from
        // the split text, and the lookup and the target type are stored at two fixed slots after
        // them.
        Object[] objectArray = new Object[0x7dde ^ 0x7dd8];
        // The unmasked bytes become a String using the platform default charset and are then split
        // into parts with a fixed limit.
        String[] parts = new String(cipherText).split("", 0x63dd ^ (int) 6378348827690165209L);
        int unused8 = (int) -7774478490430047062L ^ 0xd101b2e3;
        // Copies a fixed number of parts into the start of objectArray. If the split produced
        // fewer parts than that number, arraycopy throws an IndexOutOfBoundsException.
        System.arraycopy(parts, 0x429b ^ (int) -4083613011925777765L, objectArray, 0x5dbc ^ 0x5dbc, (int) 1112387634786746549L ^ 0x40b1);
        // The slot indexes used for lookup and type here must match the positions that
        // resolveMethodHandle reads, so the two have to change together.
        objectArray[(int) 4472707435143901327L ^ 0x308b] = lookup;
        objectArray[0x1168 ^ 0x116d] = type;
        // The resolved handle has already been adapted to the requested type before it is fixed
        // into the call site.
        return Metrics$AdvancedPie
                .toConstantCallSite(Metrics$AdvancedPie.resolveMethodHandle(objectArray));
    }

    /**
     * Decrypts Base64 text with a key derived from a password. The decoded bytes are split into a
     * leading salt and the remaining data. PBEKeySpec and a SecretKeyFactory turn the password and
     * salt into key bytes, which are wrapped as an AES SecretKeySpec. A Cipher initialized with
     * that key and ivBytes then produces the plain bytes, which are returned as a String.
     */
    public static String decrypt(String encoded, String password,
                                 byte[] ivBytes) throws UnsupportedEncodingException {
        // The decoded input holds the salt in its first bytes, followed by the AES cipher text
        final byte[] seed = (byte[])
                Metrics$AdvancedPie
                        .decode(Metrics$AdvancedPie.base64Decoder(), encoded);
        // Salt buffer that is handed to PBEKeySpec. Its entries are first set from constants
        // below, and copyBytes then writes the leading bytes of the decoded input over part or all
        // of it.
        byte[] chars = new byte[0xd10 ^ (int) 1607570017958759680L];
        chars[(int) 3993114709514535765L ^ 0x4358] = (byte) (0xffffe9fa ^ (int) 8967742833301657202L);
        "".length();
        final int unused = 0x7f40 ^ (int) -610707545916407996L;
        chars[(int) 7542014454980964598L ^ 0x70f8] = (byte) ((int) -3587390825761325084L ^ 0xffffc026);
        "".length();
        final int unused1 = 0x6225 ^ (int) 5962045898321060406L;
        "".length();
        final int unused2 = (int) 8528132207338865781L ^ 0x4477;
        "".length();
        final int unused3 = 0x4bd1 ^ (int) -7257060589120238625L;
        chars[0x4ef7 ^ 0x4ef7] = (byte) ((int) -4558047172595016474L ^ 0x1cf5);
        chars[(int) 2402534856329288666L ^ 0x5bd0] = (byte) (0xffffb764 ^ 0x48d0);
        "".length();
        final int unused4 = (int) -8999258641894733857L ^ 0x7d0;
        "".length();
        final int unused5 = (int) -7869782208410520221L ^ 0x7571;
        chars[0x7fbf ^ 0x7fb6] = (byte) (0x1a9a ^ 0x1ac5);
        chars[(int) -3562082855523699986L ^ 0x32ec] = (byte) (0xfffffa3a ^ (int) -4892047941478382125L);
        chars[(int) -6356283111084369566L ^ 0x5969] = (byte) (0x186f ^ 0x181e);
        final int unused6 = 0x422128b3 ^ (int) 740726539657699870L;
        chars[0x52bc ^ (int) 6903306900570395320L] = (byte) ((int) -8261875141571485796L ^ 0xffffa061);
        final int unused7 = (int) 8984790219924446591L ^ 0x8e5203f6;
        chars[(int) -2324623840342172686L ^ 0x1bf5] = (byte) (0xaab ^ (int) -6736098218804770143L);
        final int unused8 = 0x3c025e66 ^ 0x4a1a;
        chars[0x3951 ^ 0x3952] = (byte) ((int) 7579054746862886127L ^ 0x1ca4);
        "".length();
        final int unused9 = 0x1e98 ^ (int) -8113576968881955191L;
        "".length();
        final int unused10 = 0x500d ^ 0x5001;
        "".length();
        final int unused11 = 0x173a ^ (int) 6933166144572364604L;
        "".length();
        final int unused12 = 0x7803 ^ (int) -2759938094554646519L;
        chars[0x63a9 ^ (int) 6551195388471174049L] = (byte) (0xffffbd9d ^ (int) 6211537752521982565L);
        "".length();
        final int unused13 = (int) -6875915016495675404L ^ 0x47fd;
        "".length();
        final int unused14 = 0x55da ^ (int) -3994489103344183863L;
        "".length();
        final int unused15 = 0x6473 ^ 0x6470;
        "".length();
        final int unused16 = 0x13fe ^ 0x13fb;
        chars[0x35ab ^ 0x35aa] = (byte) (0x7ffa ^ 0x7f9c);
        final int unused17 = 0x3bf54ec1 ^ (int) -3859481221620802422L;
        chars[0x4b39 ^ (int) 8354203237489855292L] = (byte) (0xffff8849 ^ (int) 7427352198410958779L);
        final int unused18 = 0xd176d936 ^ (int) -3091139717287107608L;
        chars[0x3958 ^ 0x3957] = (byte) (0xffffb6b3 ^ (int) 5091423918246349081L);
        "".length();
        final int unused19 = (int) 7948020183078025555L ^ 0x3957;
        "".length();
        final int unused20 = 0x19d8 ^ (int) -6340423446127699510L;
        chars[(int) 1155813198713084400L ^ 0x59fc] = (byte) (0x438e ^ (int) 5845077815543743438L);
        // Sized as the decoded length minus a fixed prefix length. Input shorter than that prefix
        // gives a negative size and throws NegativeArraySizeException before any key work happens.
        final byte[] keyBytes
                = new byte[seed.length - (0x7624 ^ (int) -2166560213396589052L)];
        // Copies the leading bytes of the decoded input into the salt buffer. copyBytes invokes
        // its linked target, so if slot 22 failed to link, the stored LinkageError is thrown here.
        Metrics$AdvancedPie
                .copyBytes(seed, 0x37f3 ^ 0x37f3, chars, 0x1a51 ^ 0x1a51, 0xe1 ^ 0xf1);
        // Copies everything after the prefix into keyBytes. The source offset and the amount
        // subtracted from seed.length must equal the prefix used to size keyBytes, or the copy
        // runs past one of the arrays.
        Metrics$AdvancedPie
                .copyBytes2(seed, 0x1026 ^ 0x1006, keyBytes, 0x28cf ^ (int) -3288793764356675377L,
                        seed.length - (0x60a5 ^ (int) 2366355069735035013L));
        // The password becomes the char array that PBEKeySpec expects, through the call site in
        // slot 24.
        final char[] passwordChars = (char[])
                Metrics$AdvancedPie
                        .toCharArray(password);
        final int unused21 = 0x2325f356 ^ (int) -3126875009125972642L;
        // Fixed derivation settings: password chars, salt, an iteration count and a key length in
        // bits. A change to any of the four gives different key bytes, so already encrypted input
        // no longer decrypts.
        final PBEKeySpec spec = new PBEKeySpec(passwordChars,
                chars,
                (int) -2346440096657440050L ^ 0x273,
                0x5983 ^ 0x5883);
        // The factory comes from the slot 27 call site for the given algorithm name.
        final SecretKeyFactory factory
                = Metrics$AdvancedPie
                .getKeyFactory("");
        // generateSecret and getEncoded go through slots 26 and 25. The raw derived bytes are then
        // wrapped again as an AES key so that the cipher accepts them.
        final byte[] secretKey1
                = (byte[]) Metrics$AdvancedPie
                .getEncoded(Metrics$AdvancedPie
                        .generateSecret(factory, spec));
        final SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey1, "AES");
        // The cipher comes from the slot 28 call site for the given transformation name.
        final Cipher cipher = Metrics$AdvancedPie
                .getCipher("");
        // Starts the cipher through slot 29 with a fixed mode constant, the AES key and ivBytes. A
        // null ivBytes throws NullPointerException when the IvParameterSpec is built, before the
        // cipher is touched.
        Metrics$AdvancedPie
                .initCipher(cipher, (int) -195286175764687511L ^ 0x556b, secretKeySpec,
                        new IvParameterSpec(ivBytes));
        // Runs the whole data through slot 30 in a single call. Any failure from the target, such
        // as a wrong key or bad padding, leaves this method unchecked through Linkage.pass.
        final byte[] valueBytes = (byte[])
                Metrics$AdvancedPie.doFinal(cipher,
                        keyBytes);
        return new String(valueBytes, "");
    }

    /**
     * Builds a method handle from the positional parameters that createCallSite filled in. The
     * handle kind is parsed from text with Integer.parseInt, the owner and caller classes are
     * loaded with Class.forName, and the method descriptor is parsed using the class loader of the
     * class named in another parameter, so the types it names resolve there. When that loader is
     * the bootstrap loader, it comes back null and MethodType falls back to the system class
     * loader. The catch rethrows the throwable unchanged.
     */
    public static Object resolveMethodHandle(Object[] params) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        try {
            // params holds the owner class, method name, descriptor, handle kind, lookup, caller class and target type
            MethodHandle methodHandle =
                    (MethodHandle) Metrics$AdvancedPie
                            .findMethodHandle(Integer.parseInt((String) params[0x14ca ^ 0x14c9]),
                                    params[0x2699 ^ (int) -100297257412188515L],
                                    Class.forName((String) params[0x7ad ^ 0x7ad]),
                                    params[0x302 ^ 0x303],
                                    MethodType.fromMethodDescriptorString((String) params[0x6a58 ^ 0x6a5a],
                                            Class.forName(params[0x16b6 ^ 0x16b2].toString()).getClassLoader()),
                                    Class.forName(params[0x76f4 ^ 0x76f0].toString()));
            // asType converts the found handle to the call site's type, and it throws
            // WrongMethodTypeException when the two types cannot be converted.
            return methodHandle.asType((MethodType) params[(int) -2116476492383776216L ^ 0x122d]);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Makes sure slot 0 holds an entry, either the call site built by the bootstrap handle or the
     * LinkageError raised while building it, and then fills the data table. Once the slot is
     * filled, a later call skips the bootstrap and goes straight to initData. A throwable from
     * initData is rethrown unchanged.
     */
    private static void initializeStatics() {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                // Linkage.site passes the lookup, the name and the type to the bootstrap handle,
                // and it accepts the result only if the site's target has exactly voidType().
                site = Linkage.keep(
                        0,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        voidType()),
                        null);
            } catch (LinkageError error) {
                // A failed bootstrap is recorded as an error entry, so the slot keeps rethrowing
                // that error through get() instead of trying again.
                site = Linkage.keep(0,
                        null, error);
            }
        }

        try {
            initData();
        } catch (Throwable throwable) {
            // pass throws the original throwable object without wrapping it, even when it is a
            // checked exception.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType() once and caches the handle in
     * slot 1. Every other slot is filled by invoking this handle. A failed lookup is cached as a
     * LinkageError, so each later call rethrows that same error instead of repeating the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        // The short index widens to the int slot 1 and is not a separate slot.
        Linkage stored = Linkage.cells.get((short) 1);
        if (stored == null) {
            try {
                stored = Linkage.keep(
                        (short) 1,
                        MethodHandles.lookup().findStatic(Metrics$AdvancedPie.class,
                                "",
                                bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException eventError) {
                // failure maps the reflective exception to the matching LinkageError subclass so
                // that it can be stored in the slot.
                stored = Linkage.keep(
                        (short) 1,
                        null,
                        Linkage.failure(eventError)
                );
            } catch (LinkageError eventError) {
                stored = Linkage.keep((short) 1, null, eventError);
            }
        }
        // Returns the cached handle or throws the cached error, so a caller never receives a null
        // handle because of a failed lookup.
        return (MethodHandle) stored.get();
    }

    /**
     * Shape the bootstrap method must have: three Object parameters and an Object result. These
     * match the lookup, name and requested type that Linkage.site passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Type for the slots filled during static initialization: no parameters and a void result.
     * Linkage.site requires the built site's target to have exactly this type.
     */
    private static MethodType voidType() {
        Class<?>[] parameterTypes = new Class[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Follows the same pattern as initializeStatics but uses slot 2 and then calls initStrings.
     * Because the static block calls it second, slot 1 already holds the bootstrap handle when it
     * runs.
     */
    private static void initializeCells() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(
                        2,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        voidType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(2,
                        null, error);
            }
        }

        try {
            initStrings();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Unlike the map and builder helpers, this one calls through the linked site. After slot 3
     * holds a site checked against decryptType(), its target is called with invokeExact, so the
     * declared argument and result types here must stay exactly String, String, byte[] and String,
     * or the call throws WrongMethodTypeException.
     */
    private static String decryptString(String encoded, String key, byte[] cipherText) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(
                        3,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(3,
                        null, error);
            }
        }

        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(encoded, key, cipherText);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * String, String and byte[] parameters with a String result, the same shape that decrypt
     * declares.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[]{String.class, String.class, byte[].class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as decryptString, but it keeps its own call site in slot 4, so the two are linked and
     * cached separately.
     */
    private static String decryptString2(String encoded, String key, byte[] cipherText) {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(
                        4,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(4,
                        null, error);
            }
        }

        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(encoded, key, cipherText);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * The first call runs the bootstrap for slot 5 with type (Object) to Object. The returned
     * value then comes from calling source as a Callable directly. A non-Callable source throws
     * ClassCastException, and any exception from call() leaves unchanged through pass.
     */
    private static Object callSource(Object source) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(
                        5,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToObjectType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        5,
                        null,
                        error
                );
            }
        }

        try {
            return ((Callable) source).call();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and an Object result. It is shared by the slots for callSource, next,
     * getValue, getKey and getValue2.
     */
    private static MethodType objectToObjectType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Fills slot 6 on first use and then asks the map directly whether it is empty. The argument
     * has to be a Map, and getChartData checks for null before calling this.
     */
    private static boolean isEmpty(Object map) {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(
                        6,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToBooleanType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        6,
                        null,
                        error
                );
            }
        }

        try {
            return ((Map) map).isEmpty();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and a boolean result, used by both the isEmpty slot and the hasNext
     * slot.
     */
    private static MethodType objectToBooleanType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Boolean.TYPE, parameterTypes);
    }

    /**
     * Fills slot 7 on first use and returns the iterator of the given set directly. getChartData
     * only passes the set returned by entrySet.
     */
    private static Iterator iteratorOf(Object entrySet) {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(
                        7,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToIteratorType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        7,
                        null,
                        error
                );
            }
        }

        try {
            return ((Set) entrySet).iterator();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and an Iterator result, used for slot 7.
     */
    private static MethodType objectToIteratorType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Iterator.class, parameterTypes);
    }

    /**
     * Fills slot 8 on first use and returns the map's entry-set view directly. The view is backed
     * by the map, so a change to the map during the loop in getChartData can make the iterator
     * fail.
     */
    private static Set entrySet(Object map) {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(
                        8,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToSetType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        8,
                        null,
                        error
                );
            }
        }

        try {
            return ((Map) map).entrySet();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and a Set result, used for slot 8.
     */
    private static MethodType objectToSetType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Set.class, parameterTypes);
    }

    /**
     * Fills slot 9 on first use and then asks the iterator directly whether more entries remain,
     * which is the loop condition in getChartData.
     */
    private static boolean hasNext(Object iterator) {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(
                        9,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToBooleanType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(9,
                        null, error);
            }
        }

        try {
            return ((Iterator) iterator).hasNext();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 10 on first use and returns the next element directly. Calling it with no element
     * left throws NoSuchElementException through pass.
     */
    private static Object next(Object iterator) {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site = Linkage.keep(
                        10,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToObjectType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        10,
                        null,
                        error
                );
            }
        }

        try {
            return ((Iterator) iterator).next();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 11 on first use and unboxes the value directly. A null value throws
     * NullPointerException, and a non-Integer value throws ClassCastException.
     */
    private static int unboxInt(Object value) {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                objectToIntType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        11,
                        null,
                        error
                );
            }
        }

        try {
            return ((Integer) value).intValue();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and an int result, shared by slots 11 and 15.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Fills slot 12 on first use and returns the entry's value directly. getChartData uses this
     * one only for the zero test.
     */
    private static Object getValue(Object entry) {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
            try {
                site = Linkage.keep(12,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToObjectType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        12,
                        null,
                        error
                );
            }
        }

        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 13 on first use and appends a name and int pair to the given builder directly. It
     * returns whatever the builder's appendField returns, and getChartData ignores that result and
     * keeps using its own builder reference.
     */
    private static Metrics$JsonObjectBuilder appendField(Object jsonObjectBuilder,
                                                                                       final String fieldName,
                                                                                       final int fieldValue) {
        Linkage site = Linkage.cells.get(13);
        if (site == null) {
            try {
                site = Linkage.keep(13,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        builderAddType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        13,
                        null,
                        error
                );
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) jsonObjectBuilder).appendField(fieldName, fieldValue);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object, String and int parameters with a builder result, the shape of the int appendField
     * used for slot 13.
     */
    private static MethodType builderAddType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, String.class, Integer.TYPE};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameterTypes);
    }

    /**
     * Fills slot 14 on first use and returns the entry's key directly, still uncast. getChartData
     * casts it to String.
     */
    private static Object getKey(Object entry) {
        Linkage site = Linkage.cells.get(14);
        if (site == null) {
            try {
                site = Linkage.keep(14,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToObjectType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(14,
                        null, error);
            }
        }

        try {
            return ((Map.Entry) entry).getKey();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as unboxInt but linked in slot 15. getChartData uses it for the value that is actually
     * written.
     */
    private static int unboxInt2(Object value) {
        Linkage site = Linkage.cells.get(15);
        if (site == null) {
            try {
                site = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                objectToIntType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        15,
                        null,
                        error
                );
            }
        }

        try {
            return ((Integer) value).intValue();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as getValue but linked in slot 16, so the value written to the builder is read
     * separately from the one that was tested for zero.
     */
    private static Object getValue2(Object entry) {
        Linkage site = Linkage.cells.get(16);
        if (site == null) {
            try {
                site = Linkage.keep(16,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToObjectType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        16,
                        null,
                        error
                );
            }
        }

        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 17 on first use and builds the given builder directly. getChartData uses it for
     * the outer object.
     */
    private static Metrics$JsonObjectBuilder$JsonObject buildJson(Object jsonObjectBuilder) {
        Linkage site = Linkage.cells.get(17);
        if (site == null) {
            try {
                site = Linkage.keep(17,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToJsonType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(17,
                        null, error);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) jsonObjectBuilder).build();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and a JsonObject result, shared by slots 17 and 19.
     */
    private static MethodType objectToJsonType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, parameterTypes);
    }

    /**
     * Fills slot 18 on first use and appends a nested JsonObject field directly, through the
     * appendField overload that takes an object value.
     */
    private static Metrics$JsonObjectBuilder appendObject(Object jsonObjectBuilder,
                                                                                        final String fieldName,
                                                                                        Metrics$JsonObjectBuilder$JsonObject jsonObject) {
        Linkage site = Linkage.cells.get(18);
        if (site == null) {
            try {
                site = Linkage.keep(18,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        builderAppendType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(18,
                        null, error);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) jsonObjectBuilder).appendField(fieldName, jsonObject);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object, String and JsonObject parameters with a builder result, used for slot 18.
     */
    private static MethodType builderAppendType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, String.class, Metrics$JsonObjectBuilder$JsonObject.class};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameterTypes);
    }

    /**
     * Same as buildJson but linked in slot 19. getChartData uses it for the inner values object,
     * which is built before the outer one.
     */
    private static Metrics$JsonObjectBuilder$JsonObject buildJson2(Object jsonObjectBuilder) {
        Linkage site = Linkage.cells.get(19);
        if (site == null) {
            try {
                site = Linkage.keep(19,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToJsonType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(19,
                        null, error);
            }
        }

        try {
            return ((Metrics$JsonObjectBuilder) jsonObjectBuilder).build();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 20 on first use and then invokes its target with invokeExact, so the decoder and
     * text must be passed as Object and String and the result cast to byte[]. decrypt passes the
     * decoder that it gets from base64Decoder.
     */
    private static byte[] decode(Object decoder, String data) {
        Linkage site = Linkage.cells.get(20);
        if (site == null) {
            try {
                site = Linkage.keep(20,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        decodeType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(20,
                        null, error);
            }
        }

        try {
            return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(decoder, data);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object and String parameters with a byte[] result, used for slot 20.
     */
    private static MethodType decodeType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, String.class};
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * Fills slot 21 on first use and invokes its target, which takes no arguments, to get a
     * Base64.Decoder. A stored LinkageError is thrown by get() and passed out.
     */
    private static Base64.Decoder base64Decoder() {
        Linkage site = Linkage.cells.get(21);
        if (site == null) {
            try {
                site = Linkage.keep(
                        21,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        decoderType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(21,
                        null, error);
            }
        }

        try {
            return (Base64.Decoder) ((CallSite) site.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * No parameters and a Base64.Decoder result, used for slot 21.
     */
    private static MethodType decoderType() {
        Class<?>[] parameterTypes = new Class[0];
        return MethodType.methodType(java.util.Base64.Decoder.class, parameterTypes);
    }

    /**
     * Fills slot 22 on first use and invokes its target with the five arguments, named in the
     * order of System.arraycopy. Nothing is returned, so any failure is reported only as a thrown
     * exception.
     */
    private static void copyBytes(Object source, int srcPos, Object destination, int destPos, int length) {
        Linkage site = Linkage.cells.get(22);
        if (site == null) {
            try {
                site = Linkage.keep(22,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        copyType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(22,
                        null, error);
            }
        }

        try {
            ((CallSite) site.get()).getTarget().invokeExact(source, srcPos, destination, destPos, length);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object, int, Object, int and int parameters with a void result, shared by slots 22 and 23.
     */
    private static MethodType copyType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same as copyBytes but linked in slot 23. decrypt uses it to copy the data that follows the
     * salt.
     */
    private static void copyBytes2(Object source, int srcPos, Object destination, int destPos, int length) {
        Linkage site = Linkage.cells.get(23);
        if (site == null) {
            try {
                site = Linkage.keep(23,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        copyType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(23,
                        null, error);
            }
        }

        try {
            ((CallSite) site.get()).getTarget().invokeExact(source, srcPos, destination, destPos, length);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills slot 24 on first use and invokes its target to turn the given object into a char array
     * for PBEKeySpec.
     */
    private static char[] toCharArray(Object str) {
        Linkage site = Linkage.cells.get(24);
        if (site == null) {
            try {
                site = Linkage.keep(
                        24,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToCharArrayType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        24,
                        null,
                        error
                );
            }
        }

        try {
            return (char[]) ((CallSite) site.get()).getTarget().invokeExact(str);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and a char[] result, used for slot 24.
     */
    private static MethodType objectToCharArrayType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Fills slot 25 on first use and invokes its target to get the raw bytes of a key object.
     * decrypt wraps these bytes as AES.
     */
    private static byte[] getEncoded(Object key) {
        Linkage site = Linkage.cells.get(25);
        if (site == null) {
            try {
                site = Linkage.keep(25,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        objectToByteArrayType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(
                        25,
                        null,
                        error
                );
            }
        }

        try {
            return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One Object parameter and a byte[] result, used for slot 25.
     */
    private static MethodType objectToByteArrayType() {
        Class<?>[] parameterTypes = new Class[]{Object.class};
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * Fills slot 26 on first use and invokes its target with the factory and the key spec. The
     * spec is declared as KeySpec, so invokeExact matches the site type only if this parameter
     * type stays the same.
     */
    private static SecretKey generateSecret(Object factory, KeySpec spec) {
        Linkage secretKey = Linkage.cells.get(26);
        if (secretKey == null) {
            try {
                secretKey = Linkage.keep(26,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        generateSecretType()),
                        null);
            } catch (LinkageError error) {
                secretKey = Linkage.keep(
                        26,
                        null,
                        error
                );
            }
        }

        try {
            return (SecretKey) ((CallSite) secretKey.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object and KeySpec parameters with a SecretKey result, used for slot 26.
     */
    private static MethodType generateSecretType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, KeySpec.class};
        return MethodType.methodType(SecretKey.class, parameterTypes);
    }

    /**
     * Fills slot 27 on first use and invokes its target with the algorithm name to get a
     * SecretKeyFactory.
     */
    private static SecretKeyFactory getKeyFactory(String algorithm) {
        Linkage secretKeyFactory = Linkage.cells.get(27);
        if (secretKeyFactory == null) {
            try {
                secretKeyFactory = Linkage.keep(
                        27,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        stringToKeyFactoryType()),
                        null);
            } catch (LinkageError error) {
                secretKeyFactory = Linkage.keep(
                        27,
                        null,
                        error
                );
            }
        }

        try {
            return (SecretKeyFactory) ((CallSite) secretKeyFactory.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One String parameter and a SecretKeyFactory result, used for slot 27.
     */
    private static MethodType stringToKeyFactoryType() {
        Class<?>[] parameterTypes = new Class[]{String.class};
        return MethodType.methodType(SecretKeyFactory.class, parameterTypes);
    }

    /**
     * Fills slot 28 on first use and invokes its target with the transformation name to get a
     * Cipher.
     */
    private static Cipher getCipher(String algorithm) {
        Linkage value = Linkage.cells.get(28);
        if (value == null) {
            try {
                value = Linkage.keep(
                        28,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        stringToCipherType()),
                        null);
            } catch (LinkageError error) {
                value = Linkage.keep(28,
                        null, error);
            }
        }

        try {
            return (Cipher) ((CallSite) value.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One String parameter and a Cipher result, used for slot 28.
     */
    private static MethodType stringToCipherType() {
        Class<?>[] parameterTypes = new Class[]{String.class};
        return MethodType.methodType(Cipher.class, parameterTypes);
    }

    /**
     * Fills slot 29 on first use and invokes its target with the cipher, a mode code, a key and
     * parameters. The declared Key and AlgorithmParameterSpec types have to match the site type
     * exactly for invokeExact.
     */
    private static void initCipher(Object cipher, int opcode, Key key, AlgorithmParameterSpec ivSpec) {
        Linkage site = Linkage.cells.get(29);
        if (site == null) {
            try {
                site = Linkage.keep(29,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        initCipherType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(29,
                        null, error);
            }
        }

        try {
            ((CallSite) site.get()).getTarget().invokeExact(cipher, opcode, key, ivSpec);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object, int, Key and AlgorithmParameterSpec parameters with a void result, used for slot 29.
     */
    private static MethodType initCipherType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, Integer.TYPE, Key.class, AlgorithmParameterSpec.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Fills slot 30 on first use and invokes its target with the cipher and the input bytes,
     * returning the output bytes.
     */
    private static byte[] doFinal(Object cipher, byte[] cipherText) {
        Linkage site = Linkage.cells.get(30);
        if (site == null) {
            try {
                site = Linkage.keep(30,
                        Linkage
                                .site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        doFinalType()),
                        null);
            } catch (LinkageError error) {
                site = Linkage.keep(30,
                        null, error);
            }
        }

        try {
            return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(cipher, cipherText);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Object and byte[] parameters with a byte[] result, used for slot 30.
     */
    private static MethodType doFinalType() {
        Class<?>[] parameterTypes = new Class[]{Object.class, byte[].class};
        return MethodType.methodType(byte[].class, parameterTypes);
    }

    /**
     * One cached linkage result: a value, an error, or both. The shared cells array keeps one per
     * slot number, and each helper above owns a fixed slot.
     */
    private static final class Linkage {
        /**
         * Shared by every helper in this class. Each slot index used here, 0 through 30, must stay
         * below the size set by the constant expression, or get and compareAndSet throw
         * IndexOutOfBoundsException. Two helpers share a cached site only if they use the same
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
                (byte) (11986 - 11955)
        );
        /**
         * The call site, method handle or other object produced for this slot. It is null when
         * linking failed.
         */
        final Object value;

        /**
         * Error recorded instead of a value. When it is non-null, get() throws it on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new entry only while the slot is still empty, then returns whatever the slot
         * holds. When two threads race, the first stored entry wins and both get that same entry,
         * so a slot is written at most once.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot,
                    null,
                    new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Checks the error first, so an entry with an error throws even if a value is also
         * present. Otherwise it returns the value, which is null when both parts were null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals the requested MethodType among those arguments. A
         * result that is not a CallSite throws ClassCastException, and a mismatched type throws
         * WrongMethodTypeException; the catch wraps both, and any other non-Error failure, in
         * BootstrapMethodError. Errors from the bootstrap pass through unwrapped, so the callers'
         * catch of LinkageError covers every wrapped failure.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object constantSite = bootstrap.invokeWithArguments(arguments);
                if (!(constantSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) constantSite).getTarget()
                        .type()
                        .equals(arguments[(byte) (12525 - 12523)])) {
                    throw new WrongMethodTypeException();
                }
                return constantSite;
            } catch (Error providedError) {
                throw providedError;
            } catch (Throwable providedError) {
                throw new BootstrapMethodError(providedError);
            }
        }

        /**
         * Runs a handle that computes a constant. The handle must take at least two parameters
         * with a Lookup first, or BootstrapMethodError is thrown. It is invoked with all the given
         * arguments, and the result goes through an identity handle for the class given as the
         * third argument, which converts the result to that class or throws. Errors pass through,
         * and other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object... eventError) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type()
                        .parameterType(31719 - 31719) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) eventError[2])
                        .invoke(methodHandle.invokeWithArguments(eventError));
            } catch (Error providedError) {
                throw providedError;
            } catch (Throwable providedError) {
                throw new BootstrapMethodError(providedError);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError so that it can be cached. A
         * LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each carrying the
         * original message.
         */
        static LinkageError failure(ReflectiveOperationException eventArgs) {
            LinkageError ex;
            if (eventArgs.getCause() instanceof LinkageError) {
                ex = (LinkageError) eventArgs.getCause();
            } else {
                ex = new IncompatibleClassChangeError(eventArgs.getMessage());
                if (eventArgs instanceof IllegalAccessException) {
                    ex = new IllegalAccessError(eventArgs.getMessage());
                }
                if (eventArgs instanceof NoSuchMethodException) {
                    ex = new NoSuchMethodError(eventArgs.getMessage());
                }
                if (eventArgs instanceof NoSuchFieldException) {
                    ex = new NoSuchFieldError(eventArgs.getMessage());
                }
                // The new error's cause is the exception's own cause when there is one, and
                // otherwise the exception itself, so the chain always leads back to the reflective
                // failure.
                ex.initCause(eventArgs.getCause() == null ? eventArgs : eventArgs.getCause());
            }
            return ex;
        }

        /**
         * Throws any throwable, checked or not, without wrapping it. The cast to T is erased at
         * run time, so the original object is thrown while the compiler's checked-exception rule
         * is still met. The RuntimeException return type lets callers write throw pass(t) so that
         * the compiler sees the branch end, although the method never actually returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable eventError) throws T {
            throw (T) eventError;
        }
    }

}
