package org.jetbrains.annotations;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Debug {
  private Debug() {
    super();
    throw new AssertionError(strings[0x337c ^ 0x337d]);
  }

  // Bootstrap for the call sites of this class: the name carries a packed, XOR-masked descriptor of the target method.
  public static Object bootstrap(Object lookup, Object name, Object type) throws ClassNotFoundException, IllegalAccessException,
                                                                             NoSuchMethodException {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0x2a0c ^ 0x2a0c; i < ((String)name).length(); i += 2) {
      builder.append((char)Integer.parseInt(((String)name).substring(i, Math.min(i + (0x7774 ^ (int)6952452557776123766L), ((String)name).length())), 0xf93 ^ (int)-1906583626766610557L));
    }
    final byte[] encData = Base64.getDecoder().decode(builder.toString());
    final var data = new byte[encData.length];
    final var key = new byte[0x34fa ^ (int)-9050502356264798998L];
    int noise0 = 0x9b93b815 ^ (int)6438433191073167829L;
    int noise1 = 0xc9f8bd1e ^ (int)6495841768355928419L;
    int noise2 = (int)4361877930079450874L ^ 0x220ef9b6;
    "".length();
    int noise3 = (int)-4070599424227660891L ^ 0x2ba6;
    "".length();
    int noise4 = 0x5e2b ^ 0x5e2a;
    "".length();
    int noise5 = (int)5071996342352498942L ^ 0x50f2;
    int noise6 = 0xc298394e ^ 0x6cab;
    int noise7 = 0x2b208b5f ^ 0x424f;
    int noise8 = (int)768343548738156860L ^ 0x1839d768;
    int noise9 = 0xeb401773 ^ 0x518a;
    int noise10 = 0xe312e09a ^ 0x5f90;
    int noise11 = 0x7084ff45 ^ (int)3386983545741276285L;

    for (int i = 0x609e ^ 0x609e; i < encData.length; i++) {
      final var k = key[i % key.length];
      final var e = encData[i];
      data[i] = (byte)(e ^ k);
    }

    final var data2 = new Object[0x4119 ^ (int)9009457522775441695L];
    final String text = new String(data);
    int noise12 = (int)-1917506394320271796L ^ 0xe5354ea7;
    System.arraycopy(text.split("", (int)-7471547192843426944L ^ 0x2384), 0x2968 ^ 0x2968, data2, (int)-4885203468710567602L ^ 0x214e, 0xffe ^ (int)-6439697805538750470L);

    data2[0x9cf ^ 0x9cb] = lookup;
    data2[(int)5603494387704135827L ^ 0x96] = type;
    return toCallSite(Debug.resolveHandle(data2));
  }

  public static void initKey() {
    key = new byte[0x785 ^ (int)-1208713877106194539L];
  }

  public static Object toCallSite(Object handle) {
    return new ConstantCallSite((MethodHandle)handle);
  }

  public static Object findHandle(Object type, Object lookup, Object fromClass, Object name, Object methodType, Object lookupClass) throws IllegalAccessException, NoSuchMethodException {
    return ((Integer)type).intValue() == (0x6855 ^ 0x6a81) ? ((java.lang.invoke.MethodHandles.Lookup)lookup).findStatic(((Class)fromClass), ((String)name), ((java.lang.invoke.MethodType)methodType)) : ((Integer)type).intValue() == (0x1a3 ^ 0x3483) ? ((java.lang.invoke.MethodHandles.Lookup)lookup).findVirtual(((Class)fromClass), ((String)name), ((java.lang.invoke.MethodType)methodType)) : ((java.lang.invoke.MethodHandles.Lookup)lookup).findSpecial(((Class)fromClass), ((String)name), ((java.lang.invoke.MethodType)methodType), ((Class)lookupClass));
  }

  // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      super();
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object createSite(MethodHandle bootstrap, Object... args) {
      try {
        final Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T)t;}
  }

  public static Object resolveHandle(Object[] data) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
    try {
      java.lang.invoke.MethodHandle base = ((java.lang.invoke.MethodHandle)findHandle(Integer.parseInt(((java.lang.String)data[0x7e12 ^ 0x7e11])), data[0x7d6 ^ (int)-609515713966635054L], Class.forName(((java.lang.String)data[(int)-5298657438898037833L ^ 0x5bb7])), data[0x70ef ^ (int)8505086254642131182L], MethodType.fromMethodDescriptorString(((java.lang.String)data[0x3216 ^ (int)-1772433093529947628L]), Class.forName(data[0x122a ^ (int)-823044179205549522L].toString()).getClassLoader()), Class.forName(data[(int)8811901173326939540L ^ 0x590].toString())));
      return base.asType(((java.lang.invoke.MethodType)data[(int)1654588502416843289L ^ 0x621c]));
    }
    catch (Throwable th) {
      throw th;
    }
  }

  public static byte[] key;

  public static String[] strings;

  public static void initStrings() {
    strings = new String[0x1c80 ^ (int)3649117060652342402L];
    strings[0x3f99 ^ (int)7914191306962780056L] = callSite13("", "", key);
    String[] table = strings;
    "".length();
    int noise0 = 0x15cd ^ (int)-277286966985222689L;
    "".length();
    int noise1 = 0x3bea ^ (int)-1044403430681986072L;
    "".length();
    int noise2 = 0x1b7a ^ 0x1b71;
    "".length();
    int noise3 = 0x48d9 ^ (int)-1357620706791110442L;
    table[(int)6832267806487109881L ^ 0x60f9] = callSite14("", "", key);
  }

  static {
    callSite0();
    callSite1();
  }

  private static void callSite0() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, (Linkage.createSite (bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType1())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep (0, null, ex);
      }
    }

    try {
      ((CallSite)linkage.get()).getTarget().invokeExact();
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle () {
    Linkage lazy = Linkage.cells.get (1);
    if (lazy == null) {
      try {
        lazy = Linkage.keep (1, java.lang.invoke.MethodHandles.lookup().findStatic (Debug.class, "", methodType0()), null);
      }
      catch (ReflectiveOperationException ex) {
        lazy = Linkage.keep(1, null, Linkage.failure(ex));
      }
      catch (LinkageError ex) {
        lazy = Linkage.keep(1, null, ex);
      }
    }

    return ((java.lang.invoke.MethodHandle)lazy.get());
  }

  private static java.lang.invoke.MethodType methodType0() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class);
  }

  private static java.lang.invoke.MethodType methodType1() {
    return java.lang.invoke.MethodType.methodType(void.class);
  }

  private static void callSite1() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", methodType1())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(2, null, ex);
      }
    }

    try {
      ((CallSite)linkage.get()).getTarget().invokeExact();
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static byte[] callSite2(java.lang.Object decoder, java.lang.String str) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType2())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(3, null, ex);
      }
    }

    try {
      return (byte[])((CallSite)linkage.get()).getTarget().invokeExact(decoder, str);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType2() {
    return java.lang.invoke.MethodType.methodType(byte[].class, java.lang.Object.class, java.lang.String.class);
  }

  private static Base64.Decoder callSite3() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType3())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(4, null, ex);
      }
    }

    try {
      return (Base64.Decoder)((CallSite)linkage.get()).getTarget().invokeExact();
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType3() {
    return java.lang.invoke.MethodType.methodType(Base64.Decoder.class);
  }

  private static void callSite4(Object src, int srcPos, Object dest, int destPos, int length) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType4())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(5, null, ex);
      }
    }

    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static void callSite5(Object src, int srcPos, Object dest, int destPos, int length) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType4())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(6, null, ex);
      }
    }

    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType4() {
    return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class, int.class, java.lang.Object.class, int.class, int.class);
  }

  private static char[] callSite6(Object values) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType5())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(7, null, ex);
      }
    }

    try {
      return (char[])((CallSite)linkage.get()).getTarget().invokeExact(values);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType5() {
    return java.lang.invoke.MethodType.methodType(char[].class, java.lang.Object.class);
  }

  public static java.lang.String decrypt(java.lang.String input, java.lang.String password, byte[] iv) throws UnsupportedEncodingException {
    byte[] data = callSite2(callSite3(), input);
    byte[] salt = new byte[0xf1a ^ 0xf0a];
    "".length();
    int noise0 = (int)3901026165397138946L ^ 0x2e0d;
    int noise1 = 0xde3cc694 ^ 0x2ea;
    int noise2 = 0xe0969c5e ^ (int)-4029825392721241651L;
    "".length();
    int noise3 = (int)275480993366828315L ^ 0x6518;
    "".length();
    int noise4 = 0x41a0 ^ 0x41ad;
    "".length();
    int noise5 = (int)-2166092663256770602L ^ 0x17d0;
    "".length();
    int noise6 = 0x74a ^ (int)-4810467142224836791L;
    "".length();
    int noise7 = 0x5983 ^ 0x5980;
    "".length();
    int noise8 = 0x124 ^ 0x12e;
    "".length();
    int noise9 = 0x4452 ^ (int)4601247650170291267L;
    "".length();
    int noise10 = (int)-7861107306480507296L ^ 0x666b;

    byte[] cipherText = new byte[data.length - ((int)-1312369588490455230L ^ 0x3762)];
    callSite4(data, 0x17d3 ^ 0x17d3, salt, 0x52e3 ^ (int)4774505260796367587L, 0x3382 ^ (int)-1608985918352378990L);
    callSite5(data, (int)1497257167395255164L ^ 0x735c, cipherText, (int)2031831319863894122L ^ 0x206a, data.length - (0x73d8 ^ (int)1881276313659012088L));

    char[] passwordChars = callSite6(password);
    int noise11 = 0x88be662e ^ (int)-2940461174937875208L;
    PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, (int)1690309208546756418L ^ 0x4780, 0x3f7a ^ (int)-6996284219450179974L);
    int noise12 = (int)2948455131277980473L ^ 0x11f33423;
    javax.crypto.SecretKeyFactory factory = callSite9("");
    javax.crypto.SecretKey tmp = callSite8(factory, spec);
    byte[] encoded = callSite7(tmp);
    SecretKeySpec keySpec = new SecretKeySpec(encoded, "AES");
    javax.crypto.Cipher aesCipher = callSite10("");

    callSite11(aesCipher, Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
    return new java.lang.String(callSite12(aesCipher, cipherText), "");
  }

  private static byte[] callSite7(Object key) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType6())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(8, null, ex);
      }
    }

    try {
      return (byte[])((CallSite)linkage.get()).getTarget().invokeExact(key);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType6() {
    return java.lang.invoke.MethodType.methodType(byte[].class, java.lang.Object.class);
  }

  private static javax.crypto.SecretKey callSite8(Object obj, KeySpec arg1) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep (9, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType7())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(9, null, ex);
      }
    }

    try {
      return (javax.crypto.SecretKey)((CallSite)linkage.get()).getTarget().invokeExact(obj, arg1);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType7() {
    return java.lang.invoke.MethodType.methodType(javax.crypto.SecretKey.class, java.lang.Object.class, java.security.spec.KeySpec.class);
  }

  private static javax.crypto.SecretKeyFactory callSite9(java.lang.String algorithm) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType8())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(10, null, ex);
      }
    }

    try {
      return (javax.crypto.SecretKeyFactory)((CallSite)linkage.get()).getTarget().invokeExact(algorithm);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType8() {
    return java.lang.invoke.MethodType.methodType(javax.crypto.SecretKeyFactory.class, java.lang.String.class);
  }

  private static javax.crypto.Cipher callSite10(java.lang.String transformation) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType9())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(11, null, ex);
      }
    }

    try {
      return (javax.crypto.Cipher)((CallSite)linkage.get()).getTarget().invokeExact(transformation);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType9() {
    return java.lang.invoke.MethodType.methodType(javax.crypto.Cipher.class, java.lang.String.class);
  }

  private static void callSite11(Object obj, int arg1, java.security.Key arg2, java.security.spec.AlgorithmParameterSpec arg3) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType10())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(12, null, ex);
      }
    }

    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(obj, arg1, arg2, arg3);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType10() {
    return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class, int.class, java.security.Key.class, java.security.spec.AlgorithmParameterSpec.class);
  }

  private static byte[] callSite12(Object obj, byte[] arg1) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType11())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(13, null, ex);
      }
    }

    try {
      return (byte[])((CallSite)linkage.get()).getTarget().invokeExact(obj, arg1);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType11() {
    return java.lang.invoke.MethodType.methodType(byte[].class, java.lang.Object.class, byte[].class);
  }

  private static java.lang.String callSite13(java.lang.String a, java.lang.String b, byte[] key) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType12())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(14, null, ex);
      }
    }

    try {
      return (java.lang.String)((CallSite)linkage.get()).getTarget().invokeExact(a, b, key);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.String callSite14(java.lang.String a, java.lang.String b, byte[] key) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, (Linkage.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup (), "", methodType12())), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage.keep(15, null, ex);
      }
    }

    try {
      return (java.lang.String)((CallSite)linkage.get()).getTarget().invokeExact(a, b, key);
    }
    catch (Throwable th) {
      throw Linkage.<RuntimeException>pass(th);
    }
  }

  private static java.lang.invoke.MethodType methodType12() {
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, java.lang.String.class, java.lang.String.class, byte[].class);
  }

}
