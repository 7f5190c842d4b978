/*
 * Holds plain ints v1 to v31 with small values from 0 to 20 and int arrays v32 to v37, all set in
 * the static block, plus named ints and arrays copied from R.styleable when the class initializes.
 * None of the fields is final, and the arrays stay mutable after assignment, so every holder of a
 * reference sees any write to an element.
 */
package app.devices;

public abstract class StyleableIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int v5;

  public static int v6;

  public static int v7;

  public static int v8;

  public static int v9;

  public static int v10;

  public static int v11;

  public static int v12;

  public static int v13;

  public static int v14;

  public static int v15;

  public static int v16;

  public static int v17;

  public static int v18;

  public static int v19;

  public static int v20;

  public static int v21;

  public static int v22;

  public static int v23;

  public static int v24;

  public static int v25;

  public static int v26;

  public static int v27;

  public static int v28;

  public static int v29;

  public static int v30;

  public static int v31;

  public static int[] v32;

  public static int[] v33;

  public static int[] v34;

  public static int[] v35;

  public static int[] v36;

  public static int[] v37;

  /**
   * These copy array references, not contents, so SeekBarPreference and
   * R.styleable.SeekBarPreference name the same array object and share element changes.
   */
  public static int[] SeekBarPreference = R.styleable.SeekBarPreference;

  public static int[] FloatPickerPreference = R.styleable.FloatPickerPreference;

  public static int[] CalleesPreference = R.styleable.CalleesPreference;

  public static int SeekBarPreference_min = R.styleable.SeekBarPreference_min;

  public static int SeekBarPreference_max = R.styleable.SeekBarPreference_max;

  public static int SeekBarPreference_minLabel = R.styleable.SeekBarPreference_minLabel;

  public static int SeekBarPreference_maxLabel = R.styleable.SeekBarPreference_maxLabel;

  public static int SeekBarPreference_android_defaultValue = R.styleable.SeekBarPreference_android_defaultValue;

  public static int FloatPickerPreference_min = R.styleable.FloatPickerPreference_min;

  public static int FloatPickerPreference_max = R.styleable.FloatPickerPreference_max;

  public static int FloatPickerPreference_step = R.styleable.FloatPickerPreference_step;

  public static int FloatPickerPreference_format = R.styleable.FloatPickerPreference_format;

  public static int CalleesPreference_labelKey = R.styleable.CalleesPreference_labelKey;

  public static int CalleesPreference_valueKey = R.styleable.CalleesPreference_valueKey;

  static {
    // The small values repeat across groups: v1 to v11 count 10 to 20, v12 and v13 are 0 and 1,
    // v14 to v21 are 0 to 7, and v22 to v31 are 0 to 9, so several fields hold equal values.
    v1 = 10;
    v2 = 11;
    v3 = 12;
    v4 = 13;
    v5 = 14;
    v6 = 15;
    v7 = 16;
    v8 = 17;
    v9 = 18;
    v10 = 19;
    v11 = 20;
    v12 = 0;
    v13 = 1;
    v14 = 0;
    v15 = 1;
    v16 = 2;
    v17 = 3;
    v18 = 4;
    v19 = 5;
    v20 = 6;
    v21 = 7;
    v22 = 0;
    v23 = 1;
    v24 = 2;
    v25 = 3;
    v26 = 4;
    v27 = 5;
    v28 = 6;
    v29 = 7;
    v30 = 8;
    v31 = 9;
    // Array lengths are 2, 2, 4, 1, 11 and 21 for v32 to v37, and each array lists its elements in
    // ascending order; v37 holds 21 consecutive values from 2130969635 to 2130969655.
    v32 = new int[] { 2130969431, 2130969432 };
    v33 = new int[] { 2130968946, 2130968947 };
    v34 = new int[] { 16843241, 2130969424, 2130969439, 2130969722 };
    v35 = new int[] { 2130969420 };
    v36 = new int[] { 16842994, 16843062, 2130968622, 2130969434, 2130969600, 2130969601, 2130969602, 2130969603, 2130969615, 2130969666, 2130969944 };
    v37 = new int[] { 2130969635, 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 2130969655 };
  }
}
