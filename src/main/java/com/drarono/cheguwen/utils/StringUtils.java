/*
 * String helpers for display: masking, fallbacks for empty text, and measuring 15dp text widths.
 * It also normalizes price input in an EditText and stores the result on an OrderDetail.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.feedss.lib.util.DensityUtils;
import com.drarono.cheguwen.bean.OrderDetail;

public class StringUtils {


    public static String maskString(String input, int length) {
        // Masks only when the input is longer than twice length. The first and last length
        // characters are kept with ten asterisks between them. For example, ("13812345678", 3)
        // gives "138**********678". A null input throws.
        if (input.length() > length * 2) {
            return input.substring(0, length) + "**********" + input.substring(input.length() -
                    length);
        } else {
            return input;
        }
    }

    public static String orZero(String input) {
        // The fallback is returned for both null and empty input.
        return TextUtils.isEmpty(input) ? "0" : input;
    }
    public static String orNotAvailable(String input) {
        return TextUtils.isEmpty(input) ? "暂无" : input;
    }

    public static String orEmpty(String input) {
        return TextUtils.isEmpty(input) ? "" : input;
    }

    public static String orAll(String input) {
        return TextUtils.isEmpty(input) ? "全部" : input;
    }

    public static float measureChineseCharWidth(Context context) {
        // The width of one CJK character at 15dp is measured in pixels with an anti-aliased paint.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(DensityUtils.dp2px(context, 15));
        return textPaint.measureText("区");
    }

    public static float measureEllipsisWidth(Context context) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(DensityUtils.dp2px(context, 15));
        return textPaint.measureText("...");
    }

    /**
     * 限制价格输入：最多两位小数，整数部分最多5位
     */
    public static void limitPriceInput(EditText et_price, CharSequence s, OrderDetail bean) {
        // The steps run in order, and each one writes s back to the field when it changes it. The
        // final s becomes the transaction price. Examples: "12.345" becomes "12.34", "1234567.5"
        // becomes "12345.5", "123456" becomes "12345", "05" becomes "5", "00" becomes "0" and
        // "0.5" stays unchanged.
        int len = s.length();
        if (s.toString().contains(".")) {
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + 3);
                et_price.setText(s);
                et_price.setSelection(s.length());
            }

            //整数部分长度限制
            if (s.toString().indexOf(".") > 5) {
                // Keeps the first five integer digits and the decimal part, including the dot,
                // then puts the cursor after the fifth digit.
                s = s.subSequence(0, 5)+ s.toString().substring(s.toString().indexOf("."));
                et_price.setText(s);
                et_price.setSelection(5);

            }
        } else if (len > 5) {

            s = s.subSequence(0, 5);
            et_price.setText(s);
            et_price.setSelection(5);

        }

        //如果第一个数字为0，第二个不为点，就不允许输入
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            et_price.setText(s);
            et_price.setSelection(2);
        }
        if (s.toString().startsWith("0")
                && s.toString().trim().length() > 1) {
            // A leading zero followed by another zero collapses to "0", and one followed by any
            // other digit is dropped.
            if (!s.toString().substring(1, 2).equals(".")) {
                if (s.toString().substring(1, 2).equals("0")) {
                    s = s.subSequence(0, 1);
                    et_price.setText(s);
                    et_price.setSelection(s.length());
                } else {
                    s = s.subSequence(1, s.length());
                    et_price.setText(s);
                    et_price.setSelection(s.length());
                }
            }
        }
        bean.setTransaction_price(s.toString());
    }

    public static void formatPriceOnDone(EditText et_note_1,TextView tv_price, int type){
        // Applies only for type 6. The price text is padded to two decimals into et_note_1: "12.0"
        // becomes "12.00" and "12" becomes "12.00". Text like "12.5" is not written. The cursor is
        // placed at the unpadded text's length.
        CharSequence charPrice= tv_price.getText();
        if(type==6){
           if(charPrice.toString().endsWith(".0")){
               et_note_1.setText(charPrice+"0");
           }
            if(!charPrice.toString().contains(".")){
                et_note_1.setText(charPrice+".00");
            }
            et_note_1.setSelection(charPrice.length());
        }
    }

    public static String addLineBreaks(String input) {
        // Adds a newline after every semicolon; null or empty input gives "".
        if(!TextUtils.isEmpty(input))
            return input.replace(";",";\n");
        else
            return "";
    }
}
