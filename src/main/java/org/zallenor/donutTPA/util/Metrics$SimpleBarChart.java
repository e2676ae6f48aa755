/*
 * Builds a bar chart's data by calling a supplied Callable for a map of labels to integers,
 * putting each value into an int array under its label, and nesting the result under one field of
 * an outer JSON object. Most library calls go through private static site$N helpers, each of which
 * first tries to link a call site through bootstrap and caches the outcome in a Linkage$ cell,
 * then makes the call directly or through that cached site's target. The static initializer runs
 * site$0 and then site$1, which fill iv and strings before any chart is built. decrypt derives an
 * AES key from a password and salt and decrypts Base64 input, while bootstrap decodes an encoded
 * name into the pieces that resolve turns into a method handle.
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

/**
 * Metrics$CustomChart receives the chart id; only getChartData is overridden here, and every other
 * member is static support shared by all instances.
 */
public class Metrics$SimpleBarChart extends Metrics$CustomChart {

  /**
   * Called again on every getChartData run, so the chart reflects the map as it is at that moment.
   */
  private final Callable<Map<String, Integer>> callable;

  /**
   * The Callable is stored as given and not run until getChartData.
   */
  public Metrics$SimpleBarChart(String chartId, Callable<Map<String, Integer>> callable) {
    super(chartId);
    this.callable = callable;
  }

  /**
   * Returns null when there is nothing to report. Otherwise each map entry becomes a field of an
   * inner object whose value is an int array holding that entry's number, and the inner object
   * becomes a single field of an outer object.
   */
  @Override
  protected Metrics$JsonObjectBuilder$JsonObject getChartData() {
    Metrics$JsonObjectBuilder valuesBuilder = new Metrics$JsonObjectBuilder();
    // site$4 runs Callable.call directly, and Linkage$.pass rethrows any exception from it
    // unchanged, including checked ones that this method does not declare.
    Map<String, Integer> map = (Map) site$4(callable);
    // The null test comes first, so a null map never reaches isEmpty in site$5.
    if (map == null || site$5(map)) {
      // Null = skip the chart
      return null;
    }
    // site$7 yields the entry set and site$6 its iterator, so fields are appended in the map's own
    // iteration order.
    Iterator iterator = site$6(site$7(map));
    while (site$8(iterator)) {
      // site$9 returns the next entry. Changing the map while this loop runs is left to the map's
      // iterator to detect or tolerate.
      Map.Entry<String, Integer> entry = (Map.Entry) site$9(iterator);
      String key = (String) site$10(entry);
      // A fresh array is made for every entry so that no two fields share one.
      int[] values = new int[(int) -6710911005867612271L ^ 0x6790];
      // site$12 reads the value and site$11 unboxes it, so a null value makes intValue throw
      // NullPointerException, which site$11 passes on unchanged.
      values[0x2c79 ^ (int) -7954870703159759751L] = site$11((Integer) site$12(entry));
      // Map keys are unique, so each label is appended at most once to valuesBuilder.
      site$13(valuesBuilder, key, values);
    }
    // The inner object is built first and then appended to a new outer builder under a name from
    // strings. For example, {"a"=3, "b"=5} yields an outer object whose single field holds an
    // inner object with "a" mapped to an array carrying 3 and "b" to an array carrying 5.
    return site$14(site$15(new Metrics$JsonObjectBuilder(),
        strings[0x1725 ^ 0x1724], site$16(valuesBuilder)));
  }

    /**
     * Filled by initIv during static initialization and shared by every instance. Because it is
     * public and mutable, any writer changes it for all of them.
     */
    public static byte[] iv;
    /**
     * Replaced by initStrings during static initialization; getChartData indexes into it for the
     * outer field name.
     */
    public static String[] strings;

    static {
        // initIv runs before initStrings. Each call goes through its own site helper, so a linkage
        // failure recorded there does not prevent the call itself from running.
        site$0();
        site$1();
    }

    /**
     * Every index and byte is computed from fixed constants, so each call builds an identical new
     * array and replaces the iv reference instead of changing the old array.
     */
    public static void initIv() {
        iv = new byte[(int) -1866615283880279187L ^ 0x437d];
        iv[0x7276 ^ 0x7270] = (byte) ((int) -4723192221359123742L ^ 0x52e0);
        iv[0x798f ^ 0x7984] = (byte) (0xffffddb8 ^ (int) -5520678768173112728L);
        iv[0x5eb2 ^ 0x5eb5] = (byte) (0xffffad2a ^ 0x52df);
        iv[0x5c0a ^ 0x5c04] = (byte) (0xffff8a6b ^ (int) -8857970135005104768L);
        iv[0x6406 ^ 0x6403] = (byte) (0xffffd488 ^ (int) -8200968480929862892L);
        iv[0x28ec ^ 0x28ee] = (byte) ((int) -54643743625557359L ^ 0xffffb55c);
        iv[0x414b ^ 0x4146] = (byte) (0xffffc421 ^ (int) -1018539919309521933L);
        iv[0x2823 ^ (int) 3340387089064667183L] = (byte) ((int) -724578175589268297L
                ^ 0x44be);
        iv[(int) 1962914828683062036L ^ 0x2b15] = (byte) ((int) -3458557500691833988L
                ^ 0x1b0e);
        iv[(int) 5090699078090643279L ^ 0x574b] = (byte) ((int) -7881259520666621750L
                ^ 0x28c1);
        iv[(int) -2664936450214043680L ^ 0x5fe3] = (byte) (0x70ce ^ 0x70c5);
        iv[0x2ca6 ^ (int) 94897761966632110L] = (byte) (0x5137
                ^ (int) 6689833002890973504L);
        iv[0x5c08 ^ 0x5c01] = (byte) (0xffffa4ec ^ 0x5b50);
        iv[(int) -128163915761698469L ^ 0x395b] = (byte) ((int) 7409372937028912598L
                ^ 0xffffba6f);
        iv[0x34ab ^ 0x34a4] = (byte) ((int) -8335357685499164698L ^ 0xfffff866);
        iv[0x128e ^ (int) 1518085156030648964L] = (byte) (0xffffe5f4
                ^ (int) 1041384635608603261L);
    }

    /**
     * Replaces the strings reference with a newly allocated array. It runs from the static
     * initializer through site$1, after initIv.
     */
    public static void initStrings() {
        strings = new String[0x2073 ^ 0x2071];
        String[] target = strings;
        "".length();
        int unused0 = 0x2193 ^ (int) 8057484382463599004L;
        "".length();
        int unused1 = 0x381 ^ 0x389;
        "".length();
        int unused2 = (int) -5027974443691933479L ^ 0xd4;
        String[] sameTarget = strings;
        int unused3 = 0x516814d1 ^ (int) 3807570344210884639L;
    }

    /**
     * Base64-decodes the input, takes a leading block as the salt and the remainder as ciphertext,
     * derives key bytes from the password and salt through a PBEKeySpec, and decrypts with an AES
     * key and the given IV bytes. Failures from the crypto calls reach the caller through
     * Linkage$.pass.
     */
    public static String decrypt(String encoded, String password, byte[] ivBytes)
            throws UnsupportedEncodingException {
        // site$18 supplies the decoder object and site$17 applies it to the text through its
        // linked call site target.
        byte[] data = site$17(site$18(), encoded);
        // The salt size is fixed, and the copy into it below is expected to fill it from the front
        // of data.
        byte[] salt = new byte[0x247a ^ 0x246a];
        int unused0 = (int) 5481041691819376890L ^ 0x51ff40ab;
        int unused1 = 0x882686c7 ^ (int) 2578839419834359116L;
        "".length();
        int unused2 = (int) 3220970892108501685L ^ 0x12b6;
        "".length();
        int unused3 = (int) 116865871145607611L ^ 0x21bb;
        "".length();
        int unused4 = (int) -41307874466454294L ^ 0x24e3;
        "".length();
        int unused5 = 0x3c5e ^ 0x3c4e;
        "".length();
        int unused6 = 0x718c ^ (int) -6787762925869174371L;
        "".length();
        int unused7 = (int) 5779282979608098589L ^ 0x7710;
        "".length();
        int unused8 = 0x295e ^ (int) 4887173024748415313L;
        "".length();
        int unused9 = (int) -9070988508453135146L ^ 0x1cd1;
        "".length();
        int unused10 = (int) 5728037341092650541L ^ 0x1e20;
        int unused11 = 0x42f9bb21 ^ 0x1b10;
        "".length();
        int unused12 = 0x703a ^ 0x702b;
        "".length();
        int unused13 = 0x7aa0 ^ 0x7aaf;
        "".length();
        int unused14 = (int) -4727663887904650917L ^ 0x4952;
        "".length();
        int unused15 = 0x73 ^ (int) 2516582683467841655L;
        "".length();
        int unused16 = 0x4cbe ^ (int) 5331856848901393591L;
        "".length();
        int unused17 = (int) 969054474356148961L ^ 0x4ae1;
        "".length();
        int unused18 = (int) 6598447703833711726L ^ 0x146b;
        "".length();
        int unused19 = 0x701e ^ 0x700c;
        // The ciphertext length is the decoded length minus a fixed prefix length. Input shorter
        // than that prefix gives a negative size here and throws NegativeArraySizeException.
        byte[] cipherText = new byte[data.length - ((int) -8054606526742002381L ^ 0x513)];
        // site$19 and site$20 take arguments in arraycopy order (source, offset, destination,
        // offset, length). This one copies the prefix into salt.
        site$19(data, (int) -831602163535821596L ^ 0x44e4, salt, 0x1790 ^ 0x1790, 0x2870 ^ 0x2860);
        // Copies the bytes that follow the prefix into cipherText, using the same length that
        // sized it above.
        site$20(data, 0xc7f ^ (int) 1014942819774631007L, cipherText, 0x489b ^ 0x489b,
                data.length - (0x5c63 ^ (int) 4214566809593994307L));
        char[] passwordChars = site$21(password);
        int unused20 = 0x1f7e31c1 ^ (int) -1996965681593033057L;
        // PBEKeySpec's constructor takes the password characters, the salt, an iteration count and
        // a key length in bits. Changing any of them changes the derived key, and the data will no
        // longer decrypt.
        PBEKeySpec keySpec = new PBEKeySpec(passwordChars, salt, 0x66f0 ^ 0x6688, 0x27cc ^ (int) 1681737355767064268L);
        // The factory from site$24 turns the spec into a SecretKey through site$23, and site$22
        // extracts its raw bytes.
        byte[] keyBytes = site$22(site$23(site$24(""), keySpec));
        // The derived bytes are rewrapped as an AES key so that they can be passed to the cipher.
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = site$25("");
        // Initialises the cipher with a mode value, the key and an IvParameterSpec around ivBytes.
        // site$27 then runs the operation over the whole ciphertext in one step.
        site$26(cipher, 0x45fe ^ (int) 5400637932648285692L, secretKey, new IvParameterSpec(ivBytes));
        byte[] plain = site$27(cipher, cipherText);
        return new String(plain, "");
    }

    /**
     * Passed as the bootstrap of every call site below. It decodes name into a text record, splits
     * that record into the fields resolve expects, puts the caller's lookup and the requested type
     * into their slots, and wraps the resolved handle in a ConstantCallSite.
     */
    public static Object bootstrap(Object lookup, Object name, Object type)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // The name arrives as hex text of a Base64 payload
        StringBuilder decoded = new StringBuilder();
        // Each step reads the next pair of characters as one number in the given radix. Math.min
        // keeps the substring end inside the name, and a malformed pair throws
        // NumberFormatException.
        for (int i = 0x64cf ^ 0x64cf; i < ((String) name).length(); i += 2) {
            decoded.append((char) Integer.parseInt(((String) name)
                    .substring(i, Math.min(i + (0x3a16 ^ 0x3a14), ((String) name).length())),
                    0x4c7 ^ (int) -8363373417868557097L));
        }
        // The characters rebuilt above are expected to form valid Base64. Otherwise the decoder
        // throws IllegalArgumentException.
        byte[] encrypted = Base64.getDecoder().decode(decoded.toString());
        byte[] plain = new byte[encrypted.length];
        // getBytes uses the platform default charset, and new String(plain) below uses the same
        // charset, so the bytes and text agree on one machine.
        byte[] xorKey = "XOR_KEY_PLACEHOLDER".getBytes();
        int unused0 = 0x3f6370b4 ^ (int) -4511231706946061445L;
        int unused1 = (int) 3746575769883648356L ^ 0x7a81bd87;
        "".length();
        int unused2 = 0x4960 ^ 0x4966;
        "".length();
        int unused3 = 0xf60 ^ 0xf65;
        "".length();
        int unused4 = 0x7858 ^ (int) 7322262247122696284L;
        int unused5 = 0x8a0f8f18 ^ (int) -5132826531101393177L;
        "".length();
        int unused6 = 0x846 ^ 0x857;
        "".length();
        int unused7 = 0x401b ^ (int) 5271294455658332170L;
        int unused8 = 0x1f611905 ^ 0x31de;
        "".length();
        int unused9 = (int) 2373359495674863883L ^ 0x2106;
        "".length();
        int unused10 = 0x1775 ^ (int) -1415659029358700674L;
        "".length();
        int unused11 = 0x6a90 ^ (int) -5010703826143909247L;
        "".length();
        int unused12 = (int) 3040210154004940279L ^ 0x5f9;
        int unused13 = 0x639bf59b ^ 0x17af;
        int unused14 = 0xdf596b44 ^ 0x16f5;
        "".length();
        int unused15 = 0x3e53 ^ (int) -641480617225077158L;
        int unused16 = (int) 9169364403655569667L ^ 0x5d95d18e;
        // The key repeats cyclically through i % xorKey.length. With the 19-byte key, for example,
        // byte 20 is XORed with key byte 1.
        for (int i = 0x58db ^ 0x58db; i < encrypted.length; i++) {
            byte keyByte = xorKey[i % xorKey.length];
            plain[i] = (byte) (encrypted[i] ^ keyByte);
        }
        Object[] parts = new Object[0x59e4 ^ (int) 89788700799556066L];
        String joined = new String(plain);
        int unused17 = 0x61d6917d ^ (int) -5854840014214500641L;
        // Copies leading pieces of the split text into parts. The lookup and type written next
        // fill fixed slots, so the layout resolve reads does not depend on those pieces.
        System.arraycopy(joined.split("", 0x12cd ^ 0x12c9), 0x52bc ^ 0x52bc, parts, 0x473 ^ 0x473, 0x69a3 ^ 0x69a7);
        parts[(int) 8752282727996209292L ^ 0x3888] = lookup;
        parts[0x3b6 ^ 0x3b3] = type;
        // resolve has already adapted the handle to type, so the ConstantCallSite's target type
        // equals the requested type, which Linkage$.site checks.
        return toCallSite(resolve(parts));
    }

    /**
     * A ConstantCallSite keeps the handle it is given as its permanent target.
     */
    public static Object toCallSite(Object handle) {
        return new ConstantCallSite((MethodHandle) handle);
    }

    /**
     * One kind value selects findStatic and a second selects findVirtual. Any other number falls
     * through to findSpecial, which uses caller as the special caller class.
     */
    public static Object findMethod(Object kind, Object lookup, Object owner, Object name, Object type,
            Object caller) throws IllegalAccessException, NoSuchMethodException {
        return ((Integer) kind).intValue() == (0x7f65 ^ (int) -4395738593247593055L)
                ? ((MethodHandles.Lookup) lookup).findStatic((Class) owner, (String) name, (MethodType) type)
                : ((Integer) kind).intValue() == ((int) -7056008969516480052L ^ 0x4b01)
                ? ((MethodHandles.Lookup) lookup).findVirtual((Class) owner, (String) name, (MethodType) type)
                : ((MethodHandles.Lookup) lookup).findSpecial((Class) owner, (String) name, (MethodType) type,
                        (Class) caller);
    }

    /**
     * Expects parts in a fixed layout: a numeric kind, a lookup, an owner class name, a method
     * name, a descriptor, a class whose loader parses that descriptor, a caller class name, and a
     * MethodType to adapt to.
     */
    public static Object resolve(Object[] parts) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException {
        try {
            // Integer.parseInt and Class.forName throw on a malformed kind or an unknown class
            // name. asType throws WrongMethodTypeException when the found method cannot be adapted
            // to the requested type.
            return ((MethodHandle) findMethod(Integer.parseInt((String) parts[(int) -1486234486017351853L
                    ^ 0x1f50]), parts[0x517e ^ (int) -3159590569588534918L],
                    Class.forName((String) parts[0x32d ^ (int) -3333741219879582931L]),
                    parts[(int) -2590988619594308927L ^ 0x62c0],
                    MethodType.fromMethodDescriptorString((String) parts[0x2e11 ^ (int) -9109363835084460525L],
                    Class.forName(parts[0x7fc3 ^ (int) 375460839810957255L].toString()).getClassLoader()),
                    Class.forName(parts[0x3ce8 ^ (int) -5698488575981503252L].toString())))
                    .asType((MethodType) parts[0x7a28 ^ 0x7a2d]);
        } catch (Throwable e) {
            // The catch-all rethrow compiles because the try block can only throw the declared
            // checked exceptions plus unchecked ones.
            throw e;
        }
    }

    /**
     * Links cell 0 once and then calls initIv directly. The linked cell is not read afterwards, so
     * a stored linkage failure does not stop initIv from running.
     */
    private static void site$0() {
        // AtomicReferenceArray gives a visible read of the cell. A null cell means that no link
        // attempt has been stored yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle from handle$0 is invoked with this class's lookup, a name
                // and the void no-argument type from type$1.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$1()), null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so a failing bootstrap is also recorded
                // here instead of escaping the static initializer.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // Any Throwable from initIv leaves unchanged through pass. An exception from a static
            // initializer surfaces to class loading as ExceptionInInitializerError.
            initIv();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle shared as the bootstrap by every site helper. It is found with
     * findStatic on this class using the three-Object signature from type$0.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(Metrics$SimpleBarChart.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into the matching LinkageError, which
                // is stored so that every later lookup throws it again.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // get throws any stored error, which the callers' LinkageError catch then records in their
        // own cell.
        return (MethodHandle) linked.get();
    }

    /**
     * Three Objects in and an Object out, matching bootstrap's declared signature.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The no-argument void type used to link site$0 and site$1.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as site$0 but with cell 2, then it calls initStrings.
     */
    private static void site$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            initStrings();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Unlike the direct-call helpers, this one invokes the linked call site's target, so a failed
     * link surfaces here as the stored LinkageError.
     */
    private static String site$2(String data, String password, byte[] iv) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$2()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // invokeExact requires the target's type to match (String, String, byte[]) returning
            // String exactly. Linkage$.site checks that match when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {String.class, String.class, byte[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as site$2 but cached in cell 4, so the two link and fail independently.
     */
    private static String site$3(String data, String password, byte[] iv) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$2()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(data, password, iv);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Links cell 5 and then calls Callable.call directly. This is how getChartData obtains its
     * map.
     */
    private static Object site$4(Object callable) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return ((Callable) callable).call();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 6. It answers Map.isEmpty for getChartData's skip test.
     */
    private static boolean site$5(Object map) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$4()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return ((Map) map).isEmpty();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 7. It casts to Set, so a non-Set argument throws ClassCastException through pass.
     */
    private static Iterator site$6(Object set) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return ((Set) set).iterator();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Iterator.class, parameters);
    }

    /**
     * Cell 8. It returns the map's entry set for iteration.
     */
    private static Set site$7(Object map) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$6()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return ((Map) map).entrySet();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Set.class, parameters);
    }

    /**
     * Cell 9. It reuses type$4, the one-Object-to-boolean type.
     */
    private static boolean site$8(Object iterator) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$4()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return ((Iterator) iterator).hasNext();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 10. Iterator.next throws NoSuchElementException past the end, which the hasNext check
     * in getChartData avoids.
     */
    private static Object site$9(Object iterator) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return ((Iterator) iterator).next();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 11. It returns the entry key, which getChartData casts to String.
     */
    private static Object site$10(Object entry) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return ((Map.Entry) entry).getKey();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 12. Unboxing a null argument throws NullPointerException.
     */
    private static int site$11(Object integer) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$7()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return ((Integer) integer).intValue();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 13. It returns the entry value without converting it.
     */
    private static Object site$12(Object entry) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return ((Map.Entry) entry).getValue();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 14. It appends an int-array field, and appendField's result is ignored by getChartData.
     */
    private static Metrics$JsonObjectBuilder site$13(Object builder, String key, int[] values) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$8()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, values);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {Object.class, String.class, int[].class};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameters);
    }

    /**
     * Cell 15. It builds the outer object returned by getChartData.
     */
    private static Metrics$JsonObjectBuilder$JsonObject site$14(Object builder) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$9()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Metrics$JsonObjectBuilder$JsonObject.class, parameters);
    }

    /**
     * Cell 16. It appends a nested object as a field of the outer builder.
     */
    private static Metrics$JsonObjectBuilder site$15(Object builder, String key, Metrics$JsonObjectBuilder$JsonObject object) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$10()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).appendField(key, object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        Class<?>[] parameters = {Object.class, String.class, Metrics$JsonObjectBuilder$JsonObject.class};
        return MethodType.methodType(Metrics$JsonObjectBuilder.class, parameters);
    }

    /**
     * Cell 17. It builds the inner object; getChartData calls it before site$15 needs the object.
     */
    private static Metrics$JsonObjectBuilder$JsonObject site$16(Object builder) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$9()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return ((Metrics$JsonObjectBuilder) builder).build();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 18. The result comes from the linked target, and decrypt treats it as the decoded input
     * bytes.
     */
    private static byte[] site$17(Object decoder, String text) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$11()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(decoder, text);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parameters = {Object.class, String.class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Cell 19. It obtains the decoder object through the linked target with no arguments.
     */
    private static Base64.Decoder site$18() {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$12()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Decoder.class, parameters);
    }

    /**
     * Cells 20 and 21 use the same five-argument void type from type$13 but link separately.
     */
    private static void site$19(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$13()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$13() {
        Class<?>[] parameters = {Object.class, int.class, Object.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$20(Object src, int srcPos, Object dest, int destPos, int length) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$13()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 22. It turns the password into the char array that PBEKeySpec takes.
     */
    private static char[] site$21(Object str) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$14()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(str);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$14() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(char[].class, parameters);
    }

    /**
     * Cell 23. It yields the raw key bytes that decrypt wraps as an AES key.
     */
    private static byte[] site$22(Object key) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$15()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$15() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Cell 24. Its KeySpec parameter is typed exactly, so invokeExact needs the target to accept
     * KeySpec and not a subtype.
     */
    private static SecretKey site$23(Object factory, KeySpec spec) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$16()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$16() {
        Class<?>[] parameters = {Object.class, KeySpec.class};
        return MethodType.methodType(SecretKey.class, parameters);
    }

    /**
     * Cell 25. It obtains the key factory from an algorithm string.
     */
    private static SecretKeyFactory site$24(String algorithm) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$17()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$17() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(SecretKeyFactory.class, parameters);
    }

    /**
     * Cell 26. It obtains the cipher from a transformation string.
     */
    private static Cipher site$25(String transformation) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$18()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$18() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Cipher.class, parameters);
    }

    /**
     * Cell 27. It initialises the cipher with a mode, a key and parameters; the int mode must stay
     * unboxed to match type$19.
     */
    private static void site$26(Object cipher, int mode, Key key, AlgorithmParameterSpec spec) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$19()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key, spec);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$19() {
        Class<?>[] parameters = {Object.class, int.class, Key.class, AlgorithmParameterSpec.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 28. It runs the cipher over the whole input and returns the output bytes.
     */
    private static byte[] site$27(Object cipher, byte[] cipherText) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                        Linkage$.site(handle$0(), MethodHandles.lookup(),
                        "",
                        type$20()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cipher, cipherText);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$20() {
        Class<?>[] parameters = {Object.class, byte[].class};
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * One cached link outcome per call site, holding either a linked value or the LinkageError
     * from a failed attempt. The static helpers store and read these outcomes through cells.
     */
    private static final class Linkage$ {
        /**
         * Indices 0 to 28 each belong to one helper, and cell 1 holds the shared bootstrap handle.
         * Adding a site needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(29);
        /**
         * Null when linking failed; error then carries the reason.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored outcome win. When two threads link at once,
         * both get the same winner from the cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is never retried: every call throws the same stored error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in arguments[2], because the callers use
         * invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Demands a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result passes through an identity handle for the class in arguments[2],
         * so a value of the wrong type fails when invoked.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise
         * IncompatibleClassChangeError is the default, and it is replaced by the access, method or
         * field error matching the exception's class.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // Keeps the deeper cause when there is one, so the original failure stays in the
            // chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets checked exceptions escape without being declared. It never
         * returns normally, and the RuntimeException return type only lets callers write throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
