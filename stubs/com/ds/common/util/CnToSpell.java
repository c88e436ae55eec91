/*
 * Stand-in for the framework this code was written against: pinyin through
 * pinyin4j.
 */
package com.ds.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CnToSpell {
    /**
     * The pinyin of each Chinese character, without tones; other characters stay as they are.
     */
    public static String getFullSpell(String text) {
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder spell = new StringBuilder();
        try {
            for (char c : text.toCharArray()) {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                spell.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        return spell.toString();
    }
}
