/*
 * Turns crashes into reports for EgretRuntimeCollecter: native errors arrive as text through
 * onNativeCrash, and uncaught Java exceptions are formatted into stack text, logged, reported, and
 * then the process is ended.
 */
package org.egret.egretframeworknative;

public class EgretCrashHandle implements Thread.UncaughtExceptionHandler {
    
    private final static String LOG_TAG = "EgretCrashHandle";
    
    public static void onNativeCrash(String error) {
        
        EgretContext.debug(LOG_TAG, "EgretCrashHandle: onNativeCrash "+" ");
        EgretRuntimeCollecter.notifyEgretRuntimeCrash("EgretRuntime native error :\r\n "+error);
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        
        String cError="uncaughtException";
        
        // A null throwable still gets reported, with the plain text "uncaughtException".
        if(ex!=null) {
                
            StackTraceElement [] list=ex.getStackTrace();
             StringBuffer errStack=new StringBuffer();
             errStack.append(ex.toString()+"\r\n");
             for (StackTraceElement stackTraceElement : list) {
                 errStack.append( stackTraceElement.getClassName()+"."+
             stackTraceElement.getMethodName()+"("+stackTraceElement.getFileName()+":"+
             stackTraceElement.getLineNumber()+")"+"\r\n");
             }
             cError=errStack.toString();
             EgretContext.error(LOG_TAG,cError);
        }
        EgretRuntimeCollecter.notifyEgretRuntimeCrash(cError);
        // The report is sent before the process is killed; System.exit runs only if killProcess
        // returns.
        android.os.Process.killProcess(android.os.Process.myPid());   
        System.exit(10);
    }

}
