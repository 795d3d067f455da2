/*
 * Converts a Java string into a byte array with one byte per char and then reorders it for
 * right-to-left output. UnicodeToIran walks the chars once. Values below 123 pass through
 * unchanged, and the listed Arabic-script code points become fixed bytes. Letters with several
 * shapes choose one by looking at the char before them (through IsIsolated) and at whether the
 * next char is a space or a newline. The finished array goes to reverseforUnicodeToIran. That
 * method flips each run of ASCII digits and Latin text in place and then reverses the whole array,
 * so the result reads backwards everywhere except inside those runs.
 */
package com.fenvilia.printer.builder;

/**
 * Holds only static methods and no fields, so calls share no state and each one works only on its
 * own argument.
 */
public class FarsiBuilder {

    /**
     * Before reordering, it produces exactly pString.length() bytes, one per UTF-16 char. A null
     * argument throws NullPointerException at toCharArray, and an empty string yields an empty
     * array. Any char of 123 or above that no case lists stays as the array default 0. This
     * includes '{', '|', '}', '~' and surrogate halves.
     */
    public static byte[] UnicodeToIran(String pString) {
        char[] schar = pString.toCharArray();
        // The byte array is sized from the char count, so index i means the same position in schar
        // and iranbyte. The shaping branches below rely on that when they read schar[i - 1] and
        // schar[i + 1].
        byte[] iranbyte = new byte[pString.length()];
        for (int i = 0; i < pString.length(); i++) {
            // Chars below 123 include control chars, space, newline, digits, punctuation and Latin
            // letters up to 'z'. All of them fit in a signed byte, so the cast keeps their value.
            if (schar[i] < 123)
                iranbyte[i] = (byte) schar[i];
            else
                switch (schar[i]) {
                    // A case with a single assignment gives its char one form. The other cases
                    // pick a byte from context. Every mapped value is 0x80 or higher, so as a Java
                    // byte it is negative. This keeps mapped letters out of the positive ASCII
                    // ranges tested in reverseforUnicodeToIran.
                    case 0x60C: {
                        iranbyte[i] = (byte) 0x8A;//,
                        break;
                    }
                    case 0x61F: {
                        iranbyte[i] = (byte) 0x8C;//?
                        break;
                    }
                    case 0x640: {
                        iranbyte[i] = (byte) 0x8B;//ﹿ
                        break;
                    }
                    // 0x622 has one byte here and is not in the IsIsolated list. A following 0x627
                    // therefore takes 0x90, not 0x91.
                    case 0x622: {
                        iranbyte[i] = (byte) 0x8D;//آ
                        break;
                    }
                    // This case looks only backwards. At the start of the string, or after any
                    // char that IsIsolated reports as non-joining (space, digit or an unlisted
                    // letter), it takes 0x90. After a joining letter it takes 0x91. Example: in
                    // the sequence 0x628 0x627, 0x628 is in the joining list, so the 0x627 becomes
                    // 0x91.
                    case 0x627: {
                        if (i == 0) {
                            iranbyte[i] = (byte) 0x90;//ﺍ
                        } else {
                            if (IsIsolated(schar[i - 1]) == true) {
                                iranbyte[i] = (byte) 0x90;//ﺍ
                            } else {
                                iranbyte[i] = (byte) 0x91;//ﺎ
                            }
                        }
                        break;
                    }
                    // This two-form pattern repeats in many cases below, and the byte depends only
                    // on what follows. The last char, or one followed by ' ' or '\n', gets the
                    // first value (0x92 here). Anything else next, even a digit, punctuation or a
                    // non-joining letter, gets the second value (0x93). Example: 0x628 followed by
                    // 0x627 gives 0x93.
                    case 0x628: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x92;//ﺑ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x92;//ﺑ
                        } else {
                            iranbyte[i] = (byte) 0x93;//ﺒ
                        }
                        break;
                    }
                    case 0x67E: {//پ
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x94;//ﭖ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x94;//ﭖ
                        } else {
                            iranbyte[i] = (byte) 0x95;//ﭘ
                        }
                        break;
                    }
                    // 0x62A follows the same end-of-word test: 0x96 before a space or newline or
                    // at the end of the string, and 0x97 otherwise.
                    case 0x62A: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x96;//ﺕ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x96;//ﺕ
                        } else {
                            iranbyte[i] = (byte) 0x97;//ﺘ
                        }
                        break;
                    }
                    case 0x62B: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x98;//ﺙ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x98;//ﺙ
                        } else {
                            iranbyte[i] = (byte) 0x99;//ﺜ
                        }
                        break;
                    }
                    case 0x62C: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x9A;//ﺝ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x9A;//ﺝ
                        } else {
                            iranbyte[i] = (byte) 0x9B;//ﺠ
                        }
                        break;
                    }
                    // 0x686 gives 0x9C at a word end and 0x9D when any char other than ' ' or '\n'
                    // follows.
                    case 0x686: {//چ
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x9C;//ﭺ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x9C;//ﭺ
                        } else {
                            iranbyte[i] = (byte) 0x9D;//ﭼ
                        }
                        break;
                    }
                    // 0x62D uses the same rule with 0x9E and 0x9F. The char before it is never
                    // consulted.
                    case 0x62D: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0x9E;//ﺡ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0x9E;//ﺡ
                        } else {
                            iranbyte[i] = (byte) 0x9F;//ﺣ
                        }
                        break;
                    }
                    case 0x62E: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xA0;//ﺥ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xA0;//ﺥ
                        } else {
                            iranbyte[i] = (byte) 0xA1;//ﺧ
                        }
                        break;
                    }
                    // From here through 0x698, each letter maps to one byte whatever its
                    // neighbours. IsIsolated also reports these letters as non-joining, so a
                    // letter after them takes its non-joined byte.
                    case 0x62F: {
                        iranbyte[i] = (byte) 0xA2;//د
                        break;
                    }
                    case 0x630: {
                        iranbyte[i] = (byte) 0xA3;//ذ
                        break;
                    }
                    case 0x631: {
                        iranbyte[i] = (byte) 0xA4;//ر
                        break;
                    }
                    case 0x632: {
                        iranbyte[i] = (byte) 0xA5;//ز
                        break;
                    }
                    case 0x698: {
                        iranbyte[i] = (byte) 0xA6;//ﮊ
                        break;
                    }
                    // 0x633 uses the two-form rule with 0xA7 at a word end and 0xA8 inside a word.
                    // Example: 0x633 followed by ' ' gives 0xA7.
                    case 0x633: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xA7;//ﺱ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xA7;//ﺱ
                        } else {
                            iranbyte[i] = (byte) 0xA8;//ﺳ
                        }
                        break;
                    }
                    case 0x634: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xA9;//ﺵ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xA9;//ﺵ
                        } else {
                            iranbyte[i] = (byte) 0xAA;//ﺷ
                        }
                        break;
                    }
                    case 0x635: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xAB;//ﺹ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xAB;//ﺹ
                        } else {
                            iranbyte[i] = (byte) 0xAC;//ﺻ
                        }
                        break;
                    }
                    case 0x636: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xAD;//ﺽ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xAD;//ﺽ
                        } else {
                            iranbyte[i] = (byte) 0xAE;//ﺿ
                        }
                        break;
                    }
                    // 0x637 and 0x638 keep one byte each. IsIsolated still lists them as joining,
                    // so they make a following 0x627 or four-form letter take its joined byte.
                    case 0x637: {
                        iranbyte[i] = (byte) 0xAF;//ط
                        break;
                    }
                    case 0x638: {
                        iranbyte[i] = (byte) 0xE0;//ظ
                        break;
                    }
                    // In this four-form letter both neighbours matter. At the end of the string it
                    // is 0xE1 when it is first or follows a non-joining char, and 0xE2 otherwise.
                    // Before ' ' or '\n', the same previous-char test picks 0xE2 or 0xE1. Inside a
                    // word, a joining predecessor gives 0xE3 and anything else gives 0xE4.
                    // Example: in 0x628 0x639 0x628, the middle char becomes 0xE3 because 0x628
                    // joins.
                    case 0x639: {
                        if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == true))) {
                            iranbyte[i] = (byte) 0xE1;//ع
                        } else if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == false))) {
                            iranbyte[i] = (byte) 0xE2;//ﻋ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                                iranbyte[i] = (byte) 0xE2;//ﻋ
                            } else {
                                iranbyte[i] = (byte) 0xE1;//ع
                            }
                        } else if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                            iranbyte[i] = (byte) 0xE3;//ﻌ
                        } else {
                            iranbyte[i] = (byte) 0xE4;//ﻊ
                        }
                        break;
                    }
                    // 0x63A makes the same four-way choice as 0x639, with the bytes 0xE5, 0xE6,
                    // 0xE7 and 0xE8 in the same branch order.
                    case 0x63A: {
                        if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == true))) {
                            iranbyte[i] = (byte) 0xE5;//غ
                        } else if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == false))) {
                            iranbyte[i] = (byte) 0xE6;//ﻏ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                                iranbyte[i] = (byte) 0xE6;//ﻏ
                            } else {
                                iranbyte[i] = (byte) 0xE5;//غ
                            }
                        } else if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                            iranbyte[i] = (byte) 0xE7;//ﻐ
                        } else {
                            iranbyte[i] = (byte) 0xE8;
                        }
                        break;
                    }
                    // 0x641 is a two-form letter: 0xE9 at the end of the string or before a space
                    // or newline, and 0xEA when another char follows.
                    case 0x641: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xE9;//ﻑ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xE9;//ﻑ
                        } else {
                            iranbyte[i] = (byte) 0xEA;//ﻓ
                        }
                        break;
                    }
                    case 0x642: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xEB;//ﻕ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xEB;//ﻕ
                        } else {
                            iranbyte[i] = (byte) 0xEC;//ﻗ
                        }
                        break;
                    }
                    case 0x644: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xF1;//ﻝ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xF1;//ﻝ
                        } else {
                            iranbyte[i] = (byte) 0xF3;//ﻟ
                        }
                        break;
                    }
                    // 0x645 gives 0xF4 at a word end and 0xF5 inside a word. Example: 0x645
                    // followed by 0x627 gives 0xF5, and that 0x627 then becomes 0x91 because 0x645
                    // is listed as joining.
                    case 0x645: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xF4;//ﻡ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xF4;//ﻡ
                        } else {
                            iranbyte[i] = (byte) 0xF5;//ﻣ
                        }
                        break;
                    }
                    case 0x646: {
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xF6;//ﻥ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xF6;//ﻥ
                        } else {
                            iranbyte[i] = (byte) 0xF7;//ﻧ
                        }
                        break;
                    }
                    // 0x648 has one form and is missing from the IsIsolated list, so the letter
                    // after it is treated as starting fresh.
                    case 0x648: {
                        iranbyte[i] = (byte) 0xF8;//و
                        break;
                    }
                    case 0x621: {
                        iranbyte[i] = (byte) 0x8F;//ﺀ
                        break;
                    }
                    // 0x6AF is a two-form letter: 0xEF when it ends the string or comes before ' '
                    // or '\n', and 0xF0 otherwise.
                    case 0x6AF: {//گ
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xEF;
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xEF;
                        } else {
                            iranbyte[i] = (byte) 0xF0;
                        }
                        break;
                    }
                    case 0x647: {//ه
                        // Heh at the end of the string or before a space or '\n' gives 0xFA after a
                        // joining predecessor and 0xF9 otherwise. In mid-word, a joining
                        // predecessor gives 0xFA and otherwise 0xFB.
                        if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == true))) {
                            iranbyte[i] = (byte) 0xF9;//ﻩ
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                                iranbyte[i] = (byte) 0xFA;//ﻪ
                            } else {
                                iranbyte[i] = (byte) 0xF9;//ﻩ
                            }
                        } else if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                            iranbyte[i] = (byte) 0xFA;//ﻪ
                        } else {
                            iranbyte[i] = (byte) 0xFB;//ﻫ
                        }
                        break;
                    }
                    // The extended digits map in order to the consecutive bytes 0x80 to 0x89. As
                    // negative Java bytes they are not treated as digits by
                    // reverseforUnicodeToIran. They therefore take part in the whole-array
                    // reversal like letters and never form a run.
                    case 0x6F0: {
                        iranbyte[i] = (byte) 0x80;//۰
                        break;
                    }
                    case 0x6F1: {
                        iranbyte[i] = (byte) 0x81;//۱
                        break;
                    }
                    case 0x6F2: {
                        iranbyte[i] = (byte) 0x82;//۲
                        break;
                    }
                    case 0x6F3: {
                        iranbyte[i] = (byte) 0x83;//۳
                        break;
                    }
                    case 0x6F4: {
                        iranbyte[i] = (byte) 0x84;//۴
                        break;
                    }
                    case 0x6F5: {
                        iranbyte[i] = (byte) 0x85;//۵
                        break;
                    }
                    case 0x6F6: {
                        iranbyte[i] = (byte) 0x86;//۶
                        break;
                    }
                    case 0x6F7: {
                        iranbyte[i] = (byte) 0x87;//۷
                        break;
                    }
                    case 0x6F8: {
                        iranbyte[i] = (byte) 0x88;//۸
                        break;
                    }
                    case 0x6F9: {
                        iranbyte[i] = (byte) 0x89;//۹
                        break;
                    }
                    // Example: 0x6A9 followed by '\n' gives 0xED, and 0x6A9 followed by 0x627
                    // gives 0xEE.
                    case 0x6A9: {//ک
                        if (((i + 1) == pString.length())) {
                            iranbyte[i] = (byte) 0xED;
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            iranbyte[i] = (byte) 0xED;
                        } else {
                            iranbyte[i] = (byte) 0xEE;
                        }
                        break;
                    }
                    // 0x626 has one byte here, yet IsIsolated lists it as joining. A following
                    // 0x627 therefore takes 0x91.
                    case 0x626: {//ئ
                        iranbyte[i] = (byte) 0x8E;//ئ
                        break;
                    }
                    // At the end of the string it is 0xFC when it is first or follows a
                    // non-joining char, and 0xFD otherwise. Before ' ' or '\n', the same
                    // previous-char test picks 0xFD or 0xFC. Inside a word both remaining branches
                    // give 0xFE, so the previous char has no effect there.
                    case 0x6CC: {//ی
                        if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == true))) {
                            iranbyte[i] = (byte) 0xFC;
                        } else if (((i + 1) == pString.length()) && ((i == 0) || (IsIsolated(schar[i - 1]) == false))) {
                            iranbyte[i] = (byte) 0xFD;
                        } else if (((i + 1) != pString.length()) && ((schar[i + 1] == ' ') || (schar[i + 1] == '\n'))) {
                            if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                                iranbyte[i] = (byte) 0xFD;
                            } else {
                                iranbyte[i] = (byte) 0xFC;
                            }
                        } else if ((i != 0) && (IsIsolated(schar[i - 1]) == false)) {
                            iranbyte[i] = (byte) 0xFE;
                        } else {
                            iranbyte[i] = (byte) 0xFE;
                        }
                        break;
                    }
                }
        }
        // All shaping above reads chars in logical order. Reordering happens only in this call,
        // which returns a new array rather than iranbyte itself.
        return reverseforUnicodeToIran(iranbyte);
    }

    // Reverses runs of digits/Latin text (with their inner separators) in place,
    // then reverses the whole buffer so those runs keep their left-to-right order.
    public static byte[] reverseforUnicodeToIran(byte[] inpt) {
        // counter first counts the marked positions. After the first pass it is reset and reused
        // as the fill index into looptemp. spos holds the start of the run being built. index
        // moves in step with i in the grouping loop, so it always equals i there.
        int counter = 0, i = 0,
                spos = 0, index = 0, j = 0;
        int[] looptemp;
        byte[] exterloop;
        // The first pass only counts the positions that the run rules accept, so looptemp can be
        // sized exactly. The second pass must apply the same rules in the same order. Otherwise it
        // would write past looptemp or leave trailing zero entries that the grouping loop would
        // treat as indices.
        for (i = 0; i < inpt.length; i++) {
            // Digits, ASCII letters and eight separators enter this branch. The comparisons are on
            // signed bytes, so mapped letter bytes (0x80 and up, which are negative) never match.
            if (((inpt[i] >= 48) && (inpt[i] <= 57)) || ((inpt[i] >= 65) && (inpt[i] <= 90))
                    || ((inpt[i] >= 97) && (inpt[i] <= 122)) || (inpt[i] == 44) //,
                    || (inpt[i] == 45) //-
                    || (inpt[i] == 46) //.
                    || (inpt[i] == 58) //:
                    || (inpt[i] == 47) ///
                    || (inpt[i] == 40) //(
                    || (inpt[i] == 41) //)
                    || (inpt[i] == 64)//@
            ) {
                // A separator is marked only when a digit sits on either side, a Latin letter sits
                // on either side, or a '+' comes right after it. Example: in "12:30" the ':'
                // follows a digit and is marked, which joins both numbers into one run.
                if ((inpt[i] == 44)
                        || (inpt[i] == 45)
                        || (inpt[i] == 46)
                        || (inpt[i] == 58) //:
                        || (inpt[i] == 47) ///
                        || (inpt[i] == 40) //(
                        || (inpt[i] == 41) //)
                        || (inpt[i] == 64)//@
                ) {
                    // Skipping the first and last positions keeps the inpt[i - 1] and inpt[i + 1]
                    // reads in bounds. A separator in either position is never part of a run.
                    if ((i == 0) || (i == inpt.length - 1)) {
                        continue;
                    }
                    if ((inpt[i - 1] >= 48) && (inpt[i - 1] <= 57)) {
                        counter++;
                    } else if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                        counter++;
                    } else if (((inpt[i - 1] >= 65) && (inpt[i - 1] <= 90))
                            || ((inpt[i + 1] >= 65) && (inpt[i + 1] <= 90))
                            || ((inpt[i - 1] >= 97) && (inpt[i - 1] <= 122))
                            || ((inpt[i + 1] >= 97) && (inpt[i + 1] <= 122))
                            || (inpt[i + 1] == 43)) {
                        counter++;
                    } else {
                        continue;
                    }
                } else {
                    // Digits and Latin letters are marked whatever their neighbours are.
                    counter++;
                }
            } else if (inpt[i] == 32) {
                // A space joins a run only when a digit or Latin letter is next to it. So "ab cd"
                // forms one run, while a space between two mapped letters stays outside any run.
                // The same end-position guard applies as for separators.
                if ((i == 0) || (i == inpt.length - 1)) {
                    continue;
                }
                if ((inpt[i - 1] >= 48) && (inpt[i - 1] <= 57)) {
                    counter++;
                } else if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                    counter++;
                } else if (((inpt[i - 1] >= 65) && (inpt[i - 1] <= 90))
                        || ((inpt[i + 1] >= 65) && (inpt[i + 1] <= 90))
                        || ((inpt[i - 1] >= 97) && (inpt[i - 1] <= 122))
                        || ((inpt[i + 1] >= 97) && (inpt[i + 1] <= 122))) {
                    counter++;
                } else {
                    continue;
                }
            } else if ((inpt[i] == 43)) {//plus sign part
                if ((i == 0) || (i == inpt.length - 1)) {
                    continue;
                }
                if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                    counter++;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        if (counter != 0) {
            looptemp = new int[counter];
            counter = 0;
            // The second pass records the marked indices in ascending order. By the end, counter
            // again equals the count from the first pass.
            for (i = 0; i < inpt.length; i++) {
                if (((inpt[i] >= 48) && (inpt[i] <= 57)) || ((inpt[i] >= 65) && (inpt[i] <= 90))
                        || ((inpt[i] >= 97) && (inpt[i] <= 122)) || (inpt[i] == 44) //,
                        || (inpt[i] == 45) //-
                        || (inpt[i] == 46) //.
                        || (inpt[i] == 58) //:
                        || (inpt[i] == 47) ///
                        || (inpt[i] == 40) //(
                        || (inpt[i] == 41) //)
                        || (inpt[i] == 64)//@
                ) {
                    if ((inpt[i] == 44) || (inpt[i] == 45) || (inpt[i] == 46)
                            || (inpt[i] == 58) //:
                            || (inpt[i] == 47) ///
                            || (inpt[i] == 40) //(
                            || (inpt[i] == 41) //)
                            || (inpt[i] == 64)//@
                    ) {
                        if ((i == 0) || (i == inpt.length - 1)) {
                            continue;
                        }
                        if ((inpt[i - 1] >= 48) && (inpt[i - 1] <= 57)) {
                            looptemp[counter] = i;
                            counter++;
                        } else if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                            looptemp[counter] = i;
                            counter++;
                        } else if (((inpt[i - 1] >= 65) && (inpt[i - 1] <= 90))
                                || ((inpt[i + 1] >= 65) && (inpt[i + 1] <= 90))
                                || (((inpt[i - 1] >= 97) && (inpt[i - 1] <= 122)))
                                || ((inpt[i + 1] >= 97) && (inpt[i + 1] <= 122))
                                || inpt[i + 1] == 43) {
                            looptemp[counter] = i;
                            counter++;
                        } else {
                            continue;
                        }
                    } else {
                        looptemp[counter] = i;
                        counter++;
                    }

                } else if (inpt[i] == 32) {
                    if ((i == 0) || (i == inpt.length - 1)) {
                        continue;
                    }
                    if ((inpt[i - 1] >= 48) && (inpt[i - 1] <= 57)) {
                        looptemp[counter] = i;
                        counter++;
                    } else if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                        looptemp[counter] = i;
                        counter++;
                    } else if (((inpt[i - 1] >= 65) && (inpt[i - 1] <= 90))
                            || ((inpt[i + 1] >= 65) && (inpt[i + 1] <= 90))
                            || ((inpt[i - 1] >= 97) && (inpt[i - 1] <= 122))
                            || ((inpt[i + 1] >= 97) && (inpt[i + 1] <= 122))) {
                        looptemp[counter] = i;
                        counter++;
                    } else {
                        continue;
                    }
                } else if (inpt[i] == 43) {//plus sign part
                    if ((i == 0) || (i == inpt.length - 1)) {
                        continue;
                    }
                    if ((inpt[i + 1] >= 48) && (inpt[i + 1] <= 57)) {
                        looptemp[counter] = i;
                        counter++;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        } else {
            // When nothing was marked, a one-slot array holding 0 keeps the looptemp[0] read below
            // valid. The grouping loop then runs zero times because counter is 0.
            looptemp = new int[1];
        }
        spos = looptemp[0];
        index = 0;
        // This loop groups the marked indices into runs of consecutive positions and reverses each
        // run inside inpt. inpt itself is changed and is not restored. Example: with marked
        // indices 1, 2 and 5, the gap from 2 to 5 reverses span 1..2 and moves spos to 5, and the
        // last index then reverses span 5..5.
        for (i = 0; i < counter; i++) {
            // The last marked index always closes the current run. Testing it first keeps
            // looptemp[index + 1] from reading past the end.
            if (index == counter - 1) {
                exterloop = new byte[(looptemp[i] - spos) + 1];
                byte[] ExLoopReverse = new byte[exterloop.length];
                int h;
                // This copies inpt[spos..looptemp[i]] inclusive, reverses the copy into a second
                // buffer, and writes it back over the same span.
                for (h = 0, j = spos; j < (looptemp[i] + 1); h++, j++) {
                    exterloop[h] = inpt[j];
                }
                for (j = 0; j < exterloop.length; j++) {
                    ExLoopReverse[j] = exterloop[exterloop.length - 1 - j];
                }
                for (h = 0, j = spos; j < (looptemp[i] + 1); j++, h++) {
                    inpt[j] = ExLoopReverse[h];
                }
                break;
            }
            // A gap of more than one between neighbouring marked indices means the run ends at
            // looptemp[i]. Adjacent indices simply extend the run.
            if ((looptemp[index + 1] - looptemp[index]) > 1) {
                exterloop = new byte[(looptemp[i] - spos) + 1];
                byte[] ExLoopReverse = new byte[exterloop.length];
                int h;
                for (h = 0, j = spos; j < (looptemp[i] + 1); h++, j++) {
                    exterloop[h] = inpt[j];
                }
                for (j = 0; j < exterloop.length; j++) {
                    ExLoopReverse[j] = exterloop[exterloop.length - 1 - j];
                }
                for (h = 0, j = spos; j < (looptemp[i] + 1); j++, h++) {
                    inpt[j] = ExLoopReverse[h];
                }
                // The next run starts at the next marked index, which is always valid here because
                // the last index was handled above.
                spos = looptemp[i + 1];
            }
            index++;
        }
        // The whole buffer is reversed into a new array, and runs that were already reversed come
        // out in their original left-to-right order. Example: [L1,'1','2',L2] becomes
        // [L1,'2','1',L2] after the run step and [L2,'1','2',L1] here.
        byte[] temp = new byte[inpt.length];
        for (i = 0; i < inpt.length; i++) {
            temp[i] = inpt[(inpt.length - 1) - i];
        }
        return temp;
    }

    // True when the letter does not join to the letter that follows it.
    private static boolean IsIsolated(char c)
    {
        // Any char not listed counts as non-joining. That includes space, newline, digits, Latin
        // letters and the one-form letters such as 0x627, 0x62F or 0x648. So the shaping cases
        // treat the letter after such a char as not joined to anything before it.
        return !(
                (c == 0x626)
                        || (c == 0x628)
                        || (c == 0x62A)
                        || (c == 0x62B)
                        || (c == 0x62C)
                        || (c == 0x62D)
                        || (c == 0x62E)
                        || (c == 0x633)
                        || (c == 0x634)
                        || (c == 0x635)
                        || (c == 0x636)
                        || (c == 0x637)
                        || (c == 0x638)
                        || (c == 0x639)
                        || (c == 0x63A)
                        || (c == 0x641)
                        || (c == 0x642)
                        || (c == 0x644)
                        || (c == 0x645)
                        || (c == 0x646)
                        || (c == 0x647)
                        || (c == 0x67E)
                        || (c == 0x686)
                        || (c == 0x6A9)
                        || (c == 0x6AF)
                        || (c == 0x6CC)
        );
    }

}
