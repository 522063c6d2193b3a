/*
 * Static checks for ID card numbers and phone numbers, plus parsing of sex and age from 18- and
 * 15-character ID numbers. The parsers read fixed character positions and compare them with the
 * current date. The checksum validator weights the first 17 digits and maps the sum to an expected
 * last character.
 */
package com.lorrazo.app_common.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ValidationUtils {
	
	    /**
	     * Only indices 0 to 16 are read, one per leading digit.
	     */
	    private static int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1 };
	      
	    /**
	     * Indexed by the weighted sum mod 11, so positions 0 to 10 can all be selected.
	     */
	    private static String[] CHECK_CODES = { "1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2" };
	    
	    
	   //从18位身份证号解析性别和年龄
	    public static Map<String, Object> parseIdCard18(String idCard) throws Exception {
	        Map<String, Object> map = new HashMap<String, Object>();
	        String y = null;
	        String m = null;
	        String sex = null;
	        // Characters 6-9 hold the birth year and 10-11 the month, and character 16 decides
	        // sex: odd gives 男 and even gives 女. Short input throws
	        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
	        y = idCard.substring(6);
	        y = y.substring(0, 4);
	        m = idCard.substring(10);
	        m = m.substring(0, 2);
	        String s = null;
	        s = idCard.substring(16);
	        s = s.substring(0, 1);
	        if (Integer.parseInt(s) % 2 == 0) {
	            sex = "女";
	        } else {
	            sex = "男";
	        }
	        int age = 0;
	        Date d = new Date();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	 
	        // Both values come from the device's current date in the default time zone.
	        String y_now = sdf.format(d).substring(0, 4);
	        String m_now = sdf.format(d).substring(5, 7);
	        // Once the birth month is reached, the year difference is returned. Born in month 5 of
	        // year Y: in year Y+30 the result is 30 from month 5 on and 29 before it.
	        if (Integer.parseInt(m) <= Integer.parseInt(m_now)) {
	            age = Integer.parseInt(y_now) - Integer.parseInt(y);
	        } else {
	            age = Integer.parseInt(y_now) - Integer.parseInt(y) - 1;
	        }
	 
	        map.put("sex", sex);
	        map.put("age", age);
	        return map;
	    }
	 
	    //从15位身份证号解析性别和年龄
	    public static Map<String, Object> parseIdCard15(String idCard) throws Exception {
	        Map<String, Object> map = new HashMap<String, Object>();
	        String y = null;
	        String m = null;
	        String sex = null;
	        // The year has two digits and is read as 19xx, e.g. "85" gives 1985. The month is
	        // characters 8-9 and sex comes from character 14.
	        y = "19" + idCard.substring(6, 8);
	        m = idCard.substring(8, 10);
	 
	        String s = null;
	        s = idCard.substring(14, 15);
	        if (Integer.parseInt(s) % 2 == 0) {
	            sex = "女";
	        } else {
	            sex = "男";
	        }
	        int age = 0;
	        Date d = new Date();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	 
	        String y_now = sdf.format(d).substring(0, 4);
	        String m_now = sdf.format(d).substring(5, 7);
	        if (Integer.parseInt(m) <= Integer.parseInt(m_now)) {
	            age = Integer.parseInt(y_now) - Integer.parseInt(y);
	        } else {
	            age = Integer.parseInt(y_now) - Integer.parseInt(y) - 1;
	        }
	        map.put("sex", sex);
	        map.put("age", age);
	        return map;
	    }
	    
	   //手机号码验证
	    public static boolean isPhoneNumber(String phoneNum) {
	        if (TextUtils.isEmpty(phoneNum)) return false;
	        // The whole string must match: 11 digits, first 1, second 3, 5 or 8; a number with 7
	        // as its second digit returns false.
	        String sNum = "[1][358]\\d{9}";
	        return phoneNum.matches(sNum);
	    }
	    
	    //中文或字母验证
	    public static boolean isChineseOrLetters(String str) {  
	        String regex = "^[\\u4e00-\\u9fa5A-Za-z]+$";
	        // The anchors make find() cover the whole string, so any digit or space gives false,
	        // and an empty string fails the +.
	        return Pattern.compile(regex).matcher(str).find();
	    } 

	    //18位身份证号校验位验证
	    public static boolean isValidIdCard(String idCard) {  
	        boolean ret = false;  
	          
	        // Only 18-character input whose first 17 characters are digits is checked; anything
	        // else returns false.
	        if (idCard != null && !"".equals(idCard.trim()) && idCard.length() == 18 && idCard.substring(0, 17).matches("\\d{17}")) {  
	            int sum = 0;  
	            String idCard18;  
	            for (int i = 0; i < idCard.length(); i++) {  
	                String idCardNum = idCard.substring(i, i + 1);  
	                if (i != 17) {  
	                    int idCardNumInt = Integer.parseInt(idCardNum);  
	                    sum += idCardNumInt * WEIGHTS[i];  
	                }  
	            }  
	              
	            // The remainder is 0 to 10 and selects the expected last character; e.g. a sum of
	            // 189 gives 189 % 11 = 2, which selects "X".
	            int index = sum % 11;  
	              
	            idCard18 = idCard.substring(17, 18);  
	              
	            // A lowercase x is accepted by treating it as X.
	            if (idCard18.equals("x")) {  
	                idCard18 = "X";  
	            }  
	              
	            if (CHECK_CODES[index].equals(idCard18)) {  
	                ret = true;  
	            }  
	        }  
	          
	        return ret;  
	    }  
	    


}
