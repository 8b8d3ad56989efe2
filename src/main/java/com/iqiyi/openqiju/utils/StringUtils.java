/*
 * Small Android string helpers: phone-number format checks by regular expression, the app's
 * version name, and the device line number.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /*
     * 手机号码校验：1 开头，第二位为 3、5、7、8
     */
    public static boolean isPhoneNumValid(String phonenum) {
        // Each pattern must match the whole string: "13812345678" passes the first, and
        // "12345678901" passes only the second.
        if (checkValidation("^[1][3,5,7,8]+\\d{9}",phonenum)||checkValidation("^[1][2][3][4][5][6][7][8][9]+\\d{2}",phonenum)) {
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Compiles the pattern again on every call.
     */
    private static boolean checkValidation(String expression,String phonenum) {
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(phonenum);
        boolean b = m.matches();
        return b; 
    }
    
    
    /**
     * Returns the versionName of this package, or an empty string if the lookup throws.
     */
    public static String getVersion(Context cxt) {
		try {
			PackageManager manager = cxt.getPackageManager();
			PackageInfo info = manager.getPackageInfo(cxt.getPackageName(), 0);
			String version = info.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}


    public static String getnativePhoneNum(Context cxt){
    	TelephonyManager tManger = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
    	String num = null;
    	// Returns null when the service is missing or the read throws, such as a SecurityException
    	// without phone-state permission. Otherwise it returns what getLine1Number gives, which
    	// can itself be null.
    	if(tManger!=null){
	    	try{
	    	num = tManger.getLine1Number();
	    	}catch(Exception e){
	    		num = null;
	    	}
    	}
    	return num;   	
    }
}
