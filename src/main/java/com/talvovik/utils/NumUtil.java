/*
 * Returns count decimal digits of num starting at position fromdigit, where the units digit is 1,
 * so 12345, 3, 1 gives 3; a negative num gives 0.
 */
package com.talvovik.utils;

public class NumUtil {
    public static long ExtractDigitsAsNum(long num, int fromdigit, int count){
        
        int todigit = fromdigit + count -1;
        
        long fromdiv = (long)Math.pow(10, fromdigit-1);
        long todiv = (long)Math.pow(10, todigit);
        
        long val = (num % todiv - num % fromdiv)/fromdiv;
        val = val < 0 ? 0 : val;
        return val;
    }
}
