/*
 * Shows the given text as an error tip, but only when the option egret.runtime.debugger holds a
 * non-empty string.
 */
package org.egret.egretframeworknative.engine;

public class Debugger {
	public static void print(String info) {
		String debugger = GameOptions.getInstance().getStringOption("egret.runtime.debugger");
		if(null == debugger){
			return;
		} else if(debugger.isEmpty()){
			return;
		}
		EgretNativeUI.showErrorTips(info);
	}
}
