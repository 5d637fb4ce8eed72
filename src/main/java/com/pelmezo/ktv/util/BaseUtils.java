/*
 * Sets the shared static canSubmit: true when time is 0 or when more than SUBMIT_TIME_INTERVAL has
 * passed since time, in epoch seconds.
 */
package com.pelmezo.ktv.util;

public class BaseUtils {
	
	public static boolean canSubmit =false;
	
	public BaseUtils(long time){
		canSubmit=false;
		if(time == 0){
			canSubmit = true;
		}else {
			if((System.currentTimeMillis()/1000 - time) > Constant.SUBMIT_TIME_INTERVAL){
				canSubmit= true;
			}		
		}
	}

}
