package reflect.model;

public enum Variance {
  INVARIANT,
  IN,
  OUT;

  /**
   * Holds enumEntries applied to values(), computed once at class load.
   */
  private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
