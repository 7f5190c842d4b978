package reflect.model;

public enum Variance {
  INVARIANT,
  IN,
  OUT;

  /**
   * Holds K5.b_2.a applied to values(), computed once at class load.
   */
  private static final K5.a_2 entries = K5.b_2.a(values());
}
