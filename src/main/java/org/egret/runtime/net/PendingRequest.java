/*
 * Download task for a url and destination path that several listeners can share; the registry
 * attaches later callers to an existing instance instead of starting a second transfer. run
 * downloads to the file, with the optional md5, through HttpRequest and hands it a PendingCallback
 * built from this instance.
 */
package org.egret.runtime.net;

import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.executor.Lifecycle;
import org.egret.runtime.executor.Task;

/**
 * 表示一个下载请求，url和路径相同的请求共用同一个任务.
 */
public class PendingRequest implements Task {
	
	private final String url;
	private final String filePath;
	private final String md5;
	private final RequestRegistry registry;
	
	/**
	 * Copy-on-write, so an iteration sees a snapshot while addListener runs on another thread.
	 */
	CopyOnWriteArrayList listeners;
	
	public PendingRequest(String url, String filePath,
			String md5, ResponseListener callback) {
		this(url, filePath, md5, callback, null);
	}

	public PendingRequest(String url, String filePath,
			String md5, ResponseListener callback, RequestRegistry registry){
		
		this.url = url;
		this.filePath = filePath;
		this.md5 = md5;
		this.registry = registry;
		
		listeners = new CopyOnWriteArrayList();
		listeners.add(callback);
		
		
	}
	
	protected void removeFromRegistry(){
		if(registry != null){
			registry.removeRequest(this);
		}		
	}
	
	@Override
	public void run(Lifecycle cancelCheck) {		
		PendingCallback callback = new PendingCallback(this);
		new HttpRequest.Builder(url).setFilePath(filePath).setMd5(md5)
		.setCancelCheck(cancelCheck).setCallback(callback).build().execute();
		
		
	}
	public void addListener(ResponseListener callback){
		listeners.add(callback);
	}
	
	/**
	 * Matching compares url and filePath only; md5 is ignored, so a caller with a different md5
	 * joins the existing download.
	 */
	public boolean addListenerIfMatch(String url, String filePath, ResponseListener callback){
		if( this.url.equals(url) && this.filePath.equals(filePath)){
			addListener(callback);
			return true;
		}
		return false;
	}
	
	public boolean matches(PendingRequest other){
		return this.url.equals(other.url) && this.filePath.equals(other.filePath);
	}
}
