/*
 * Loads plugin classes from jar files in the app's files/libs directory, as listed in a JSON
 * configuration. init stores weak references to a context and a layout, parses the configuration
 * into a map from plugin name to class name, and passes the paths of any matching native libraries
 * to native setLibs. initPlugins then loads each class through a DexClassLoader, calls its
 * init(Context, FrameLayout) by reflection, and stores the object under its name for
 * getPluginInstance. All state is kept on one static instance, so init must run before initPlugins
 * or getPluginInstance.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretPluginManager {
	
    /**
     * Each call to init replaces this instance, along with any plugins it had already created.
     */
    static EgretPluginManager instance=null;
    EgretPluginDelegate delegate=null;
    
    /**
     * Held weakly so the manager does not keep the context or layout alive; createPlugin returns
     * null once either one has been collected.
     */
    WeakReference contextRef;
    WeakReference layoutRef;
    String config=null;
    
    /**
     * Maps plugin name to plugin object; a name whose creation failed is stored with a null value.
     */
    HashMap pluginInstances;
    /**
     * Null when the configuration is not valid JSON or has no "plugins" key.
     */
    HashMap pluginClassNames;
    
    /**
     * getMethod only finds public methods, including inherited ones, whose parameter types match
     * exactly. Any reflection failure is printed and returns null, the same value as a method that
     * returns null.
     */
    private Object invokeMethod(Object object, String methodName, Class [] classes, Object [] params) {
        if(methodName==null) {
            return null;
        }
        
        if(object==null) {
            return null;
        }
        
       try {
        Method method=object.getClass().getMethod(methodName, classes);
        return method.invoke(object, params);
       } catch (NoSuchMethodException e) {
        e.printStackTrace();
       } catch (IllegalAccessException e) {
        e.printStackTrace();
           } catch (IllegalArgumentException e) {
        e.printStackTrace();
       } catch (InvocationTargetException e) {
        e.printStackTrace();
       } 
        return null;
    }
    

    public static Object getPluginInstance(String name) {
        if(EgretPluginManager.instance.pluginInstances==null) {
            return null;
        }
        return EgretPluginManager.instance.pluginInstances.get(name);
    }
    
    private Object createPlugin(final String pluginName,final String className) {
        
        Context context=(Context)contextRef.get();
        FrameLayout layout=(FrameLayout)layoutRef.get();
        
        if(context==null||layout==null) {
            return null;
        }
        
        // For name "foo" the jar looked up is files/libs/foo.jar; File collapses the doubled
        // separator produced by "libs/" plus File.separator.
        String jarName=pluginName+".jar";
        File jarFile=new File(context.getFilesDir().getAbsoluteFile() + File.separator + "libs/"+ File.separator+jarName);
        if( !jarFile.exists() ) {
            return null;
        }
        
        // Each plugin's class is loaded from its own jar.
        Class pluginClass=null;
        DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(),    //jar path ，类路径
                                                        context.getFilesDir().getAbsolutePath(),  //解压后释放出的dex文件所在的目录路径，可为null
                                                         null,     //动态库目录
                                                         context.getClassLoader()); //当前系统类的classLoader，设为父节点
    
        
        try {
            pluginClass=classLoader.loadClass(className);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } 
        
        try {
            Class[] paramTypes=new Class[]{Context.class,FrameLayout.class};
            Object[] params = new Object[] {context,layout};
            // Needs a public no-argument constructor. The plugin is returned even when it has no
            // public init(Context, FrameLayout) or when that call fails.
            Object plugin=pluginClass.newInstance();
            invokeMethod(plugin,"init",paramTypes,params);
            return plugin;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
            
        return null;
    }
    
    

    
    public static void initPlugins() {
        if (EgretPluginManager.instance == null) {
            Log.e("EgretPluginManager", "PluginManager does not initialization");
            return;
        }

        if (EgretPluginManager.instance.pluginClassNames == null || EgretPluginManager.instance.pluginClassNames.isEmpty()) {
            Log.e("EgretPluginManager", "pluginClassMap is null");
            return;
        }

        if (EgretPluginManager.instance.pluginInstances == null) {
            EgretPluginManager.instance.pluginInstances = new HashMap();
        }

        Iterator iter = EgretPluginManager.instance.pluginClassNames.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();

            // Names that already have a non-null plugin are skipped, so calling again retries only
            // the ones whose creation failed.
            if (EgretPluginManager.instance.pluginInstances.get(name) != null) {
                continue;
            }
            
            String classname = (String) EgretPluginManager.instance.pluginClassNames.get(name);
            Object plugin = EgretPluginManager.instance.createPlugin(name, classname);
            EgretPluginManager.instance.pluginInstances.put(name, plugin);
        }

        return;
    }
    
    /**
     * Receives the absolute paths of the native libraries that parseConfig found.
     */
    native void setLibs(String[] libs);

    static public void init(Context context,FrameLayout layout,String config) {

        instance  = new EgretPluginManager();
        instance.contextRef=new WeakReference<Context>(context);
        instance.layoutRef=new WeakReference<FrameLayout>(layout);
        instance.config=config;
        
        if(instance!=null) {
            instance.pluginClassNames=instance.parseConfig();
        }
    }
    
    /**
     * Expects {"plugins":[{"name":..., "packagelist":..., "class":...}]}. Entries without both
     * name and packagelist are skipped. An entry without a class is still searched for a native
     * library but is never instantiated. A JSONException partway through the array stops the loop
     * but keeps the classes and libraries collected so far.
     */
    private HashMap parseConfig() {
        JSONObject pluginConfig;
        try {
        pluginConfig=new JSONObject(this.config);
        } catch (JSONException e) {
            Log.e("EgretPluginManager", "plugin configuration is not valid JSON: " + e.getMessage());
            return null;
        }
        
        if(!pluginConfig.has("plugins")) {
            Log.e("EgretPluginManager", "plugin configuration does not have a key:plugins");
            return null;
        }
        
        HashMap classNames = new HashMap();
        List<String> libList = new ArrayList<String>();
        try {
        JSONArray jsonArray=pluginConfig.getJSONArray("plugins");
        
        for(int i=0;i<jsonArray.length();i++)   {
            JSONObject jsonObject=jsonArray.getJSONObject(i);
              
            if(!(jsonObject.has("name")&&jsonObject.has("packagelist"))) {
                  Log.e("EgretPluginManager", "plugin configuration must have keys: name,packagelist");
                  continue;
            }
            
            String name  = jsonObject.getString("name");
            
            if(jsonObject.has("class")) {
            String classname=jsonObject.getString("class");
            classNames.put(name,classname);    
            }
            
            String libpath = findLibPath(name);
            if (libpath != null && !libpath.isEmpty()) {
                libList.add(libpath);
            }
        }
        } catch (JSONException e) {
            Log.e("EgretPluginManager", "plugin configuration is not valid: " + e.getMessage());
        }
        
        if (!libList.isEmpty()) {
            this.setLibs(libList.toArray(new String[libList.size()]));
        }

        return classNames;
    }

    /**
     * For name "foo" this checks files/libs/libfoo.so and returns an empty string, not null, when
     * the file is absent.
     */
    private String findLibPath(String name) {
        String libfile = "lib" + name + ".so";
        Context context=(Context)contextRef.get();
        File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "libs/"+ File.separator+libfile);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return "";
        }
    }
    
    /**
     * Only logs before the normal finalization runs.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.i("EgretPluginManager", "call finalize()>>>>>>");
        super.finalize();
    }
}
